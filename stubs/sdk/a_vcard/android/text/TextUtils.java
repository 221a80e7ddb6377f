// Stand-in for the a_vcard library (a_vcard.android.text): text helpers.
package a_vcard.android.text;

public class TextUtils {
    /** True for null or empty text. */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
