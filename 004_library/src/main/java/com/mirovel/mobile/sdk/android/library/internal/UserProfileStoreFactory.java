package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;

/**
 * Provides the current profile.
 */
public final class UserProfileStoreFactory implements Factory {
    private final ModelModule module;

    private UserProfileStoreFactory(final ModelModule module) {
        assert module != null;
        this.module = module;
    }

    public static UserProfileStoreFactory ˊ(final ModelModule module) {
        return new UserProfileStoreFactory(module);
    }

    @Override
    public final Object get() {
        // Each get() returns a new, empty store. Sharing one current profile depends on scoping
        // elsewhere.
        return new UserProfileStore();
    }
}
