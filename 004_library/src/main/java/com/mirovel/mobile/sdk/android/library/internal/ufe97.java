package com.mirovel.mobile.sdk.android.library.internal;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Provides the profiles store.
 */
public final class ufe97 implements Factory {
    private final StorageModule module;
    private final Provider contextProvider;

    private ufe97(final StorageModule module, final Provider contextProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    public static ufe97 ˊ(final StorageModule module, final Provider contextProvider) {
        return new ufe97(module, contextProvider);
    }

    @Override
    public final Object get() {
        final Context context = (Context) contextProvider.get();
        return StorageModule.createProfilesStore(context);
    }
}
