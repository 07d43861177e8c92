/*
 * Provides digit tests and pulls the first run of digits out of text.
 */
package ru.quavinia.android.utils;

public class NumberUtil {

    public static boolean isDigit(char c) {
        return Character.isDigit(c);
    }

    /**
     * Skips non-digits and stops at the first whitespace after a digit. "ab 12 34" gives "12", and
     * "a1b2 3" gives "12". With no digits it returns "", and null input throws.
     */
    public static String extractLeadingNumber(String str) {
        StringBuilder sb = new StringBuilder();
        boolean found = false;
        for(int i=0; i<str.length(); i++)
        {
            if(isDigit(str.charAt(i))) {
                sb.append(str.charAt(i));
                found = true;
            } else if(found){
                // Once a digit was found, stop at the first whitespace
                if (Character.isWhitespace(str.charAt(i))) {
                    return sb.toString();
                }
            }
        }
        return sb.toString();
    }
}
