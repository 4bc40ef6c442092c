package com.fennenia.frameworkV3.utils;

/**
 * Tells whether text holds an emoji, so that text fields can refuse it.
 */
public class EmojiHelper {
    /**
     * True when any code point of text is an emoji: the pictograph planes (U+1F000..U+1FAFF, flags
     * included), the symbol and dingbat blocks (U+2600..U+27BF), the clock and arrow signs
     * (U+2300..U+23FF, U+2B00..U+2BFF) and the emoji presentation selector U+FE0F.
     */
    public static boolean IsEmoji(String text) {
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if ((cp >= 0x1F000 && cp <= 0x1FAFF) || (cp >= 0x2600 && cp <= 0x27BF)
                    || (cp >= 0x2300 && cp <= 0x23FF) || (cp >= 0x2B00 && cp <= 0x2BFF) || cp == 0xFE0F) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }
}
