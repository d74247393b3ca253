/*
 * Dagger factory that builds a SecureTokenStore from a SecretKeyStore and a CryptoHelper bound to
 * the Android context. Both values come from providers. create is the entry point, and the
 * constructor only checks its arguments for null. Each get call pulls fresh values from both
 * providers and returns a new store.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;
import javax.inject.Provider;

import android.content.Context;

public final class EncryptorFactory implements Factory {
    private final ProfileStorageModule   module;
    private final Provider cipherProvider;
    private final Provider contextProvider;
    /**
     * This is true when assertions are off for this class, so the constructor's null checks run
     * only when assertions are enabled.
     */
    private static boolean assertionsDisabled = !EncryptorFactory.class.desiredAssertionStatus();

    private EncryptorFactory(final ProfileStorageModule module,
                            final Provider cipherProvider,
                            final Provider contextProvider) {
        // With assertions enabled, a null module or provider fails here with an AssertionError
        // instead of later inside get.
        if (!assertionsDisabled && module == null) {
            throw new AssertionError();
        }
        this.module = module;
        if (!assertionsDisabled && cipherProvider == null) {
            throw new AssertionError();
        }
        this.cipherProvider = cipherProvider;
        if (!assertionsDisabled && contextProvider == null) {
            throw new AssertionError();
        }
        this.contextProvider = contextProvider;
    }

    public static EncryptorFactory create(final ProfileStorageModule  module,
                                                        final Provider   cipherProvider,
                                                        final Provider contextProvider) {
        return new EncryptorFactory(module,
                                                               cipherProvider,
                                                               contextProvider);
    }

    @Override
    public final Object get() {
        // Because the providers are raw types, their results must be cast, and a provider that
        // yields another type fails here with a ClassCastException.
        final SecretKeyStore cipher = (SecretKeyStore) this.cipherProvider.get();
        final Context context = (Context) this.contextProvider.get();
        // A new CryptoHelper and a new store are built on each call.
        return new SecureTokenStore(cipher, new CryptoHelper(context));
    }
}
