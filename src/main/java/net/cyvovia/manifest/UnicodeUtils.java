package net.cyvovia.manifest;

/**
 * Text helpers for content handed to a WebView.
 */
public class UnicodeUtils {

    /**
     * Not meant to be instantiated
     */
    private UnicodeUtils() {}

    /**
     * Replaces every non-ASCII character of the given text with an HTML numeric character
     * reference (for example &amp;#233; for an e with an acute accent), so the text survives a
     * WebView that assumes another encoding. Characters outside the Basic Multilingual Plane
     * become one reference for the whole code point.
     * @param text The HTML or text to escape
     * @return The escaped text, or null if text is null
     */
    public static String unicodeEscapeForWeb(final String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder builder = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            // codePointAt joins a surrogate pair into one code point, so U+1F600 becomes &#128512;
            // rather than two references to half characters.
            final int codePoint = text.codePointAt(i);
            if (codePoint < 0x80) {
                builder.append((char) codePoint);
            } else {
                builder.append("&#").append(codePoint).append(';');
            }
            // Steps two chars past a surrogate pair and one otherwise; a lone surrogate is escaped
            // by its own value.
            i += Character.charCount(codePoint);
        }
        return builder.toString();
    }
}
