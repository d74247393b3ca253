package com.mirovel.mobile.sdk.android.library.internal;

import android.content.Context;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Provides the per-profile storage factory.
 */
public final class ProfileStorageFactoryFactory implements Factory {
    private final ProfileStorageModule module;
    private final Provider contextProvider;
    private final Provider configProvider;

    private ProfileStorageFactoryFactory(final ProfileStorageModule module, final Provider contextProvider, final Provider configProvider) {
        // These asserts run only with assertions enabled. Otherwise null arguments are stored and
        // fail later in get().
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert configProvider != null;
        this.configProvider = configProvider;
    }

    public static ProfileStorageFactoryFactory ˊ(final ProfileStorageModule module, final Provider contextProvider, final Provider configProvider) {
        return new ProfileStorageFactoryFactory(module, contextProvider, configProvider);
    }

    @Override
    public final Object get() {
        // Both providers are queried on every get(), and every call returns a new
        // ProfileStorageFactory.
        final Context context = (Context) contextProvider.get();
        final MirovelClientConfigModel config = (MirovelClientConfigModel) configProvider.get();
        return new ProfileStorageFactory(context, config);
    }
}
