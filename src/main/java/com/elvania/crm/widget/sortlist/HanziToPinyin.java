/*
 * Turns a string into a list of tokens, reading one char at a time. Letters and digits below code
 * 256 are gathered in a buffer and emitted as one LATIN token when a different char or the end of
 * the input comes. A space only ends such a run and makes no token. Every other char becomes its
 * own token: PINYIN if pinyin4j gives it a reading, UNKNOWN if not. One shared instance holds the
 * pinyin output format.
 */
package com.elvania.crm.widget.sortlist;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;

/**
 * Splits a text into tokens for sorting by pronunciation: runs of Latin letters and digits
 * (LATIN), single Chinese characters with their pinyin in capitals (PINYIN, read by pinyin4j),
 * and anything else (UNKNOWN).
 */
public class HanziToPinyin {

    public static class Token {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        /** LATIN, PINYIN or UNKNOWN. */
        public int type;
        /** The original text of the token. */
        public String source;
        /** The pinyin (PINYIN tokens) or the source again. */
        public String target;

        public Token() {
        }

        public Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    private static HanziToPinyin sInstance;

    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    /**
     * The format is set once here and never changed afterwards: capital letters, no tone marks,
     * and ü written as v.
     */
    private HanziToPinyin() {
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Created lazily under the class lock, so concurrent first calls still get one instance.
     */
    public static synchronized HanziToPinyin getInstance() {
        if (sInstance == null) {
            sInstance = new HanziToPinyin();
        }
        return sInstance;
    }

    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        // Null or empty input gives an empty list, never null.
        if (input == null || input.length() == 0) {
            return tokens;
        }
        StringBuilder latin = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Spaces split Latin runs but are dropped, so "ab cd" gives the two LATIN tokens "ab"
            // and "cd".
            if (c == ' ') {
                flushLatin(tokens, latin);
                continue;
            }
            // The code-256 limit keeps Latin-1 letters and digits, including accented ones, in
            // Latin runs, while Chinese characters, which are letters for
            // Character.isLetterOrDigit, fall through to the pinyin lookup. For example, "ab1,"
            // gives LATIN "ab1" and then a one-char token for the comma.
            if (c < 256 && Character.isLetterOrDigit(c)) {
                latin.append(c);
                continue;
            }
            // The pending Latin run is flushed first, so the tokens keep the order of the input.
            flushLatin(tokens, latin);
            String pinyin = pinyinOf(c);
            String s = String.valueOf(c);
            if (pinyin != null) {
                tokens.add(new Token(Token.PINYIN, s, pinyin));
            } else {
                tokens.add(new Token(Token.UNKNOWN, s, s));
            }
        }
        flushLatin(tokens, latin);
        return tokens;
    }

    /**
     * Emits the buffered run as one LATIN token, with the same text as source and target, and
     * clears the buffer for the next run. An empty buffer adds nothing.
     */
    private static void flushLatin(ArrayList<Token> tokens, StringBuilder latin) {
        if (latin.length() > 0) {
            String s = latin.toString();
            tokens.add(new Token(Token.LATIN, s, s));
            latin.setLength(0);
        }
    }

    private String pinyinOf(char c) {
        try {
            String[] all = PinyinHelper.toHanyuPinyinStringArray(c, format);
            // A character with several readings keeps only the first one. A null or empty result,
            // or a format error, makes the caller emit UNKNOWN.
            return all != null && all.length > 0 ? all[0] : null;
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
    }
}
