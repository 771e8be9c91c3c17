package com.obnotec.utils;

/**
 * App settings the billing screen reads. The store's licence key of the app (base64 RSA public
 * key) is not part of the sources; the billing helper in this build does not verify signatures.
 */
public final class AppConfig {
    private static final String PUBLIC_KEY = "";

    private AppConfig() {
    }

    public static String getPublicKey() {
        return PUBLIC_KEY;
    }
}
