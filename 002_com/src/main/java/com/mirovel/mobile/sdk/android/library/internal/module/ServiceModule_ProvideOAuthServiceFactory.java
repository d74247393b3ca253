/*
 * Creates an OAuthService by reading five dependencies from their providers and passing them to
 * ServiceModule.provideOAuthService. The five are the OpenIdConnectModel, DCRModel, OAuthModel,
 * OAuthClient and OAuthCredentialsService. Any null result raises a NullPointerException. Nothing
 * is cached here, so each get() call builds the argument list again and calls the module again.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import com.mirovel.mobile.sdk.android.library.internal.model.DCRModel;
import com.mirovel.mobile.sdk.android.library.internal.model.OAuthModel;
import com.mirovel.mobile.sdk.android.library.internal.model.OpenIdConnectModel;
import com.mirovel.mobile.sdk.android.library.internal.retrofit.OAuthClient;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ServiceModule_ProvideOAuthServiceFactory implements Factory<OAuthService> {
  private final ServiceModule module;

  private final Provider<OpenIdConnectModel> openIdConnectModelProvider;

  private final Provider<DCRModel> dcrModelProvider;

  private final Provider<OAuthModel> oAuthModelProvider;

  private final Provider<OAuthClient> oAuthClientProvider;

  private final Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider;

  /**
   * The constructor order matches the module method's parameter order, not the OAuthService
   * constructor order.
   */
  public ServiceModule_ProvideOAuthServiceFactory(ServiceModule module,
      Provider<OpenIdConnectModel> openIdConnectModelProvider, Provider<DCRModel> dcrModelProvider,
      Provider<OAuthModel> oAuthModelProvider, Provider<OAuthClient> oAuthClientProvider,
      Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {  
    // These five assertion checks protect against null providers only when assertions are enabled.
    // Otherwise a null surfaces on the first get() as a NullPointerException.
    assert module != null;
    this.module = module;
    assert openIdConnectModelProvider != null;
    this.openIdConnectModelProvider = openIdConnectModelProvider;
    assert dcrModelProvider != null;
    this.dcrModelProvider = dcrModelProvider;
    assert oAuthModelProvider != null;
    this.oAuthModelProvider = oAuthModelProvider;
    assert oAuthClientProvider != null;
    this.oAuthClientProvider = oAuthClientProvider;
    assert oAuthCredentialsServiceProvider != null;
    this.oAuthCredentialsServiceProvider = oAuthCredentialsServiceProvider;
  }

  @Override
  public OAuthService get() {  
    // The providers are queried left to right. Any exception from one of them stops the remaining
    // providers from being called.
    OAuthService provided = module.provideOAuthService(openIdConnectModelProvider.get(), dcrModelProvider.get(), oAuthModelProvider.get(), oAuthClientProvider.get(), oAuthCredentialsServiceProvider.get());
    // A null result is treated as a binding error.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * This is equivalent to calling the constructor, with the result typed as Factory.
   */
  public static Factory<OAuthService> create(ServiceModule module,
      Provider<OpenIdConnectModel> openIdConnectModelProvider, Provider<DCRModel> dcrModelProvider,
      Provider<OAuthModel> oAuthModelProvider, Provider<OAuthClient> oAuthClientProvider,
      Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {  
    return new ServiceModule_ProvideOAuthServiceFactory(module, openIdConnectModelProvider, dcrModelProvider, oAuthModelProvider, oAuthClientProvider, oAuthCredentialsServiceProvider);
  }
}
