/*
 * Produces an OAuthClient by passing the config model and the RetrofitClientProvider to
 * RestClientModule.provideOAuthClient. It throws if that method returns null. Each get() call
 * reaches the module method again, because reuse is not handled in this class.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import com.mirovel.mobile.sdk.android.library.internal.retrofit.OAuthClient;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RestClientModule_ProvideOAuthClientFactory implements Factory<OAuthClient> {
  private final RestClientModule module;

  private final Provider<MirovelClientConfigModel> configModelProvider;

  private final Provider<RetrofitClientProvider> retrofitClientProvider;

  public RestClientModule_ProvideOAuthClientFactory(RestClientModule module,
      Provider<MirovelClientConfigModel> configModelProvider,
      Provider<RetrofitClientProvider> retrofitClientProvider) {  
    // These assertion checks are skipped unless assertions are enabled at runtime.
    assert module != null;
    this.module = module;
    assert configModelProvider != null;
    this.configModelProvider = configModelProvider;
    assert retrofitClientProvider != null;
    this.retrofitClientProvider = retrofitClientProvider;
  }

  @Override
  public OAuthClient get() {  
    // Both providers are read on every call, config first and then the client provider.
    OAuthClient provided = module.provideOAuthClient(configModelProvider.get(), retrofitClientProvider.get());
    // This turns a null from the non-nullable provides method into an immediate
    // NullPointerException.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * This convenience wrapper around the constructor returns the Factory type.
   */
  public static Factory<OAuthClient> create(RestClientModule module,
      Provider<MirovelClientConfigModel> configModelProvider,
      Provider<RetrofitClientProvider> retrofitClientProvider) {  
    return new RestClientModule_ProvideOAuthClientFactory(module, configModelProvider, retrofitClientProvider);
  }
}
