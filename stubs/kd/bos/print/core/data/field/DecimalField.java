// Stand-in for the host platform's print field: a decimal amount with its currency sign and code.
package kd.bos.print.core.data.field;

import java.math.BigDecimal;

public class DecimalField extends Field {
    private final BigDecimal value;
    private String symbol;
    private String code;

    public DecimalField(BigDecimal value) {
        this.value = value;
    }

    @Override
    public BigDecimal getValue() {
        return value;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
