/*
 * Produces an AuthenticationClient by pulling the config model and the RetrofitClientProvider from
 * their providers and calling RestClientModule.provideAuthenticationClient. A null result is
 * turned into a NullPointerException. The factory does no caching, so singleton behaviour has to
 * come from how the component wraps it.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import com.mirovel.mobile.sdk.android.library.internal.retrofit.AuthenticationClient;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RestClientModule_ProvideAuthenticationClientFactory implements Factory<AuthenticationClient> {
  private final RestClientModule module;

  private final Provider<MirovelClientConfigModel> configModelProvider;

  private final Provider<RetrofitClientProvider> retrofitClientProvider;

  public RestClientModule_ProvideAuthenticationClientFactory(RestClientModule module,
      Provider<MirovelClientConfigModel> configModelProvider,
      Provider<RetrofitClientProvider> retrofitClientProvider) {  
    // These checks are active only with assertions enabled. Without them, a null argument surfaces
    // as a NullPointerException on the first get().
    assert module != null;
    this.module = module;
    assert configModelProvider != null;
    this.configModelProvider = configModelProvider;
    assert retrofitClientProvider != null;
    this.retrofitClientProvider = retrofitClientProvider;
  }

  @Override
  public AuthenticationClient get() {  
    // Config is fetched before the client provider, matching the module method's parameter order.
    AuthenticationClient provided = module.provideAuthenticationClient(configModelProvider.get(), retrofitClientProvider.get());
    // A null from the module method is treated as a wiring error.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * This is equivalent to calling the constructor, typed as Factory.
   */
  public static Factory<AuthenticationClient> create(RestClientModule module,
      Provider<MirovelClientConfigModel> configModelProvider,
      Provider<RetrofitClientProvider> retrofitClientProvider) {  
    return new RestClientModule_ProvideAuthenticationClientFactory(module, configModelProvider, retrofitClientProvider);
  }
}
