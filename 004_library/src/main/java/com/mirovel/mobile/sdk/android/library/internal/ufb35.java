package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;

/**
 * Provides the current profile.
 */
public final class ufb35 implements Factory {
    private final ModelModule module;

    private ufb35(final ModelModule module) {
        assert module != null;
        this.module = module;
    }

    public static ufb35 ˊ(final ModelModule module) {
        return new ufb35(module);
    }

    @Override
    public final Object get() {
        return new UserProfileStore();
    }
}
