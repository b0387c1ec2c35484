/*
 * Tries a fixed list of RFC 822 and ISO 8601 patterns in order and returns the first Date that
 * consumes the whole trimmed text, or null for null or unmatched input.
 */
package com.mivorio.dev603083.app835271;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates of RSS feeds (RFC 822) and ISO 8601 dates. */
public class DateParser {
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm z", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm z", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"
    };

    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        for (String format : FORMATS) {
            // A fresh SimpleDateFormat for each attempt; Locale.US lets English day and month
            // names parse whatever the device locale is.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(text, position);
            // Requiring the parse to reach the end rejects partial matches, such as a pattern
            // without a zone matching only the front of a text that has one.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
