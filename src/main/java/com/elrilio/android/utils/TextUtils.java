package com.elrilio.android.utils;

public class TextUtils {

    /**
     * Makes value safe inside a double-quoted JavaScript string literal: backslashes, quotes,
     * line breaks, other control characters and the line separators U+2028/U+2029 are escaped.
     * Null gives an empty string.
     */
    public static String escapeJavaScriptFunctionParameter(String value) {
        if (value == null)
            return "";

        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': escaped.append("\\\\"); break;
                case '"': escaped.append("\\\""); break;
                case '\'': escaped.append("\\'"); break;
                case '\n': escaped.append("\\n"); break;
                case '\r': escaped.append("\\r"); break;
                case '\t': escaped.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029')
                        escaped.append(String.format("\\u%04x", (int) c));
                    else
                        escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
