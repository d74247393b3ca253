/*
 * Provides three singleton services. An OAuthCredentialsService is built on a named
 * SharedPreferencesStorage from the included StorageModule. An OAuthService combines the OpenID
 * Connect, DCR and OAuth models with the OAuth client and the credentials service. A
 * PushAuthorizationService combines the authentication client with that same credentials service.
 * Within a component, both of the other services share the one singleton credentials service
 * instance.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import com.mirovel.mobile.sdk.android.library.internal.model.DCRModel;
import com.mirovel.mobile.sdk.android.library.internal.model.OAuthModel;
import com.mirovel.mobile.sdk.android.library.internal.model.OpenIdConnectModel;
import com.mirovel.mobile.sdk.android.library.internal.retrofit.AuthenticationClient;
import com.mirovel.mobile.sdk.android.library.internal.retrofit.OAuthClient;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthService;
import com.mirovel.mobile.sdk.android.library.internal.service.PushAuthorizationService;
import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

@Module(includes = {StorageModule.class})
public class ServiceModule {

  // The @Named qualifier selects one specific storage binding. An unqualified
  // SharedPreferencesStorage binding would not satisfy this parameter.
  @Provides
  @Singleton
  OAuthCredentialsService provideOAuthCredentialsService(@Named("mirovelClientCredentials") SharedPreferencesStorage storage) {
    return new OAuthCredentialsService(storage);
  }

  // The parameters list the models first, but the OAuthService constructor takes the OAuth client
  // first, so this call reorders them.
  @Provides
  @Singleton
  OAuthService provideOAuthService(final OpenIdConnectModel openIdConnectModel,
      final DCRModel dcrModel, final OAuthModel oAuthModel, OAuthClient oAuthClient, final OAuthCredentialsService oAuthCredentialsService) {
    return new OAuthService(oAuthClient, openIdConnectModel, dcrModel, oAuthModel, oAuthCredentialsService);
  }

  // Authentication requests and credential storage are joined here into one push-authorization
  // service.
  @Provides
  @Singleton
  PushAuthorizationService providePushAuthorizationService(AuthenticationClient authenticationClient, OAuthCredentialsService oAuthCredentialsService) {
    return new PushAuthorizationService(authenticationClient, oAuthCredentialsService);
  }
}
