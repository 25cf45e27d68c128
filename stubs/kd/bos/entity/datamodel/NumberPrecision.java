// Stand-in for the host platform's number with its precision: shown with thousands separators, its
// digits after the point and the currency symbol before it.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class NumberPrecision {
    private final int precision;
    private final String sign;
    private final boolean showSign;
    private final BigDecimal value;

    public NumberPrecision(int precision, String sign, boolean showSign, BigDecimal value) {
        this.precision = precision;
        this.sign = sign;
        this.showSign = showSign;
        this.value = value;
    }

    @Override
    public String toString() {
        DecimalFormat f = new DecimalFormat("#,##0");
        f.setMinimumFractionDigits(precision);
        f.setMaximumFractionDigits(precision);
        return (showSign && sign != null ? sign : "") + f.format(value);
    }
}
