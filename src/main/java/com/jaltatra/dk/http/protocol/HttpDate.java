/*
 * Converts between epoch milliseconds and two HTTP date text forms, one with spaces and one with
 * dashes between day, month and year. Both forms use GMT and US day and month names, so output
 * does not depend on the device locale or time zone. Each public pair of methods shares one
 * formatter for both directions. A string that cannot be parsed yields 0 instead of an exception.
 */
package com.jaltatra.dk.http.protocol;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class HttpDate {

    public static final SimpleDateFormat IF_MODIFIED_SINCE;
    public static final SimpleDateFormat EXPIRES;

    static {
        IF_MODIFIED_SINCE = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
                Locale.US);
        IF_MODIFIED_SINCE.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The dashed day-month-year layout differs from IF_MODIFIED_SINCE only in its separators.
        EXPIRES = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
        EXPIRES.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private HttpDate() {

    }

    public static long ifModifiedSince(String value) {
        return HttpDate.parse(HttpDate.IF_MODIFIED_SINCE, value);
    }

    public static String ifModifiedSince(long value) {
        return HttpDate.format(HttpDate.IF_MODIFIED_SINCE, value);
    }

    public static long expires(String value) {
        return HttpDate.parse(HttpDate.EXPIRES, value);
    }

    public static String expires(long value) {
        return HttpDate.format(HttpDate.EXPIRES, value);
    }

    private static String format(SimpleDateFormat format, long value) {
        // The regex keeps the GMT token and drops any word characters joined directly after it at
        // the end of the string, so a trailing "GMTX" becomes "GMT".
        return format.format(new Date(value)).replaceAll("(GMT)[\\w]+$", "$1");
    }

    private static long parse(SimpleDateFormat format, String value) {
        try {
            // A ParseException maps to 0, the same value HttpURLConnection uses for an absent
            // date, so callers cannot tell a bad string from a missing one.
            return format.parse(value).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

}
