/*
 * Stateless number helpers. They turn a byte count into the largest unit that keeps it at or above
 * one, check that text is all digits, parse a long with 0 as the fallback, and write integers
 * below ten thousand in Chinese numerals using a digit table and a place table.
 */
package com.elvania.crm.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number helpers: file sizes, parsing and Chinese numerals.
 */
public class NumberUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};
    /**
     * Indexed by digit value 0–9; index 0 also serves as the zero written between non-zero digits.
     */
    private static final String[] CN_DIGITS = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    /**
     * Indexed by place counted from the right; the ones place has no unit.
     */
    private static final String[] CN_UNITS = {"", "十", "百", "千"};

    private NumberUtils() {
    }

    /**
     * A size in bytes with its unit, e.g. "1.5MB", rounded to the given number of decimals (two
     * when none is given).
     */
    public static String displayFileSize(Long size, Integer scale) {
        long bytes = size == null ? 0L : size;
        int digits = scale == null ? 2 : scale;
        double value = bytes;
        int unit = 0;
        // Divides by 1024 until the value drops below 1024 or TB is reached. For example, 1572864
        // becomes 1536 and then 1.5 with unit 2, giving "1.5MB".
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Plain bytes get no decimals. stripTrailingZeros turns 1.50 into 1.5, and toPlainString
        // keeps a result such as 10.00, which strips to 1E+1, printing as "10".
        BigDecimal rounded = new BigDecimal(value).setScale(unit == 0 ? 0 : digits, RoundingMode.HALF_UP);
        return rounded.stripTrailingZeros().toPlainString() + UNITS[unit];
    }

    public static boolean isNumeric(String text) {
        if (text == null || text.length() == 0) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            // Character.isDigit also accepts digits of other scripts; a sign or a decimal point
            // makes the text non-numeric, so "-1" and "1.5" give false.
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The number of the text, or 0 when it is none.
     */
    public static long parseLong(String text) {
        if (text == null) {
            return 0L;
        }
        try {
            // Surrounding spaces are trimmed first. Text that is not an integer or lies outside
            // the long range gives 0, the same as null.
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * A number below ten thousand in Chinese numerals: 12 gives "十二", 105 gives "一百零五".
     */
    public static String Num2Cn(int number) {
        if (number == 0) {
            return CN_DIGITS[0];
        }
        if (number < 0) {
            // Negative numbers get the prefix and then the digits of the absolute value.
            return "负" + Num2Cn(-number);
        }
        // From ten thousand upward the digits are returned unchanged, because CN_UNITS has no
        // place beyond thousands.
        if (number >= 10000) {
            return String.valueOf(number);
        }
        String digits = String.valueOf(number);
        StringBuilder builder = new StringBuilder();
        // Marks that zeros were skipped. A single zero numeral is written only before the next
        // non-zero digit and only after earlier output, so 105 gives 一百零五, while the trailing
        // zeros of 100 write nothing and it gives 一百.
        boolean zero = false;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(i) - '0';
            // The place counts from the right: in 105 the digit 1 has place 2, which selects 百.
            int place = digits.length() - i - 1;
            if (digit == 0) {
                zero = true;
                continue;
            }
            if (zero && builder.length() > 0) {
                builder.append(CN_DIGITS[0]);
            }
            zero = false;
            // A leading one in the tens place is dropped, so 12 gives 十二. In 112 the builder
            // already holds 一百, so the one is kept, giving 一百一十二.
            if (!(digit == 1 && place == 1 && builder.length() == 0)) {
                builder.append(CN_DIGITS[digit]);
            }
            builder.append(CN_UNITS[place]);
        }
        return builder.toString();
    }
}
