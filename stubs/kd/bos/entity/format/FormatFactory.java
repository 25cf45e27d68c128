// Stand-in for the host platform's formats by kind: a Java Format made from the user's format object
// (dates by its pattern; amounts with thousands separators, its digits and currency symbol).
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;

public final class FormatFactory {
    private FormatFactory() {
    }

    public static Formatter get(FormatTypes type) {
        return new Formatter(type);
    }

    /** The Format of one kind. */
    public static final class Formatter {
        private final FormatTypes type;

        private Formatter(FormatTypes type) {
            this.type = type;
        }

        public Format getFormat(FormatObject format) {
            if (type == FormatTypes.Date) {
                return new SimpleDateFormat(format.getDatePattern());
            }
            FormatObject.CurrencyFormat currency = format.getCurrencyFormat();
            DecimalFormat f = new DecimalFormat("#,##0");
            f.setMinimumFractionDigits(currency.getMinimumFractionDigits());
            f.setMaximumFractionDigits(Math.max(currency.getMinimumFractionDigits(), 0));
            f.setPositivePrefix(currency.getCurrencySymbols());
            f.setNegativePrefix("-" + currency.getCurrencySymbols());
            return f;
        }
    }
}
