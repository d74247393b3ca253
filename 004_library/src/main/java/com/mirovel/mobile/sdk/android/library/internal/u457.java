package com.mirovel.mobile.sdk.android.library.internal;

import android.content.Context;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Provides the per-profile storage factory.
 */
public final class u457 implements Factory {
    private final ProfileStorageModule module;
    private final Provider contextProvider;
    private final Provider configProvider;

    private u457(final ProfileStorageModule module, final Provider contextProvider, final Provider configProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert configProvider != null;
        this.configProvider = configProvider;
    }

    public static u457 ˊ(final ProfileStorageModule module, final Provider contextProvider, final Provider configProvider) {
        return new u457(module, contextProvider, configProvider);
    }

    @Override
    public final Object get() {
        final Context context = (Context) contextProvider.get();
        final MirovelClientConfigModel config = (MirovelClientConfigModel) configProvider.get();
        return new ProfileStorageFactory(context, config);
    }
}
