package com.mirovel.mobile.sdk.android.library.internal;

/**
 * Builds a new session object from the delegate each time one is requested.
 */
public final class SessionProvider implements u30fd
{
    private final u1eca delegateProvider;

    private final AppComponent component;

    private SessionProvider(AppComponent component, u1eca delegateProvider) {
        assert component != null;
        this.component = component;
        assert delegateProvider != null;
        this.delegateProvider = delegateProvider;
    }

    public static SessionProvider create(AppComponent component, u1eca delegateProvider) {
        return new SessionProvider(component, delegateProvider);
    }

    @Override
    public final Object ˊ() {
        return new u1421((SecureSession)this.delegateProvider.ˊ());
    }

}
