/*
 * Builds DCRModel instances for Dagger, pulling all five constructor dependencies from their
 * Providers each time get is called. DCRModel keeps its loop guard as instance state, so each get
 * yields a model whose guard starts at zero. The counter carries over between validations only
 * when the surrounding scope reuses the same instance. create is a static shortcut to the
 * constructor.
 */
package com.mirovel.mobile.sdk.android.library.internal.model;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DCRModel_Factory implements Factory<DCRModel> {
  private final Provider<Context> contextProvider;
  private final Provider<MirovelClientConfigModel> configModelProvider;
  private final Provider<OpenIdConnectModel> openIdConnectModelProvider;
  private final Provider<RetrofitClientProvider> retrofitClientProvider;
  private final Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider;

  public DCRModel_Factory(Provider<Context> contextProvider, Provider<MirovelClientConfigModel> configModelProvider, Provider<OpenIdConnectModel> openIdConnectModelProvider, Provider<RetrofitClientProvider> retrofitClientProvider, Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {
    // These checks run only with assertions enabled; otherwise a null provider surfaces as a
    // NullPointerException in get.
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert configModelProvider != null;
    this.configModelProvider = configModelProvider;
    assert openIdConnectModelProvider != null;
    this.openIdConnectModelProvider = openIdConnectModelProvider;
    assert retrofitClientProvider != null;
    this.retrofitClientProvider = retrofitClientProvider;
    assert oAuthCredentialsServiceProvider != null;
    this.oAuthCredentialsServiceProvider = oAuthCredentialsServiceProvider;
  }

  @Override
  public DCRModel get() {
    // Providers are queried in the constructor's parameter order: context, configuration, OpenID
    // model, client provider, credentials service.
    return new DCRModel(
            contextProvider.get(), configModelProvider.get(), openIdConnectModelProvider.get(), retrofitClientProvider.get(), oAuthCredentialsServiceProvider.get());
  }

  public static Factory<DCRModel> create(Provider<Context> contextProvider, Provider<MirovelClientConfigModel> configModelProvider, Provider<OpenIdConnectModel> openIdConnectModelProvider, Provider<RetrofitClientProvider> retrofitClientProvider, Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {
    return new DCRModel_Factory(
            contextProvider, configModelProvider, openIdConnectModelProvider, retrofitClientProvider, oAuthCredentialsServiceProvider);
  }
}
