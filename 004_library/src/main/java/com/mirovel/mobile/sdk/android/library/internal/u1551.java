package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;

/**
 * Provides the app context.
 */
public final class u1551 implements Factory {
    private final ClientConfigContext module;

    private u1551(final ClientConfigContext module) {
        assert module != null;
        this.module = module;
    }

    public static u1551 ˊ(final ClientConfigContext module) {
        return new u1551(module);
    }

    @Override
    public final Object get() {
        return module.getContext();
    }
}
