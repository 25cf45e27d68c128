// Stand-in for the sibling finance app's exchange-rate arithmetic: local amount, original amount
// and rate from the other two, rounded half up to the scale asked for.
package kd.fi.bd.rate;

import java.math.BigDecimal;

public interface IRateCalculator {
    BigDecimal calLocAmount(BigDecimal rate, BigDecimal oriAmount, int scale);

    BigDecimal calOriAmount(BigDecimal rate, BigDecimal locAmount, int scale);

    BigDecimal calRate(BigDecimal oriAmount, BigDecimal locAmount, int scale);
}
