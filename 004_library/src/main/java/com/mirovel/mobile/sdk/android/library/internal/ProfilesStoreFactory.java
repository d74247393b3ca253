package com.mirovel.mobile.sdk.android.library.internal;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Provides the profiles store.
 */
public final class ProfilesStoreFactory implements Factory {
    private final StorageModule module;
    private final Provider contextProvider;

    private ProfilesStoreFactory(final StorageModule module, final Provider contextProvider) {
        // Checked only by assert. With assertions off, a null provider fails at get().
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    public static ProfilesStoreFactory ˊ(final StorageModule module, final Provider contextProvider) {
        return new ProfilesStoreFactory(module, contextProvider);
    }

    @Override
    public final Object get() {
        final Context context = (Context) contextProvider.get();
        // The context provider is queried anew on each call, and the store comes from the static
        // StorageModule method.
        return StorageModule.createProfilesStore(context);
    }
}
