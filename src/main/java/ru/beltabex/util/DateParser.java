/*
 * Formats dates with SimpleDateFormat in the US locale, so the digits do not depend on the device
 * language.
 */
package ru.beltabex.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateParser {

    /**
     * For file names, e.g. "20150601_120000".
     */
    public static final String DF_FILE = "yyyyMMdd_HHmmss";

    /**
     * Creates a new formatter on every call, because SimpleDateFormat is not thread-safe.
     */
    public static String dateToString(Date date, String format) {
        return new SimpleDateFormat(format, Locale.US).format(date);
    }
}
