/*
 * Creates ClientConfigModel instances for Dagger, pulling each constructor dependency from its
 * Provider on every get call. The three providers are fixed at construction, and create is a
 * static shortcut to the constructor. Each get builds a new model with empty caches, so if one
 * instance is to be shared, the scope around this class must supply it.
 */
package com.mirovel.mobile.sdk.android.library.internal.model;

import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ClientConfigModel_Factory implements Factory<ClientConfigModel> {
  private final Provider<MirovelClientConfigModel> configModelProvider;
  private final Provider<RetrofitClientProvider> retrofitClientProvider;
  private final Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider;

  public ClientConfigModel_Factory(Provider<MirovelClientConfigModel> configModelProvider, Provider<RetrofitClientProvider> retrofitClientProvider, Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {
    // These assert checks run only when assertions are enabled; otherwise a null provider fails
    // later, inside get.
    assert configModelProvider != null;
    this.configModelProvider = configModelProvider;
    assert retrofitClientProvider != null;
    this.retrofitClientProvider = retrofitClientProvider;
    assert oAuthCredentialsServiceProvider != null;
    this.oAuthCredentialsServiceProvider = oAuthCredentialsServiceProvider;
  }

  @Override
  public ClientConfigModel get() {
    return new ClientConfigModel(
            configModelProvider.get(), retrofitClientProvider.get(), oAuthCredentialsServiceProvider.get());
  }

  public static Factory<ClientConfigModel> create(Provider<MirovelClientConfigModel> configModelProvider, Provider<RetrofitClientProvider> retrofitClientProvider, Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {
    return new ClientConfigModel_Factory(configModelProvider, retrofitClientProvider, oAuthCredentialsServiceProvider);
  }
}
