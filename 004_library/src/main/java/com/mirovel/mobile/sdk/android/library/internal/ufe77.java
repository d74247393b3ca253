package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;

/**
 * Provides the session that holds the tokens.
 */
public final class ufe77 implements Factory {
    private final ModelModule module;

    private ufe77(final ModelModule module) {
        assert module != null;
        this.module = module;
    }

    public static ufe77 ˊ(final ModelModule module) {
        return new ufe77(module);
    }

    @Override
    public final Object get() {
        return new SecureSession();
    }
}
