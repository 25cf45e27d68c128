// Stand-in for the host platform's user formats: dates as yyyy-MM-dd, and the currency format (symbol
// and digits after the point) that a caller sets before taking the currency Format.
package kd.bos.entity.format;

public class FormatObject {
    private final CurrencyFormat currencyFormat = new CurrencyFormat();

    public CurrencyFormat getCurrencyFormat() {
        return currencyFormat;
    }

    public String getDatePattern() {
        return "yyyy-MM-dd";
    }

    /** The currency symbol put before an amount and the digits after its point. */
    public static class CurrencyFormat {
        private String currencySymbols = "";
        private int minimumFractionDigits = 2;

        public String getCurrencySymbols() {
            return currencySymbols;
        }

        public void setCurrencySymbols(String currencySymbols) {
            this.currencySymbols = currencySymbols;
        }

        public int getMinimumFractionDigits() {
            return minimumFractionDigits;
        }

        public void setMinimumFractionDigits(int minimumFractionDigits) {
            this.minimumFractionDigits = minimumFractionDigits;
        }
    }
}
