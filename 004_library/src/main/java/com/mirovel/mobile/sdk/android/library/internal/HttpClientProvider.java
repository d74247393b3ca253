package com.mirovel.mobile.sdk.android.library.internal;

/**
 * Wraps the SecureSession client obtained from the injected provider in a new u1d36 on every call.
 */
public final class HttpClientProvider implements u30fd {

    @Override
    public final Object ˊ() {
        // The provider's result is cast to SecureSession, so a provider of any other type fails here with
        // ClassCastException.
        final SecureSession httpClient = (SecureSession) provider.ˊ();
        return new u1d36(httpClient);
    }

    private final u1466 module;
    private final u1eca provider;

    private HttpClientProvider(final u1466 module, final u1eca provider) {
        assert module != null;
        this.module = module;
        assert provider != null;
        this.provider = provider;
    }

    public static HttpClientProvider create(final u1466 module, final u1eca provider) {
        return new HttpClientProvider(module, provider);
    }
}
