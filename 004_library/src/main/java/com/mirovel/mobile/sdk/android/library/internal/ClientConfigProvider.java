/*
 * Dagger factory that hands out the client config kept by one ClientConfigContext. On each get it
 * asks the holder for the config and returns that same instance, or throws NullPointerException
 * with a message built from the byte table when the holder has none.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

public final class ClientConfigProvider implements Factory {

    @Override
    public final Object get() {
        final MirovelClientConfigModel config = holder.getConfig();
        if (null == config) {
            // The message is decoded on every failing call and interned, so a repeated failure
            // reuses the same String instance.
            throw new NullPointerException(decode((byte) encodedStrings[31], (byte) encodedStrings[31], (byte) encodedStrings[25]).intern());
        } else {
            return config;
        }
    }

    // Decodes a string from the encoded table: count sets the length, offset the table position.
    private static String decode(byte count, short multiplier, int offset) {int max = 3*count + 56;
        byte[] chars = new byte[max];
        int i = 0;
        // r3 is incremented before each read, so the first table entry used is at offset + 5.
        int r3 = offset +5-1;
        // The first character is multiplier * 4 + 67, and each later one adds the next table entry
        // minus 1 to the running value.
        int r2=multiplier << 2;
        r2 += 67;
        while (true) {
            chars[i++] = (byte)r2;
            if (i == max) {
                // String(byte[], 0) uses a high byte of zero, so each byte becomes one char in the
                // range 0 to 255.
                return new String(chars, 0);
            }
            r3++;
            r2 += encodedStrings[r3] - 1;
        }
    }

    private final ClientConfigContext holder;

    /**
     * The assert only runs when assertions are enabled; otherwise a null holder fails on the first
     * get.
     */
    private ClientConfigProvider(final ClientConfigContext holder) {assert holder != null;
        this.holder = holder;
    }

    public static ClientConfigProvider create(final ClientConfigContext holder) {
        return new ClientConfigProvider(holder);
    }

    private static final byte[] encodedStrings = {97,-116,-113,72,31,14,1,2,6,-83,83,-12,16,2,-2,-3,-77,79,8,-8,1,-75,71,13,-2,-1,-76,66,-64,79,2,0,-64,20,15,40,-8,1,-10,2,11,-6,-68,33,17,35,-2,8,-12,-4,2,15,-82,78,-7,16,-11,8,-10};
}
