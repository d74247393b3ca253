package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.utils.RetrofitUtils;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Provides the enrollment API.
 */
public final class EnrollmentApiFactory implements Factory {
    private final RestClientModule module;
    private final Provider configProvider;
    private final Provider clientProviderProvider;

    private EnrollmentApiFactory(final RestClientModule module, final Provider configProvider, final Provider clientProviderProvider) {
        assert module != null;
        this.module = module;
        assert configProvider != null;
        this.configProvider = configProvider;
        assert clientProviderProvider != null;
        this.clientProviderProvider = clientProviderProvider;
    }

    public static EnrollmentApiFactory ˊ(final RestClientModule module, final Provider configProvider, final Provider clientProviderProvider) {
        return new EnrollmentApiFactory(module, configProvider, clientProviderProvider);
    }

    @Override
    public final Object get() {
        // Both casts rely on the component's wiring: the client config, then the HTTP client
        // provider. A mismatch throws ClassCastException.
        final MirovelClientConfigModel config = (MirovelClientConfigModel) configProvider.get();
        final RetrofitClientProvider clientProvider = (RetrofitClientProvider) clientProviderProvider.get();
        // A new Retrofit adapter is built per call on the component's shared HTTP client. So
        // enrollment requests use the same client that was wired with the interceptor providers.
        return RetrofitUtils.getRestAdapter(config, clientProvider.getClient()).create(EnrollmentApi.class);
    }
}
