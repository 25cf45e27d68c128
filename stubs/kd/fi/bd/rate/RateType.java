// Stand-in for the sibling finance app's rate quotation: direct (local = original x rate) or
// indirect (local = original / rate). A voucher entry's "ratetype" text names it: "true" or "1" is
// indirect, anything else (or nothing) direct. getValue() is true for the indirect quotation.
package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;

public enum RateType {
    DIRECT(Boolean.FALSE), INDIRECT(Boolean.TRUE);

    private final Boolean value;

    RateType(Boolean value) {
        this.value = value;
    }

    public Boolean getValue() {
        return value;
    }

    public static RateType getRateType(String value) {
        return "true".equalsIgnoreCase(value) || "1".equals(value) ? INDIRECT : DIRECT;
    }

    public IRateCalculator getRateCalculator() {
        return this == INDIRECT ? new Calculator(true) : new Calculator(false);
    }

    /** Multiplies by the rate one way and divides the other; a zero divisor gives zero. */
    private static final class Calculator implements IRateCalculator {
        private final boolean indirect;

        Calculator(boolean indirect) {
            this.indirect = indirect;
        }

        @Override
        public BigDecimal calLocAmount(BigDecimal rate, BigDecimal oriAmount, int scale) {
            return indirect ? divide(oriAmount, rate, scale) : multiply(oriAmount, rate, scale);
        }

        @Override
        public BigDecimal calOriAmount(BigDecimal rate, BigDecimal locAmount, int scale) {
            return indirect ? multiply(locAmount, rate, scale) : divide(locAmount, rate, scale);
        }

        @Override
        public BigDecimal calRate(BigDecimal oriAmount, BigDecimal locAmount, int scale) {
            return indirect ? divide(oriAmount, locAmount, scale) : divide(locAmount, oriAmount, scale);
        }

        private static BigDecimal multiply(BigDecimal a, BigDecimal b, int scale) {
            return nz(a).multiply(nz(b)).setScale(scale, RoundingMode.HALF_UP);
        }

        private static BigDecimal divide(BigDecimal a, BigDecimal b, int scale) {
            if (nz(b).signum() == 0) {
                return BigDecimal.ZERO.setScale(scale);
            }
            return nz(a).divide(b, scale, RoundingMode.HALF_UP);
        }

        private static BigDecimal nz(BigDecimal v) {
            return v == null ? BigDecimal.ZERO : v;
        }
    }
}
