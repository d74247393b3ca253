/*
 * Immutable pair of byte arrays whose second part can travel as Base64 text. One factory takes raw
 * bytes, the other decodes a Base64 string, and secondAsBase64 encodes the second part back.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import org.spongycastle.util.encoders.Base64;

public final class ByteValuePair {
    private final byte[] first;
    private final byte[] second;

    /**
     * The arrays are kept as given, not copied, so a caller that changes them afterwards also
     * changes the pair.
     */
    private ByteValuePair(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }

    public final String secondAsBase64() {
        return Base64.toBase64String(this.second);
    }

    public final byte[] getFirst() {
        return this.first;
    }

    public final byte[] getSecond() {
        return this.second;
    }

    public static ByteValuePair of(byte[] first, byte[] second) {
        return new ByteValuePair(first, second);
    }

    public static ByteValuePair of(byte[] first, String second) {
        return new ByteValuePair(first, Base64.decode(second));
    }
}
