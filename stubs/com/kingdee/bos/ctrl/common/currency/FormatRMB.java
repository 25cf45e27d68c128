// Stand-in for the host platform's control library amount formatter: an amount in Chinese capital
// figures (壹佰贰拾叁元肆角伍分), computed for real. Amounts are rounded half up to the fen.
package com.kingdee.bos.ctrl.common.currency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import com.kingdee.bos.ctrl.common.variant.Variant;

public class FormatRMB {
    private static final String DIGITS = "零壹贰叁肆伍陆柒捌玖";
    private static final String[] UNITS = {"", "拾", "佰", "仟"};
    private static final String[] GROUPS = {"", "万", "亿", "万亿"};

    /**
     * The amount's capital figures; withSymbol puts "人民币" before them. A whole amount ends in
     * "元整"; a negative one starts with "负".
     */
    public String format(Locale locale, Variant amount, boolean withSymbol) {
        BigDecimal value = new BigDecimal(String.valueOf(amount.getValue())).setScale(2, RoundingMode.HALF_UP);
        StringBuilder s = new StringBuilder(withSymbol ? "人民币" : "");
        if (value.signum() < 0) {
            s.append('负');
            value = value.negate();
        }
        String integer = integerText(value.toBigInteger().toString());
        int cents = value.remainder(BigDecimal.ONE).movePointRight(2).intValue();
        int jiao = cents / 10;
        int fen = cents % 10;
        if (!integer.isEmpty()) {
            s.append(integer).append('元');
        }
        if (cents == 0) {
            return s.append(integer.isEmpty() ? "零元整" : "整").toString();
        }
        if (jiao != 0) {
            s.append(DIGITS.charAt(jiao)).append('角');
        } else if (!integer.isEmpty()) {
            s.append('零');
        }
        if (fen != 0) {
            s.append(DIGITS.charAt(fen)).append('分');
        }
        return s.toString();
    }

    /** The integer part in groups of four digits (万, 亿); empty for zero. */
    private static String integerText(String digits) {
        StringBuilder s = new StringBuilder();
        int groups = (digits.length() + 3) / 4;
        boolean zeroPending = false;
        for (int g = groups - 1; g >= 0; g--) {
            int end = digits.length() - g * 4;
            String group = digits.substring(Math.max(0, end - 4), end);
            if (Integer.parseInt(group) == 0) {
                zeroPending = s.length() > 0;
                continue;
            }
            for (int i = 0; i < group.length(); i++) {
                int d = group.charAt(i) - '0';
                int unit = group.length() - 1 - i;
                if (d == 0) {
                    zeroPending = s.length() > 0;
                } else {
                    if (zeroPending) {
                        s.append('零');
                        zeroPending = false;
                    }
                    s.append(DIGITS.charAt(d)).append(UNITS[unit]);
                }
            }
            s.append(GROUPS[g]);
            zeroPending = false;
            if (g > 0 && Integer.parseInt(digits.substring(end, end + 4)) < 1000) {
                zeroPending = true;
            }
        }
        return s.toString();
    }
}
