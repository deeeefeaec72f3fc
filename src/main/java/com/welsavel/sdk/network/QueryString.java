/*
 * Keeps query fields as name/value pairs in insertion order, with duplicate names allowed. Every
 * public method is synchronized on the instance, so parse, add, remove and build calls from
 * different threads do not interleave.
 */
package com.welsavel.sdk.network;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered query fields. build() gives "?a=b&c=d" as is, buildUrlEncoded() with each name and
 * value URL-encoded; both give "" when there are no fields.
 */
public class QueryString {

    private final List<String[]> fields = new ArrayList<>();

    public synchronized void clear() {
        fields.clear();
    }

    /**
     * Reads "a=b&c=d" (a leading '?' is skipped); values are taken as given.
     */
    public synchronized void parse(String queryString) {
        if (queryString == null) {
            return;
        }
        // Example: parse("?a=1&&b&c=x=y") adds a=1, b="" and c="x=y"; empty pairs are skipped, and
        // only the first '=' splits a pair.
        String query = queryString.startsWith("?") ? queryString.substring(1) : queryString;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                addField(pair, "");
            } else {
                addField(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
    }

    public synchronized void addField(String name, String value) {
        // Fields with a null name are dropped, and a null value is stored as "", so every stored
        // name and value is non-null.
        if (name == null) {
            return;
        }
        fields.add(new String[]{name, value == null ? "" : value});
    }

    public synchronized void removeField(String name) {
        // The loop walks backwards so removing an element does not skip the next one; it removes
        // every field with that name, not only the first.
        for (int i = fields.size() - 1; i >= 0; i--) {
            if (fields.get(i)[0].equals(name)) {
                fields.remove(i);
            }
        }
    }

    public synchronized String build() {
        return build(false);
    }

    public synchronized String buildUrlEncoded() {
        return build(true);
    }

    /**
     * Called only from the synchronized build methods, so it always runs under the instance lock.
     */
    private String build(boolean encode) {
        if (fields.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String[] field : fields) {
            // The first field gets '?' and each later field gets '&'; for example, fields a=1 and
            // b=2 give "?a=1&b=2".
            sb.append(sb.length() == 0 ? '?' : '&');
            sb.append(encode ? Uri.encode(field[0]) : field[0]);
            sb.append('=');
            sb.append(encode ? Uri.encode(field[1]) : field[1]);
        }
        return sb.toString();
    }
}
