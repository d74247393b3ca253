package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;
import javax.inject.Provider;

import android.content.Context;

/**
 * Holds no result itself. Every ˊ() call goes to SecretStoreModule.ˋ with the values the two providers give at
 * that moment.
 */
public final class FingerprintSecretKeyStoreFactory implements Factory {
    private final SecretStoreModule secretStoreModule;
    private final Provider contextProvider;
    private final Provider dependencyProvider;
    /**
     * Evaluated once when the class loads. With assertions off, the constructor's null checks are
     * skipped and a null argument is stored as is.
     */
    private static boolean assertionsDisabled = !FingerprintSecretKeyStoreFactory.class.desiredAssertionStatus();

    private FingerprintSecretKeyStoreFactory(SecretStoreModule module, Provider contextProvider, Provider dependencyProvider) {
        if (!assertionsDisabled && module == null) {
            throw new AssertionError();
        }
        this.secretStoreModule = module;
        if (!assertionsDisabled && contextProvider == null) {
            throw new AssertionError();
        }
        this.contextProvider = contextProvider;
        if (!assertionsDisabled && dependencyProvider == null) {
            throw new AssertionError();
        }
        this.dependencyProvider = dependencyProvider;
    }

    /**
     * The component calls this once, with contextProvider and profileStorageFactoryProvider. It
     * wraps the result in a ScopedProvider, so SecretStoreModule.ˋ runs once per component.
     */
    public static FingerprintSecretKeyStoreFactory ˊ(SecretStoreModule module, Provider contextProvider, Provider dependencyProvider) {
        return new FingerprintSecretKeyStoreFactory(module, contextProvider, dependencyProvider);
    }

    @Override
    public final Object get() {
        // Both casts assume the providers yield a Context and a ProfileStorageFactory. Anything else throws
        // ClassCastException.
        return SecretStoreModule.ˋ((Context) this.contextProvider.get(), (ProfileStorageFactory) this.dependencyProvider.get());
    }
}
