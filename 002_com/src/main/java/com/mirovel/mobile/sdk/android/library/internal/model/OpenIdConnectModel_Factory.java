/*
 * Dagger factory that builds OpenIdConnectModel from four providers. The constructor keeps the
 * providers, and get asks each one for its value when an instance is requested, so nothing is
 * resolved at construction time. The static create method is a shorthand for the constructor.
 */
package com.mirovel.mobile.sdk.android.library.internal.model;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OpenIdConnectModel_Factory implements Factory<OpenIdConnectModel> {

  private final Provider<Context> contextProvider;
  private final Provider<MirovelClientConfigModel> configModelProvider;
  private final Provider<RetrofitClientProvider> retrofitClientProvider;
  private final Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider;

  public OpenIdConnectModel_Factory(
      Provider<Context> contextProvider,
      Provider<MirovelClientConfigModel> configModelProvider,
      Provider<RetrofitClientProvider> retrofitClientProvider,
      Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {
    // These null checks run only when assertions are enabled; otherwise a null provider fails
    // later inside get.
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert configModelProvider != null;
    this.configModelProvider = configModelProvider;
    assert retrofitClientProvider != null;
    this.retrofitClientProvider = retrofitClientProvider;
    assert oAuthCredentialsServiceProvider != null;
    this.oAuthCredentialsServiceProvider = oAuthCredentialsServiceProvider;
  }

  @Override
  public OpenIdConnectModel get() {
    // Each call constructs a new model and pulls a fresh value from every provider; this factory
    // caches nothing.
    return new OpenIdConnectModel(contextProvider.get(), configModelProvider.get(), retrofitClientProvider.get(), oAuthCredentialsServiceProvider.get());
  }

  public static Factory<OpenIdConnectModel> create(
      Provider<Context> contextProvider,
      Provider<MirovelClientConfigModel> configModelProvider,
      Provider<RetrofitClientProvider> retrofitClientProvider,
      Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {
    return new OpenIdConnectModel_Factory(contextProvider, configModelProvider, retrofitClientProvider, oAuthCredentialsServiceProvider);
  }
}
