/*
 * Supplies DCRModel instances to Dagger by resolving five providers and passing their values to
 * ModelModule.provideDCRModel. Each get call runs the module method again, so any caching happens
 * outside this class. A null result raises a NullPointerException.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.internal.model.DCRModel;
import com.mirovel.mobile.sdk.android.library.internal.model.OpenIdConnectModel;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ModelModule_ProvideDCRModelFactory implements Factory<DCRModel> {
    private final ModelModule module;

    private final Provider<Context> contextProvider;

    private final Provider<MirovelClientConfigModel> configModelProvider;

    private final Provider<RetrofitClientProvider> retrofitClientProvider;

    /**
     * Resolving this provider builds or fetches the OpenIdConnectModel, which itself needs the
     * context, config, retrofit provider and credentials service. A single get can therefore
     * trigger a chain of construction.
     */
    private final Provider<OpenIdConnectModel> openIdConnectModelProvider;

    private final Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider;

    /**
     * Provider nulls are caught by assert only when Java assertions are on. Otherwise a null slips
     * through and fails later inside get.
     */
    public ModelModule_ProvideDCRModelFactory(
            final ModelModule module,
            final Provider<Context> contextProvider,
            final Provider<MirovelClientConfigModel> configModelProvider,
            final Provider<RetrofitClientProvider> retrofitClientProvider,
            final Provider<OpenIdConnectModel> openIdConnectModelProvider,
            final Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert configModelProvider != null;
        this.configModelProvider = configModelProvider;
        assert retrofitClientProvider != null;
        this.retrofitClientProvider = retrofitClientProvider;
        assert openIdConnectModelProvider != null;
        this.openIdConnectModelProvider = openIdConnectModelProvider;
        assert oAuthCredentialsServiceProvider != null;
        this.oAuthCredentialsServiceProvider = oAuthCredentialsServiceProvider;
    }

    @Override
    public DCRModel get() {
        // Values are fetched left to right in the module method's parameter order, with the
        // retrofit provider ahead of the OpenIdConnectModel. A throwing provider stops the
        // sequence before any DCRModel exists.
        final DCRModel provided = module.provideDCRModel(contextProvider.get(),
                configModelProvider.get(),
                retrofitClientProvider.get(),
                openIdConnectModelProvider.get(),
                oAuthCredentialsServiceProvider.get());
        // Enforces that provideDCRModel, which is not marked @Nullable, never hands null to its
        // dependents.
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    /**
     * Equivalent to the constructor, with the same argument order, typed as the Factory interface.
     */
    public static Factory<DCRModel> create(
            final ModelModule module,
            final Provider<Context> contextProvider,
            final Provider<MirovelClientConfigModel> configModelProvider,
            final Provider<RetrofitClientProvider> retrofitClientProvider,
            final Provider<OpenIdConnectModel> openIdConnectModelProvider,
            final Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {
        return new ModelModule_ProvideDCRModelFactory(module,
                contextProvider,
                configModelProvider,
                retrofitClientProvider,
                openIdConnectModelProvider,
                oAuthCredentialsServiceProvider);
    }
}
