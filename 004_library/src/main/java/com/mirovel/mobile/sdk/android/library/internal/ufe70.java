package com.mirovel.mobile.sdk.android.library.internal;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Provides the app flag store.
 */
public final class ufe70 implements Factory {
    private final StorageModule module;
    private final Provider contextProvider;

    private ufe70(final StorageModule module, final Provider contextProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    public static ufe70 ˊ(final StorageModule module, final Provider contextProvider) {
        return new ufe70(module, contextProvider);
    }

    @Override
    public final Object get() {
        final Context context = (Context) contextProvider.get();
        return StorageModule.createAppResources(context);
    }
}
