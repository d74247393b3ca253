package com.mirovel.mobile.sdk.android.library.internal;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Provides the client credentials store.
 */
public final class ClientCredentialsStoreFactory implements Factory {
    private final StorageModule module;
    private final Provider contextProvider;

    private ClientCredentialsStoreFactory(final StorageModule module, final Provider contextProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    public static ClientCredentialsStoreFactory ˊ(final StorageModule module, final Provider contextProvider) {
        return new ClientCredentialsStoreFactory(module, contextProvider);
    }

    /**
     * Builds a new store from the provided context on each call. The module field is not used,
     * since createClientCredentialsStore is static.
     */
    @Override
    public final Object get() {
        final Context context = (Context) contextProvider.get();
        return StorageModule.createClientCredentialsStore(context);
    }
}
