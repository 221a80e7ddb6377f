/*
 * Turns an amount given as text into Chinese capital numerals. toChinese rounds to cents and
 * handles the sign and the yuan, jiao and fen parts. integerPart spells the whole yuan in
 * four-digit groups, using unit and group characters, and writes one zero character for a run of
 * zeros.
 */
package com.elvania.crm.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Money amounts in Chinese capital numerals, as written on financial documents.
 */
public class MoneyUtil {

    /**
     * The index is the digit's value.
     */
    private static final String[] DIGITS = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
    /**
     * Unit inside a four-digit group, by position from the right: ones, tens, hundreds, thousands.
     */
    private static final String[] UNITS = {"", "拾", "佰", "仟"};
    /**
     * Group character by group index, counted from the right in steps of four digits.
     */
    private static final String[] GROUPS = {"", "万", "亿", "万亿"};

    private MoneyUtil() {
    }

    /**
     * "1234.5" gives "壹仟贰佰叁拾肆元伍角"; text that is no amount gives "".
     */
    public static String toChinese(String amount) {
        BigDecimal value;
        try {
            // Null, blank or non-numeric text throws here and gives "". Rounding is half up to
            // cents, so "0.005" becomes 0.01.
            value = new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (Exception e) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        if (value.signum() < 0) {
            builder.append("负");
            value = value.negate();
        }
        // The sign has already been removed, so both the whole yuan and the cents are
        // non-negative.
        long integer = value.longValue();
        int cents = value.subtract(new BigDecimal(integer)).movePointRight(2).intValue();
        if (integer == 0 && cents == 0) {
            return "零元整";
        }
        if (integer > 0) {
            builder.append(integerPart(integer)).append("元");
        }
        int jiao = cents / 10;
        int fen = cents % 10;
        if (jiao == 0 && fen == 0) {
            builder.append("整");
        } else {
            if (jiao > 0) {
                builder.append(DIGITS[jiao]).append("角");
            } else if (integer > 0) {
                builder.append("零");
            }
            if (fen > 0) {
                builder.append(DIGITS[fen]).append("分");
            }
        }
        return builder.toString();
    }

    private static String integerPart(long number) {
        StringBuilder builder = new StringBuilder();
        String digits = String.valueOf(number);
        int length = digits.length();
        boolean zero = false;
        for (int i = 0; i < length; i++) {
            int digit = digits.charAt(i) - '0';
            // Position counts from the right: in 10005 the leading 1 has position 4, unit 0 and
            // group 1.
            int position = length - i - 1;
            int unit = position % 4;
            int group = position / 4;
            if (digit == 0) {
                zero = true;
            } else {
                // A run of zeros is written once, and only when a non-zero digit follows: 10005
                // gives 壹万零伍, while trailing zeros, as in 1000, write nothing.
                if (zero) {
                    builder.append(DIGITS[0]);
                    zero = false;
                }
                builder.append(DIGITS[digit]).append(UNITS[unit]);
            }
            // At the last digit of each group above the lowest, the group character is added,
            // except right after a larger group character when the group is all zeros: 10000 gives
            // 壹万, and 100000000 gives 壹亿 with no 万.
            if (unit == 0 && group > 0 && group < GROUPS.length) {
                String tail = builder.toString();
                if (!tail.endsWith(GROUPS[1]) && !tail.endsWith(GROUPS[2]) && builder.length() > 0
                        && !tail.endsWith(DIGITS[0])) {
                    builder.append(GROUPS[group]);
                } else if (tail.endsWith(DIGITS[0]) && builder.length() > 1) {
                    builder.setLength(builder.length() - 1);
                    builder.append(GROUPS[group]);
                    zero = true;
                }
            }
        }
        return builder.toString();
    }
}
