package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;

/**
 * Provides the root-detection interceptor.
 */
public final class u1550 implements Factory {
    private final AppComponent module;

    private u1550(final AppComponent module) {
        assert module != null;
        this.module = module;
    }

    public static u1550 ˊ(final AppComponent module) {
        return new u1550(module);
    }

    @Override
    public final Object get() {
        return new RequestInterceptor();
    }
}
