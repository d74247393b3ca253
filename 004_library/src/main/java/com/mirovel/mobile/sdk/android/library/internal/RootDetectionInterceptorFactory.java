package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Provides the root-detection interceptor.
 */
public final class RootDetectionInterceptorFactory implements Factory {
    private final AppComponent module;
    private final Provider requestHolderProvider;

    /**
     * Unlike the other factories, requestHolderProvider has no null assert, so a null one only
     * fails when get() runs.
     */
    private RootDetectionInterceptorFactory(final AppComponent module, final Provider requestHolderProvider) {
        assert module != null;
        this.module = module;
        this.requestHolderProvider = requestHolderProvider;
    }

    public static RootDetectionInterceptorFactory ˊ(final AppComponent module, final Provider requestHolderProvider) {
        return new RootDetectionInterceptorFactory(module, requestHolderProvider);
    }

    @Override
    public final Object get() {
        final RequestInterceptor interceptor = new RequestInterceptor();
        // Every get() builds a new interceptor and sets its holder after construction from a fresh
        // provider call.
        interceptor.requestHolder = requestHolderProvider.get();
        return interceptor;
    }
}
