package com.mirovel.mobile.sdk.android.library.internal;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Provides the fingerprint token storage.
 */
public final class FingerprintTokenStorageFactory implements Factory {
    private final ProfileStorageModule module;
    private final Provider secretKeyStoreProvider;
    private final Provider contextProvider;

    /**
     * In the component, secretKeyStoreProvider is the fingerprint key store provider, not the PIN
     * one. The PIN token storage is built from the other.
     */
    private FingerprintTokenStorageFactory(final ProfileStorageModule module, final Provider secretKeyStoreProvider, final Provider contextProvider) {
        assert module != null;
        this.module = module;
        assert secretKeyStoreProvider != null;
        this.secretKeyStoreProvider = secretKeyStoreProvider;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    public static FingerprintTokenStorageFactory ˊ(final ProfileStorageModule module, final Provider secretKeyStoreProvider, final Provider contextProvider) {
        return new FingerprintTokenStorageFactory(module, secretKeyStoreProvider, contextProvider);
    }

    @Override
    public final Object get() {
        // Casts rely on the wiring order of the arguments. Note that the storage takes the context
        // first and the key store second.
        final SecretKeyStore secretKeyStore = (SecretKeyStore) secretKeyStoreProvider.get();
        final Context context = (Context) contextProvider.get();
        return new FingerprintTokenStorage(context, secretKeyStore);
    }
}
