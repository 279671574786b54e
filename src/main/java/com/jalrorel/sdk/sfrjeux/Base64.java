package com.jalrorel.sdk.sfrjeux;

// Base64 of the saved purchases, over Android's codec
public final class Base64 {

    private Base64() {
    }

    public static byte[] encode(final byte[] data) {
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(final String str) {
        return android.util.Base64.decode(str, android.util.Base64.NO_WRAP);
    }
}
