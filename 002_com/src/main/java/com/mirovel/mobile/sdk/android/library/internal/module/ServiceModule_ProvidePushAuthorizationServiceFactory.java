/*
 * Creates a PushAuthorizationService by fetching the AuthenticationClient and the
 * OAuthCredentialsService from their providers and calling
 * ServiceModule.providePushAuthorizationService. A null result becomes a NullPointerException. The
 * factory holds no result between calls, so any singleton behaviour must come from how the
 * component uses it.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import com.mirovel.mobile.sdk.android.library.internal.retrofit.AuthenticationClient;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;
import com.mirovel.mobile.sdk.android.library.internal.service.PushAuthorizationService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ServiceModule_ProvidePushAuthorizationServiceFactory implements Factory<PushAuthorizationService> {
  private final ServiceModule module;

  private final Provider<AuthenticationClient> authenticationClientProvider;

  private final Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider;

  public ServiceModule_ProvidePushAuthorizationServiceFactory(ServiceModule module,
      Provider<AuthenticationClient> authenticationClientProvider,
      Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {  
    // These asserts are enforced only when assertions are enabled at runtime.
    assert module != null;
    this.module = module;
    assert authenticationClientProvider != null;
    this.authenticationClientProvider = authenticationClientProvider;
    assert oAuthCredentialsServiceProvider != null;
    this.oAuthCredentialsServiceProvider = oAuthCredentialsServiceProvider;
  }

  @Override
  public PushAuthorizationService get() {  
    // The authentication client is fetched before the credentials service, in the same order as
    // the module parameters.
    PushAuthorizationService provided = module.providePushAuthorizationService(authenticationClientProvider.get(), oAuthCredentialsServiceProvider.get());
    // This rejects a null from the non-nullable provides method.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * This static creator forwards to the constructor.
   */
  public static Factory<PushAuthorizationService> create(ServiceModule module,
      Provider<AuthenticationClient> authenticationClientProvider,
      Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {  
    return new ServiceModule_ProvidePushAuthorizationServiceFactory(module, authenticationClientProvider, oAuthCredentialsServiceProvider);
  }
}
