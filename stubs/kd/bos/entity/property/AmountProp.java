// Stand-in for the host platform's amount field property: a decimal shown with its currency's precision.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    private static final long serialVersionUID = 1L;

    public AmountProp(String name, String displayName, Object defaultValue) {
        super(name, "amount", displayName, defaultValue);
    }
}
