package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Wraps the SecureSession client obtained from the injected provider in a new UserTokenInterceptor on every call.
 */
public final class HttpClientProvider implements Factory {

    @Override
    public final Object get() {
        // The provider's result is cast to SecureSession, so a provider of any other type fails here with
        // ClassCastException.
        final SecureSession httpClient = (SecureSession) provider.get();
        return new UserTokenInterceptor(httpClient);
    }

    private final AppComponent module;
    private final Provider provider;

    private HttpClientProvider(final AppComponent module, final Provider provider) {
        assert module != null;
        this.module = module;
        assert provider != null;
        this.provider = provider;
    }

    public static HttpClientProvider create(final AppComponent module, final Provider provider) {
        return new HttpClientProvider(module, provider);
    }
}
