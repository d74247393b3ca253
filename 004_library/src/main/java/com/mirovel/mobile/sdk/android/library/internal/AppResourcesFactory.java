package com.mirovel.mobile.sdk.android.library.internal;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Provides the app flag store.
 */
public final class AppResourcesFactory implements Factory {
    private final StorageModule module;
    private final Provider contextProvider;

    private AppResourcesFactory(final StorageModule module, final Provider contextProvider) {
        // These asserts run only with assertions enabled; otherwise a null is stored and fails
        // later in get().
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    public static AppResourcesFactory ˊ(final StorageModule module, final Provider contextProvider) {
        return new AppResourcesFactory(module, contextProvider);
    }

    /**
     * Builds a new store from the provided context on each call. The module field is not used,
     * since createAppResources is static.
     */
    @Override
    public final Object get() {
        final Context context = (Context) contextProvider.get();
        return StorageModule.createAppResources(context);
    }
}
