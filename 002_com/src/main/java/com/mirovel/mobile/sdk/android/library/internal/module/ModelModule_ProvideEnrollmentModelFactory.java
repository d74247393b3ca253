/*
 * Supplies EnrollmentModel instances to Dagger by pulling six values from providers and passing
 * them to ModelModule.provideEnrollmentModel. One input is the AuthorizationController, so every
 * get also resolves that controller and everything it needs. No instance is kept here: each get
 * reruns the module method, and a null result becomes a NullPointerException.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.internal.controller.AuthorizationController;
import com.mirovel.mobile.sdk.android.library.internal.model.EnrollmentModel;
import com.mirovel.mobile.sdk.android.library.internal.model.OAuthModel;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ModelModule_ProvideEnrollmentModelFactory implements Factory<EnrollmentModel> {
    private final ModelModule module;

    private final Provider<Context> contextProvider;

    private final Provider<MirovelClientConfigModel> configModelProvider;

    /**
     * The OAuthModel provider sits after the config provider to match the module method. The
     * module handles the EnrollmentModel constructor's different order; this class does not.
     */
    private final Provider<OAuthModel> oAuthModelProvider;

    /**
     * The controller obtained here is whatever this provider yields. Sharing it with other users
     * relies on the provider, since nothing here caches it.
     */
    private final Provider<AuthorizationController> authorizationControllerProvider;

    private final Provider<RetrofitClientProvider> retrofitClientProvider;

    private final Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider;

    /**
     * Nulls are rejected only through assert, which is active only with Java assertions enabled.
     * Otherwise a null provider is stored and fails with a NullPointerException when get calls it.
     */
    public ModelModule_ProvideEnrollmentModelFactory(
            final ModelModule module,
            final Provider<Context> contextProvider,
            final Provider<MirovelClientConfigModel> configModelProvider,
            final Provider<OAuthModel> oAuthModelProvider,
            final Provider<AuthorizationController> authorizationControllerProvider,
            final Provider<RetrofitClientProvider> retrofitClientProvider,
            final Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert configModelProvider != null;
        this.configModelProvider = configModelProvider;
        assert oAuthModelProvider != null;
        this.oAuthModelProvider = oAuthModelProvider;
        assert authorizationControllerProvider != null;
        this.authorizationControllerProvider = authorizationControllerProvider;
        assert retrofitClientProvider != null;
        this.retrofitClientProvider = retrofitClientProvider;
        assert oAuthCredentialsServiceProvider != null;
        this.oAuthCredentialsServiceProvider = oAuthCredentialsServiceProvider;
    }

    @Override
    public EnrollmentModel get() {
        // Providers are queried left to right in this order. If, for example, the authorization
        // controller provider fails, the retrofit and credentials providers are never called and
        // no model is built.
        final EnrollmentModel provided = module.provideEnrollmentModel(contextProvider.get(),
                configModelProvider.get(),
                oAuthModelProvider.get(),
                authorizationControllerProvider.get(),
                retrofitClientProvider.get(),
                oAuthCredentialsServiceProvider.get());
        // The module method lacks @Nullable, so a null is treated as a broken contract and raised
        // instead of returned.
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    /**
     * Builds the same factory as the constructor, taking the arguments in the same order.
     */
    public static Factory<EnrollmentModel> create(
            final ModelModule module,
            final Provider<Context> contextProvider,
            final Provider<MirovelClientConfigModel> configModelProvider,
            final Provider<OAuthModel> oAuthModelProvider,
            final Provider<AuthorizationController> authorizationControllerProvider,
            final Provider<RetrofitClientProvider> retrofitClientProvider,
            final Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {
        return new ModelModule_ProvideEnrollmentModelFactory(module,
                contextProvider,
                configModelProvider,
                oAuthModelProvider,
                authorizationControllerProvider,
                retrofitClientProvider,
                oAuthCredentialsServiceProvider);
    }
}
