/*
 * Dagger factory that builds an EnrollmentModel from six injected providers, one for each
 * constructor argument and in the same order. get() pulls a value from every provider and calls
 * the constructor, so the factory itself caches nothing and returns a new model each time. Any
 * singleton behaviour must come from whatever wraps this factory.
 */
package com.mirovel.mobile.sdk.android.library.internal.model;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.internal.controller.AuthorizationController;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EnrollmentModel_Factory implements Factory<EnrollmentModel> {
  private final Provider<Context> contextProvider;
  private final Provider<OAuthModel> oAuthModelProvider;
  private final Provider<MirovelClientConfigModel> configModelProvider;
  private final Provider<AuthorizationController> authorizationControllerProvider;
  private final Provider<RetrofitClientProvider> retrofitClientProvider;
  private final Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider;

  public EnrollmentModel_Factory(
      Provider<Context> contextProvider,
      Provider<OAuthModel> oAuthModelProvider,
      Provider<MirovelClientConfigModel> configModelProvider,
      Provider<AuthorizationController> authorizationControllerProvider,
      Provider<RetrofitClientProvider> retrofitClientProvider,
      Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {  
    // These asserts run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails later in get().
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert oAuthModelProvider != null;
    this.oAuthModelProvider = oAuthModelProvider;
    assert configModelProvider != null;
    this.configModelProvider = configModelProvider;
    assert authorizationControllerProvider != null;
    this.authorizationControllerProvider = authorizationControllerProvider;
    assert retrofitClientProvider != null;
    this.retrofitClientProvider = retrofitClientProvider;
    assert oAuthCredentialsServiceProvider != null;
    this.oAuthCredentialsServiceProvider = oAuthCredentialsServiceProvider;
  }

  /**
   * Each call asks every provider again, so the model gets whatever instances those providers
   * return at that moment.
   */
  @Override
  public EnrollmentModel get() {  
    return new EnrollmentModel(
        contextProvider.get(),
        oAuthModelProvider.get(),
        configModelProvider.get(),
        authorizationControllerProvider.get(),
        retrofitClientProvider.get(),
        oAuthCredentialsServiceProvider.get());
  }

  /**
   * Static equivalent of the constructor, giving callers a Factory-typed reference.
   */
  public static Factory<EnrollmentModel> create(
      Provider<Context> contextProvider,
      Provider<OAuthModel> oAuthModelProvider,
      Provider<MirovelClientConfigModel> configModelProvider,
      Provider<AuthorizationController> authorizationControllerProvider,
      Provider<RetrofitClientProvider> retrofitClientProvider,
      Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {  
    return new EnrollmentModel_Factory(
        contextProvider,
        oAuthModelProvider,
        configModelProvider,
        authorizationControllerProvider,
        retrofitClientProvider,
        oAuthCredentialsServiceProvider);
  }
}
