package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Provides the enrollment service.
 */
public final class ufbe6 implements Factory {
    private final ServiceModule module;
    private final Provider apiProvider;

    private ufbe6(final ServiceModule module, final Provider apiProvider) {
        assert module != null;
        this.module = module;
        assert apiProvider != null;
        this.apiProvider = apiProvider;
    }

    public static ufbe6 ˊ(final ServiceModule module, final Provider apiProvider) {
        return new ufbe6(module, apiProvider);
    }

    @Override
    public final Object get() {
        final EnrollmentApi api = (EnrollmentApi) apiProvider.get();
        return new ue07(api);
    }
}
