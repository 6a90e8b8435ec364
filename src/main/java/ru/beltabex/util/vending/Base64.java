/*
 * Delegates to android.util.Base64 and returns the whole encoding as a single string.
 */
package ru.beltabex.util.vending;

public class Base64 {

    /**
     * Standard Base64 with padding and no line breaks.
     */
    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
