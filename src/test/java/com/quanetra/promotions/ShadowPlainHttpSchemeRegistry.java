package com.quanetra.promotions;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The Ascent request registers only "https" (the campaign links are https); the stand-in server
 * speaks plain http, so this lets an unregistered "http" through as a plain socket.
 */
@Implements(SchemeRegistry.class)
public class ShadowPlainHttpSchemeRegistry {
    @RealObject
    private SchemeRegistry realRegistry;

    @Implementation
    protected Scheme getScheme(String name) {
        Scheme scheme = realRegistry.get(name);
        if (scheme == null && "http".equals(name)) {
            scheme = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
        }
        if (scheme == null) {
            throw new IllegalStateException("Scheme '" + name + "' not registered.");
        }
        return scheme;
    }
}
