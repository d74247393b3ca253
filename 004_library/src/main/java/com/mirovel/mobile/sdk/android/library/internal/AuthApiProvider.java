/*
 * Supplies the authentication REST API. Each get reads the client configuration and the HTTP
 * client from its two providers, builds a Retrofit adapter through RetrofitUtils and creates an
 * AuthenticationClient proxy. If that proxy is null, it throws NullPointerException with a
 * computed message.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.retrofit.AuthenticationClient;
import com.mirovel.mobile.sdk.android.library.utils.RetrofitUtils;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import dagger.internal.Factory;
import javax.inject.Provider;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

public final class AuthApiProvider implements Factory
{
    private final Provider configProvider;

    private final Provider endpointProvider;

    private final RestClientModule component;

    /**
     * The assertions check the arguments only when the JVM runs with assertions enabled.
     */
    private AuthApiProvider(RestClientModule component, Provider configProvider, Provider endpointProvider) {
        assert component != null;
        this.component = component;
        assert configProvider != null;
        this.configProvider = configProvider;
        assert endpointProvider != null;
        this.endpointProvider = endpointProvider;
    }

    public static AuthApiProvider create(RestClientModule component, Provider configProvider, Provider endpointProvider) {
        return new AuthApiProvider(component, configProvider, endpointProvider);
    }

    @Override
    public final Object get() {
        // Both providers are read on every call and nothing is cached; a provider that yields the
        // wrong type makes a cast fail with ClassCastException.
        AuthenticationClient api = RetrofitUtils.getRestAdapter((MirovelClientConfigModel)this.configProvider.get(), ((RetrofitClientProvider)this.endpointProvider.get()).getClient()).create(AuthenticationClient.class);
        if (api == null) {
            byte b = ENCODED[31];
            throw new NullPointerException(decode(b, b, b).intern());
        }
        return api;
    }

    /**
     * Produces 3*length+56 bytes. The first is 2*seed+67, each next one subtracts
     * ENCODED[position]+1 with position starting at 3*offset+4, and String(byte[], int) maps each
     * byte to a char from 0 to 255.
     */
    private static String decode(short seed, int length, byte offset) {
        int value = 2 * seed + 67;
        final int size = 3 * length + 56;
        int position = 3 * offset + 4;
        int index = 0;
        byte[] bytes = new byte[size];
        while(true) {
            bytes[index++] = (byte)value;
            if (index == size) {
                return new String(bytes, 0);
            }
            value = value - ENCODED[position] - 1;
            ++position;
        }
    }

    private static final byte[] ENCODED = new byte[] {
            7, 104, 77, 13, -31, -14, -1, -2, -6, 83, -83, 12, -16, -2, 2, 3, 77, -79, -8, 8,
            -1, 75, -71, -13, 2, 1, 76, -66, 64, -79, -2, 0, 64, -20, -15, -40, 8, -1, 10, -2,
            -11, 6, 68, -33, -17, -35, 2, -8, 12, 4, -2, -15, 82, -78, 7, -16, 11, -8, 10
    };
}
