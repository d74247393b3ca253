package com.mirovel.mobile.sdk.android.library.internal;

import android.content.Context;

/**
 * Holds no result itself. Every ˊ() call goes to u155d.ˋ with the values the two providers give at
 * that moment.
 */
public final class u1d52 implements u30fd {
    private final u155d secretStoreModule;
    private final u1eca contextProvider;
    private final u1eca dependencyProvider;
    private static boolean assertionsDisabled = !u1d52.class.desiredAssertionStatus();

    private u1d52(u155d module, u1eca contextProvider, u1eca dependencyProvider) {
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

    public static u1d52 ˊ(u155d module, u1eca contextProvider, u1eca dependencyProvider) {
        return new u1d52(module, contextProvider, dependencyProvider);
    }

    @Override
    public final Object ˊ() {
        // Both casts assume the providers yield a Context and a ProfileStorageFactory. Anything else throws
        // ClassCastException.
        return u155d.ˋ((Context) this.contextProvider.ˊ(), (ProfileStorageFactory) this.dependencyProvider.ˊ());
    }
}
