/*
 * Builds an OpenIdConnectModel each time get() is called. It fetches a Context, the client config
 * model, the RetrofitClientProvider and the OAuthCredentialsService from their providers and
 * passes them to ModelModule.provideOpenIdConnectModel. The factory keeps no instance of its own,
 * so any reuse comes from the providers or the module method. A null result is rejected with a
 * NullPointerException, so a caller of get() never receives null. The constructor and the static
 * create method build equivalent factories.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.internal.model.OpenIdConnectModel;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ModelModule_ProvideOpenIdConnectModelFactory implements Factory<OpenIdConnectModel> {
  private final ModelModule module;

  private final Provider<Context> contextProvider;

  private final Provider<MirovelClientConfigModel> configModelProvider;

  private final Provider<RetrofitClientProvider> retrofitClientProvider;

  private final Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider;

  public ModelModule_ProvideOpenIdConnectModelFactory(ModelModule module,
      Provider<Context> contextProvider, Provider<MirovelClientConfigModel> configModelProvider,
      Provider<RetrofitClientProvider> retrofitClientProvider,
      Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {  
    // These asserts run only when JVM assertions are enabled. Otherwise a null provider is stored
    // silently and fails later, inside get(), with a NullPointerException.
    assert module != null;
    this.module = module;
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
    // All four providers are queried on every call, in argument order. Whether the model gets
    // fresh or shared dependencies depends entirely on how each provider is scoped.
    OpenIdConnectModel provided = module.provideOpenIdConnectModel(contextProvider.get(), configModelProvider.get(), retrofitClientProvider.get(), oAuthCredentialsServiceProvider.get());
    // The module method is treated as non-nullable, so a null here is a binding error rather than
    // a valid value. Failing at this point stops null from reaching injection sites.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * This static shortcut wraps the constructor and returns the result typed as the Factory
   * interface.
   */
  public static Factory<OpenIdConnectModel> create(ModelModule module,
      Provider<Context> contextProvider, Provider<MirovelClientConfigModel> configModelProvider,
      Provider<RetrofitClientProvider> retrofitClientProvider,
      Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {  
    return new ModelModule_ProvideOpenIdConnectModelFactory(module, contextProvider, configModelProvider, retrofitClientProvider, oAuthCredentialsServiceProvider);
  }
}
