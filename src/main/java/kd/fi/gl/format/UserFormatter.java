package kd.fi.gl.format;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 用户格式: formats numbers as the user sees them, with thousands separators.
 */
public class UserFormatter {

    /**
     * An amount with the currency sign before it and the given number of decimals, rounded half
     * up: 1234.5 with "" and 2 gives "1,234.50". A null amount gives "".
     */
    public String formatAmount(BigDecimal amount, String currencySign, int precision) {
        if (amount == null) {
            return "";
        }
        StringBuilder pattern = new StringBuilder("#,##0");
        if (precision > 0) {
            pattern.append('.');
            for (int i = 0; i < precision; i++) {
                pattern.append('0');
            }
        }
        DecimalFormat format = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return (currencySign == null ? "" : currencySign) + format.format(amount);
    }
}
