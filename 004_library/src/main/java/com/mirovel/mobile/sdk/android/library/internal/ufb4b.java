package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;

/**
 * Provides the PIN validator.
 */
public final class ufb4b implements Factory {
    private final ModelModule module;

    private ufb4b(final ModelModule module) {
        assert module != null;
        this.module = module;
    }

    public static ufb4b ˊ(final ModelModule module) {
        return new ufb4b(module);
    }

    @Override
    public final Object get() {
        return new ClientPinValidator();
    }
}
