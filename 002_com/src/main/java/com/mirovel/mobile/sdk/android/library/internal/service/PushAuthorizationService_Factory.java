/*
 * Dagger factory for PushAuthorizationService that holds providers for the AuthenticationClient
 * and the CredentialsManager. get asks both providers again and constructs a new service on every
 * call, while create is the static way to wrap the two providers in a factory.
 */
package com.mirovel.mobile.sdk.android.library.internal.service;

import com.mirovel.mobile.sdk.android.library.internal.CredentialsManager;
import com.mirovel.mobile.sdk.android.library.internal.retrofit.AuthenticationClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PushAuthorizationService_Factory implements Factory<PushAuthorizationService> {
  private final Provider<AuthenticationClient> authenticationClientProvider;
  /**
   * Supplies a CredentialsManager, which becomes the service's second constructor argument.
   */
  private final Provider<CredentialsManager> oAuthCredentialsServiceProvider;

  /**
   * The asserts reject null providers only when assertions are enabled; otherwise a null provider
   * fails at the first get call.
   */
  public PushAuthorizationService_Factory(
      Provider<AuthenticationClient> authenticationClientProvider,
      Provider<CredentialsManager> oAuthCredentialsServiceProvider) {
    assert authenticationClientProvider != null;
    this.authenticationClientProvider = authenticationClientProvider;
    assert oAuthCredentialsServiceProvider != null;
    this.oAuthCredentialsServiceProvider = oAuthCredentialsServiceProvider;
  }

  @Override
  public PushAuthorizationService get() {
    return new PushAuthorizationService(
        authenticationClientProvider.get(),
        oAuthCredentialsServiceProvider.get());
  }

  public static Factory<PushAuthorizationService> create(
      Provider<AuthenticationClient> authenticationClientProvider,
      Provider<CredentialsManager> oAuthCredentialsServiceProvider) {
    return new PushAuthorizationService_Factory(authenticationClientProvider, oAuthCredentialsServiceProvider);
  }
}
