package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;

/**
 * Provides the session that holds the tokens.
 */
public final class SecureSessionFactory implements Factory {
    private final ModelModule module;

    private SecureSessionFactory(final ModelModule module) {
        assert module != null;
        this.module = module;
    }

    public static SecureSessionFactory ˊ(final ModelModule module) {
        return new SecureSessionFactory(module);
    }

    @Override
    public final Object get() {
        // Every get() returns a new session, so sharing one session depends on how this provider
        // is scoped.
        return new SecureSession();
    }
}
