package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Provides the registered profiles.
 */
public final class UserProfileRepositoryFactory implements Factory {
    private final ProfileStorageModule module;
    private final Provider storageProvider;

    /**
     * The module is held only to satisfy the assert. get() never reads it.
     */
    private UserProfileRepositoryFactory(final ProfileStorageModule module, final Provider storageProvider) {
        assert module != null;
        this.module = module;
        assert storageProvider != null;
        this.storageProvider = storageProvider;
    }

    public static UserProfileRepositoryFactory ˊ(final ProfileStorageModule module, final Provider storageProvider) {
        return new UserProfileRepositoryFactory(module, storageProvider);
    }

    @Override
    public final Object get() {
        // The storage comes from the provider on every call, so each repository is new and shares
        // only what the provider shares.
        final SharedPreferencesStorage storage = (SharedPreferencesStorage) storageProvider.get();
        return new UserProfileRepository(storage);
    }
}
