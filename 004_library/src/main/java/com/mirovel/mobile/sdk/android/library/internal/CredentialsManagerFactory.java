package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Provides the client credentials.
 */
public final class CredentialsManagerFactory implements Factory {
    private final ProfileStorageModule module;
    private final Provider storageProvider;

    private CredentialsManagerFactory(final ProfileStorageModule module, final Provider storageProvider) {
        assert module != null;
        this.module = module;
        assert storageProvider != null;
        this.storageProvider = storageProvider;
    }

    public static CredentialsManagerFactory ˊ(final ProfileStorageModule module, final Provider storageProvider) {
        return new CredentialsManagerFactory(module, storageProvider);
    }

    @Override
    public final Object get() {
        // The cast assumes a SharedPreferencesStorage. In the component this is
        // clientCredentialsStoreProvider; any other type throws ClassCastException.
        final SharedPreferencesStorage storage = (SharedPreferencesStorage) storageProvider.get();
        // Each call builds a new manager; the component's ScopedProvider keeps the first.
        return new CredentialsManager(storage);
    }
}
