/*
 * Builds the OAuth, OpenID Connect, DCR and enrollment models for a Dagger graph, each marked
 * @Singleton. Including RestClientModule brings that module's bindings into any component that
 * uses this one. DCRModel needs an OpenIdConnectModel and EnrollmentModel needs an
 * AuthorizationController, so resolving either one first builds those dependencies.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.internal.controller.AuthorizationController;
import com.mirovel.mobile.sdk.android.library.internal.model.DCRModel;
import com.mirovel.mobile.sdk.android.library.internal.model.EnrollmentModel;
import com.mirovel.mobile.sdk.android.library.internal.model.OAuthModel;
import com.mirovel.mobile.sdk.android.library.internal.model.OpenIdConnectModel;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module(includes = RestClientModule.class)
public class ModelModule {

    /**
     * OAuthModel takes no dependencies, so it is the only model here that can be created without a
     * Context or a network client.
     */
    @Provides
    @Singleton
    OAuthModel provideOAuthModel() {
        return new OAuthModel();
    }

    @Provides
    @Singleton
    OpenIdConnectModel provideOpenIdConnectModel(final Context context, final MirovelClientConfigModel configModel,
            final RetrofitClientProvider retrofitClientProvider, final OAuthCredentialsService oAuthCredentialsService) {
        return new OpenIdConnectModel(context, configModel, retrofitClientProvider, oAuthCredentialsService);
    }

    /**
     * This method receives the RetrofitClientProvider before the OpenIdConnectModel, but the
     * DCRModel constructor wants them the other way round, so the call reorders them.
     */
    @Provides
    @Singleton
    DCRModel provideDCRModel(final Context context, final MirovelClientConfigModel configModel, final RetrofitClientProvider retrofitClientProvider,
            final OpenIdConnectModel openIdConnectModel, final OAuthCredentialsService oAuthCredentialsService) {
        return new DCRModel(context, configModel, openIdConnectModel, retrofitClientProvider, oAuthCredentialsService);
    }

    /**
     * The EnrollmentModel constructor takes oAuthModel before configModel, the opposite of this
     * method's parameter order.
     */
    @Provides
    @Singleton
    EnrollmentModel provideEnrollmentModel(final Context context,
                                           final MirovelClientConfigModel configModel,
                                           final OAuthModel oAuthModel,
                                           final AuthorizationController authorizationController,
                                           final RetrofitClientProvider retrofitClientProvider,
                                           final OAuthCredentialsService oAuthCredentialsService) {
        return new EnrollmentModel(context, oAuthModel, configModel, authorizationController, retrofitClientProvider, oAuthCredentialsService);
    }
}
