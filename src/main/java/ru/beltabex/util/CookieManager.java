/*
 * Lazily creates one instance of this java.net.CookieManager subclass; the method is synchronized,
 * so concurrent first calls still share a single store.
 */
package ru.beltabex.util;

/**
 * The one cookie store that every HTTP client of the app shares.
 */
public class CookieManager extends java.net.CookieManager {

    private static CookieManager instance;

    public static synchronized CookieManager getInstance() {
        if (instance == null) {
            instance = new CookieManager();
        }
        return instance;
    }
}
