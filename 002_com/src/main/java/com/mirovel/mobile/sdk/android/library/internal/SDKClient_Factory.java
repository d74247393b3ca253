/*
 * Dagger factory for SDKClient: it holds one Provider per constructor dependency and, on each
 * get(), pulls a value from every provider and passes them to the SDKClient constructor. Nothing
 * is cached here, so each get() builds a new SDKClient, and any reuse of instances comes from
 * outside this class. The static create method is a shortcut to the constructor that hides the
 * concrete class behind the Factory interface.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.internal.controller.AuthorizationController;
import com.mirovel.mobile.sdk.android.library.internal.controller.PushAuthorizationController;
import com.mirovel.mobile.sdk.android.library.internal.model.ClientConfigModel;
import com.mirovel.mobile.sdk.android.library.internal.model.EnrollmentModel;
import com.mirovel.mobile.sdk.android.library.internal.model.OpenIdConnectModel;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SDKClient_Factory implements Factory<SDKClient> {
  private final Provider<Context> contextProvider;
  private final Provider<MirovelClientConfigModel> configModelProvider;
  private final Provider<AuthorizationController> authorizationControllerProvider;
  private final Provider<PushAuthorizationController> pushAuthorizationControllerProvider;
  private final Provider<EnrollmentModel> enrollmentModelProvider;
  /**
   * Despite its name, this holds a Provider of RetrofitClientProvider, so get() on it yields the
   * RetrofitClientProvider itself, not an HTTP client.
   */
  private final Provider<RetrofitClientProvider> retrofitClientProvider;
  private final Provider<ClientConfigModel> clientConfigModelProvider;
  private final Provider<OpenIdConnectModel> openIdConnectModelProvider;

  /**
   * The asserts run only when assertions are enabled, which is normally not the case on Android;
   * without them a null provider is stored and first fails with NullPointerException when get() is
   * called.
   */
  public SDKClient_Factory(Provider<Context> contextProvider, Provider<MirovelClientConfigModel> configModelProvider, Provider<AuthorizationController> authorizationControllerProvider, Provider<PushAuthorizationController> pushAuthorizationControllerProvider, Provider<EnrollmentModel> enrollmentModelProvider, Provider<RetrofitClientProvider> retrofitClientProvider, Provider<ClientConfigModel> clientConfigModelProvider, Provider<OpenIdConnectModel> openIdConnectModelProvider) {  
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert configModelProvider != null;
    this.configModelProvider = configModelProvider;
    assert authorizationControllerProvider != null;
    this.authorizationControllerProvider = authorizationControllerProvider;
    assert pushAuthorizationControllerProvider != null;
    this.pushAuthorizationControllerProvider = pushAuthorizationControllerProvider;
    assert enrollmentModelProvider != null;
    this.enrollmentModelProvider = enrollmentModelProvider;
    assert retrofitClientProvider != null;
    this.retrofitClientProvider = retrofitClientProvider;
    assert clientConfigModelProvider != null;
    this.clientConfigModelProvider = clientConfigModelProvider;
    assert openIdConnectModelProvider != null;
    this.openIdConnectModelProvider = openIdConnectModelProvider;
  }

  @Override 
  public SDKClient get() {  
    // Java evaluates arguments left to right, so each provider is queried once per call in this
    // order; all eight types differ, so passing them in the wrong order would not compile.
    return new SDKClient(contextProvider.get(), configModelProvider.get(), authorizationControllerProvider.get(), pushAuthorizationControllerProvider.get(), enrollmentModelProvider.get(), retrofitClientProvider.get(), clientConfigModelProvider.get(), openIdConnectModelProvider.get());
  }

  /**
   * Returns the Factory interface type, so callers depend only on get() and not on this class.
   */
  public static Factory<SDKClient> create(Provider<Context> contextProvider, Provider<MirovelClientConfigModel> configModelProvider, Provider<AuthorizationController> authorizationControllerProvider, Provider<PushAuthorizationController> pushAuthorizationControllerProvider, Provider<EnrollmentModel> enrollmentModelProvider, Provider<RetrofitClientProvider> retrofitClientProvider, Provider<ClientConfigModel> clientConfigModelProvider, Provider<OpenIdConnectModel> openIdConnectModelProvider) {  
    return new SDKClient_Factory(contextProvider, configModelProvider, authorizationControllerProvider, pushAuthorizationControllerProvider, enrollmentModelProvider, retrofitClientProvider, clientConfigModelProvider, openIdConnectModelProvider);
  }
};
