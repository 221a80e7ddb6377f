/*
 * Stateless static helpers for text: null-tolerant emptiness and boolean checks, pattern checks of
 * Chinese mobile and landline numbers, foreign mobiles and e-mail addresses, and the cleaning,
 * formatting and masking of phone numbers. Nearly every number routine first runs
 * removeBlankSpaceChars, so spaces, non-breaking spaces and hyphens never reach a pattern or a
 * formatter. formatPhoneNumber picks a layout by trying checkMobile before checkPhone. The
 * compiled patterns and the shared SecureRandom are built once and only read afterwards.
 */
package com.elvania.crm.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Text helpers: emptiness, phone numbers and e-mail addresses, and small conversions.
 */
public class StringUtils {

    /**
     * Eleven digits: a 1, then a digit from 3 to 9, then nine more digits.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * Callers match against text with hyphens already stripped, so "010-12345678" is tried as
     * "01012345678" and only the hyphen-free forms of each alternative can match.
     */
    private static final Pattern PHONE = Pattern.compile("^(0\\d{2,3}-?)?[1-9]\\d{6,7}(-\\d{1,6})?$|^400-?\\d{3}-?\\d{4}$|^800-?\\d{3}-?\\d{4}$");
    /**
     * Any number from another country passes on length alone: 5 to 15 digits and nothing else.
     */
    private static final Pattern FOREIGN_MOBILE = Pattern.compile("^\\d{5,15}$");
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");
    private static final Pattern SPECIAL = Pattern.compile("[`~!@#$%^&*+=|{}':;\\\\\\[\\]<>/?！￥…&*——|{}【】‘；：”“’。，、？\"]");
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * Tried in this order by removePrefixOfNumber, and the first prefix that fits wins.
     */
    private static final String[] NUMBER_PREFIXES = {"+86", "0086", "12593", "17951", "17911", "17909", "10193"};
    /**
     * One instance is shared by every call to getRandomString.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private StringUtils() {
    }

    /**
     * Whitespace counts as length, so " " is true here; callers that need real content trim first.
     */
    public static boolean hasLength(CharSequence text) {
        return text != null && text.length() > 0;
    }

    public static boolean hasLength(String text) {
        return text != null && text.length() > 0;
    }

    public static String trimWhitespace(String text) {
        return text == null ? null : text.trim();
    }

    /**
     * "true" or "1" (any case) is true; everything else, null too, is false.
     */
    public static boolean booleanValue(String text) {
        // Both tests use the trimmed text, so " TRUE " and " 1 " are true, while "yes" and "2" are
        // false.
        return text != null && ("true".equalsIgnoreCase(text.trim()) || "1".equals(text.trim()));
    }

    public static boolean checkMobile(String mobile) {
        return mobile != null && MOBILE.matcher(removeBlankSpaceChars(mobile)).matches();
    }

    /**
     * Checks a mobile number against its country code: a Chinese one (+86, or none) by the Chinese
     * plan, others by length alone.
     */
    public static boolean checkMobile(String areaCode, String mobile) {
        if (mobile == null) {
            return false;
        }
        // The plus sign is dropped before trimming, so "+86", "86" and "+ 86" all become "86".
        String code = areaCode == null ? "" : areaCode.replace("+", "").trim();
        if (code.length() == 0 || "86".equals(code)) {
            return checkMobile(mobile);
        }
        // Spaces and hyphens are stripped first, so "7700 900-123" is checked as the 10 digits
        // "7700900123".
        return FOREIGN_MOBILE.matcher(removeBlankSpaceChars(mobile)).matches();
    }

    public static boolean checkPhone(String phone) {
        return phone != null && PHONE.matcher(removeBlankSpaceChars(phone)).matches();
    }

    public static boolean checkEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    public static boolean validateEmail(String email) {
        return checkEmail(email);
    }

    /**
     * True when the text has none of the special characters that names may not hold.
     */
    public static boolean notContainSpecial(String text) {
        // A null text counts as having no special character. find() looks anywhere in the text, so
        // one such character is enough to make the result false.
        return text == null || !SPECIAL.matcher(text).find();
    }

    /**
     * Keeps only the digits (and a leading plus sign) of a number.
     */
    public static String getCleanNumber(String number) {
        if (number == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            // A plus is kept only while nothing has been kept yet: "+86 138-1234-5678" gives
            // "+8613812345678", and "12+34" gives "1234".
            if (Character.isDigit(c) || (c == '+' && builder.length() == 0)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    public static String removeBlankSpaceChars(String text) {
        if (text == null) {
            return null;
        }
        // Removes every whitespace character, the non-breaking space U+00A0 and every hyphen.
        return text.replaceAll("[\\s\\u00a0\\-]", "");
    }

    /**
     * Removes a country or carrier prefix (+86, 0086, 12593 ...) from a number.
     */
    public static String removePrefixOfNumber(String number) {
        if (number == null) {
            return null;
        }
        String text = removeBlankSpaceChars(number);
        for (String prefix : NUMBER_PREFIXES) {
            // At least seven characters must follow the prefix. "+8613812345678" becomes
            // "13812345678", while "00861234" stays as it is because its prefix is followed by
            // only four characters.
            if (text.startsWith(prefix) && text.length() > prefix.length() + 6) {
                return text.substring(prefix.length());
            }
        }
        return text;
    }

    /**
     * A mobile number in groups of 3, 4 and 4 digits: "138 1234 5678".
     */
    public static String formatMobileNumberMode01(String mobile) {
        if (mobile == null) {
            return "";
        }
        String digits = removeBlankSpaceChars(mobile);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // The length is not checked: "13812345678" gives "138 1234 5678", and "12345" gives
            // "123 45".
            if (i == 3 || i == 7) {
                builder.append(' ');
            }
            builder.append(digits.charAt(i));
        }
        return builder.toString();
    }

    /**
     * A landline number with its area code set apart: "010 12345678", "0571 1234567".
     */
    public static String formatTelNumber(String tel) {
        if (tel == null) {
            return "";
        }
        String digits = removeBlankSpaceChars(tel);
        int areaLength = 0;
        // Numbers beginning with 01 or 02 get a three-digit area code, any other leading 0 gets
        // four, and a number without a leading 0 comes back stripped but unsplit.
        if (digits.startsWith("01") || digits.startsWith("02")) {
            areaLength = 3;
        } else if (digits.startsWith("0")) {
            areaLength = 4;
        }
        if (areaLength > 0 && digits.length() > areaLength) {
            return digits.substring(0, areaLength) + " " + digits.substring(areaLength);
        }
        return digits;
    }

    /**
     * A mobile or landline number in its readable form; other text is left as it is.
     */
    public static String formatPhoneNumber(String number) {
        if (number == null) {
            return "";
        }
        // Mobile is tried first. Text that matches neither pattern is returned unchanged, not
        // stripped.
        if (checkMobile(number)) {
            return formatMobileNumberMode01(number);
        }
        if (checkPhone(number)) {
            return formatTelNumber(number);
        }
        return number;
    }

    /**
     * Formats a phone number, or, with hide set, shows only its first three and last four digits.
     */
    public static String formatTelephoneNumber(String number, boolean hide) {
        if (number == null) {
            return "";
        }
        if (hide) {
            String digits = removeBlankSpaceChars(number);
            // Masking needs more than seven digits. "13812345678" gives "138****5678", with one
            // star for each digit between the first three and the last four. Shorter input comes
            // back stripped but unmasked.
            if (digits.length() > 7) {
                StringBuilder builder = new StringBuilder(digits.substring(0, 3));
                for (int i = 3; i < digits.length() - 4; i++) {
                    builder.append('*');
                }
                return builder.append(digits.substring(digits.length() - 4)).toString();
            }
            return digits;
        }
        return formatPhoneNumber(number);
    }

    public static String getRandomString(int length) {
        // A length of 0 gives "". A negative length makes the StringBuilder constructor throw
        // NegativeArraySizeException.
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return builder.toString();
    }

    /**
     * Sorts a comma separated list of ids: "3,1,2" gives "1,2,3".
     */
    public static String sortById(String ids) {
        if (!hasLength(ids)) {
            return ids;
        }
        List<String> list = new ArrayList<String>();
        // Entries are trimmed and empty ones are dropped. Duplicates are kept, so "3, ,1,3" gives
        // "1,3,3".
        for (String id : ids.split(",")) {
            if (id.trim().length() > 0) {
                list.add(id.trim());
            }
        }
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // When both ids parse as longs they are compared as numbers, so "10,9,2" gives
                // "2,9,10" rather than the text order "10,2,9". Otherwise the two ids fall back to
                // plain string comparison.
                try {
                    return Long.valueOf(a).compareTo(Long.valueOf(b));
                } catch (NumberFormatException e) {
                    return a.compareTo(b);
                }
            }
        });
        StringBuilder builder = new StringBuilder();
        for (String id : list) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(id);
        }
        return builder.toString();
    }

    /**
     * Replaces the characters a file name may not hold.
     */
    public static String sanitizeFilename(String name) {
        if (name == null) {
            return null;
        }
        // Each backslash, slash, colon, star, question mark, double quote, angle bracket, bar,
        // carriage return or line feed becomes one underscore.
        return name.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_");
    }

    /**
     * Removes the square brackets and quotes of a list written as text: ["a","b"] gives a,b.
     */
    public static String RemoveBracket(String text) {
        if (text == null) {
            return null;
        }
        // Every bracket and double quote is removed, including any inside the values themselves.
        return text.replaceAll("[\\[\\]\"]", "");
    }

    /**
     * The texts on the clipboard, or null when it is empty.
     */
    public static String[] getClipboardStr(Context context) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager == null || !manager.hasPrimaryClip()) {
            return null;
        }
        ClipData clip = manager.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        String[] texts = new String[clip.getItemCount()];
        for (int i = 0; i < clip.getItemCount(); i++) {
            // Each item is turned into text, so a URI or intent item still yields a string. An
            // item that gives no text becomes "", which keeps the array the same length as the
            // clip.
            CharSequence text = clip.getItemAt(i).coerceToText(context);
            texts[i] = text == null ? "" : text.toString();
        }
        return texts;
    }
}
