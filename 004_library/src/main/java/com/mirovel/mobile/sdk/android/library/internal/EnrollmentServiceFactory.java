package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Provides the enrollment service.
 */
public final class EnrollmentServiceFactory implements Factory {
    private final ServiceModule module;
    private final Provider apiProvider;

    private EnrollmentServiceFactory(final ServiceModule module, final Provider apiProvider) {
        assert module != null;
        this.module = module;
        assert apiProvider != null;
        this.apiProvider = apiProvider;
    }

    public static EnrollmentServiceFactory ˊ(final ServiceModule module, final Provider apiProvider) {
        return new EnrollmentServiceFactory(module, apiProvider);
    }

    @Override
    public final Object get() {
        // The cast assumes an EnrollmentApi (the component passes enrollmentApiProvider). Each
        // get() builds a new service; the ScopedProvider keeps one.
        final EnrollmentApi api = (EnrollmentApi) apiProvider.get();
        return new EnrollmentService(api);
    }
}
