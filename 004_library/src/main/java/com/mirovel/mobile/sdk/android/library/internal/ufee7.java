package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Provides the client credentials.
 */
public final class ufee7 implements Factory {
    private final ProfileStorageModule module;
    private final Provider storageProvider;

    private ufee7(final ProfileStorageModule module, final Provider storageProvider) {
        assert module != null;
        this.module = module;
        assert storageProvider != null;
        this.storageProvider = storageProvider;
    }

    public static ufee7 ˊ(final ProfileStorageModule module, final Provider storageProvider) {
        return new ufee7(module, storageProvider);
    }

    @Override
    public final Object get() {
        final SharedPreferencesStorage storage = (SharedPreferencesStorage) storageProvider.get();
        return new CredentialsManager(storage);
    }
}
