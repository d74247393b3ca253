/*
 * Dagger factory for OAuthService that holds one provider per constructor argument. get pulls a
 * value from each provider in constructor order and builds a new OAuthService on every call. Since
 * the OAuthService constructor stores itself in its static instance field, each get call also
 * changes what OAuthService.getInstance returns.
 */
package com.mirovel.mobile.sdk.android.library.internal.service;

import com.mirovel.mobile.sdk.android.library.internal.model.DCRModel;
import com.mirovel.mobile.sdk.android.library.internal.model.OAuthModel;
import com.mirovel.mobile.sdk.android.library.internal.model.OpenIdConnectModel;
import com.mirovel.mobile.sdk.android.library.internal.retrofit.OAuthClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OAuthService_Factory implements Factory<OAuthService> {
  /**
   * Providers are held instead of values, so each get call asks every provider again.
   */
  private final Provider<OAuthClient> oAuthClientProvider;
  private final Provider<OpenIdConnectModel> openIdConnectModelProvider;
  private final Provider<DCRModel> dcrModelProvider;
  private final Provider<OAuthModel> oAuthModelProvider;
  private final Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider;

  /**
   * Each provider is checked by an assert before being stored, and the check only runs when
   * assertions are enabled; otherwise a null provider fails later, when get dereferences it.
   */
  public OAuthService_Factory(
      Provider<OAuthClient> oAuthClientProvider,
      Provider<OpenIdConnectModel> openIdConnectModelProvider,
      Provider<DCRModel> dcrModelProvider,
      Provider<OAuthModel> oAuthModelProvider,
      Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {
    assert oAuthClientProvider != null;
    this.oAuthClientProvider = oAuthClientProvider;
    assert openIdConnectModelProvider != null;
    this.openIdConnectModelProvider = openIdConnectModelProvider;
    assert dcrModelProvider != null;
    this.dcrModelProvider = dcrModelProvider;
    assert oAuthModelProvider != null;
    this.oAuthModelProvider = oAuthModelProvider;
    assert oAuthCredentialsServiceProvider != null;
    this.oAuthCredentialsServiceProvider = oAuthCredentialsServiceProvider;
  }

  @Override
  public OAuthService get() {
    return new OAuthService(
        oAuthClientProvider.get(),
        openIdConnectModelProvider.get(),
        dcrModelProvider.get(),
        oAuthModelProvider.get(),
        oAuthCredentialsServiceProvider.get());
  }

  /**
   * Static entry point that wraps the five providers in a new factory. The arguments are in the
   * same order as the constructor's and as the OAuthService constructor arguments built in get.
   */
  public static Factory<OAuthService> create(
      Provider<OAuthClient> oAuthClientProvider,
      Provider<OpenIdConnectModel> openIdConnectModelProvider,
      Provider<DCRModel> dcrModelProvider,
      Provider<OAuthModel> oAuthModelProvider,
      Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {
    return new OAuthService_Factory(oAuthClientProvider, openIdConnectModelProvider, dcrModelProvider, oAuthModelProvider, oAuthCredentialsServiceProvider);
  }
}
