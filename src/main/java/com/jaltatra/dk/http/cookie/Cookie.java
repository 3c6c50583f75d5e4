package com.jaltatra.dk.http.cookie;

import java.util.ArrayList;
import java.util.List;

/**
 * One cookie of a Set-Cookie line: its name and value; the attributes after the first ";" are
 * dropped.
 */
public class Cookie {

    private final String mName;
    private final String mValue;

    public Cookie(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    /**
     * Lines without "=" before their first ";" are skipped.
     */
    public static List<Cookie> parse(List<String> lines) {
        List<Cookie> cookies = new ArrayList<Cookie>(lines.size());
        for (String line : lines) {
            String pair = line.split(";", 2)[0];
            int eq = pair.indexOf('=');
            if (eq > 0) {
                cookies.add(new Cookie(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim()));
            }
        }
        return cookies;
    }

}
