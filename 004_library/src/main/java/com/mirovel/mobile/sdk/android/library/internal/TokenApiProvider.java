/*
 * Supplies the OAuth token API. Each get builds a Retrofit adapter from the configuration and HTTP
 * client given by its two providers and creates an OAuthService proxy. If the proxy is null, it
 * throws NullPointerException with a computed message.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.utils.RetrofitUtils;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import dagger.internal.Factory;
import javax.inject.Provider;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

public final class TokenApiProvider implements Factory
{
    private final Provider configProvider;

    private final Provider endpointProvider;

    private final RestClientModule component;

    /**
     * The assertions guard the arguments only when the JVM runs with assertions enabled.
     */
    private TokenApiProvider(RestClientModule component, Provider configProvider, Provider endpointProvider) {
        assert component != null;
        this.component = component;
        assert configProvider != null;
        this.configProvider = configProvider;
        assert endpointProvider != null;
        this.endpointProvider = endpointProvider;
    }

    public static TokenApiProvider create(RestClientModule component, Provider configProvider, Provider endpointProvider) {
        return new TokenApiProvider(component, configProvider, endpointProvider);
    }

    @Override
    public final Object get() {
        // Both providers are read on every call and a fresh proxy is created each time; a wrong
        // provider type makes a cast fail with ClassCastException.
        OAuthService api = RetrofitUtils.getRestAdapter((MirovelClientConfigModel)this.configProvider.get(), ((RetrofitClientProvider)this.endpointProvider.get()).getClient()).create(OAuthService.class);
        if (api == null) {
            byte b = ENCODED[31];
            throw new NullPointerException(decode(b, b, b).intern());
        }
        return api;
    }

    /**
     * Produces 56-2*length bytes: the first is seed*4+67, and each next one adds
     * ENCODED[position]-1, with position first read at 4-offset*4. String(byte[], int) then maps
     * each byte to a char from 0 to 255.
     */
    private static String decode(byte offset, byte length, byte seed) {
        byte[] bytes = new byte[56 - 2 * length];
        int value = seed * 4 + 67;
        int position = 3 - offset * 4;
        int index = 0;
        int last = bytes.length - 1;
        while(true) {
            bytes[index] = (byte)value;
            if (index == last) {
                return new String(bytes, 0);
            }
            position += 1;
            ++index;
            value = value + ENCODED[position] - 1;
        }
    }

    private static final byte[] ENCODED = new byte[] {
            26, 116, 50, 91, 31, 14, 1, 2, 6, -83, 83, -12, 16, 2, -2, -3, -77, 79, 8, -8, 1,
            -75, 71, 13, -2, -1, -76, 66, -64, 79, 2, 0, -64, 20, 15, 40, -8, 1, -10, 2, 11,
            -6, -68, 33, 17, 35, -2, 8, -12, -4, 2, 15, -82, 78, -7, 16, -11, 8, -10
    };
}
