/*
 * Factory whose get wraps the SecureSession from its delegate provider in a new
 * ClientTokenInterceptor each time; the stored AppComponent plays no part in that call.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class SessionProvider implements Factory
{
    private final Provider delegateProvider;

    private final AppComponent component;

    private SessionProvider(AppComponent component, Provider delegateProvider) {
        assert component != null;
        this.component = component;
        assert delegateProvider != null;
        this.delegateProvider = delegateProvider;
    }

    public static SessionProvider create(AppComponent component, Provider delegateProvider) {
        return new SessionProvider(component, delegateProvider);
    }

    @Override
    public final Object get() {
        // The cast throws ClassCastException if the delegate yields anything but a SecureSession.
        return new ClientTokenInterceptor((SecureSession)this.delegateProvider.get());
    }

}
