/*
 * Dagger wiring for RetrofitClientProvider. It keeps the six dependency providers and resolves all
 * of them in constructor order each time an instance is requested. The static create() method is
 * the entry point generated components use, and it is equivalent to calling the constructor.
 */
package com.mirovel.mobile.sdk.android.library.internal.utils.infinum;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.internal.ClientTokenInterceptor;
import com.mirovel.mobile.sdk.android.library.internal.RequestInterceptor;
import com.mirovel.mobile.sdk.android.library.internal.UserTokenInterceptor;
import com.mirovel.mobile.sdk.android.library.internal.interceptor.DebugModeInterceptor;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory that builds a new RetrofitClientProvider from the six providers each time get()
 * is called; the singleton scope is applied by the caller.
 */
public final class RetrofitClientProvider_Factory implements Factory<RetrofitClientProvider> {
  /**
   * Providers are kept rather than values, so each get() asks every provider again and receives
   * whatever instance that provider's own scope yields.
   */
  private final Provider<Context> contextProvider;
  private final Provider<MirovelClientConfigModel> configModelProvider;
  private final Provider<DebugModeInterceptor> debugModeInterceptorProvider;
  private final Provider<RequestInterceptor> rootDetectedInterceptorProvider;
  private final Provider<UserTokenInterceptor> userTokenInterceptorProvider;
  private final Provider<ClientTokenInterceptor> clientTokenInterceptorProvider;
  
  public RetrofitClientProvider_Factory(Provider<Context> contextProvider, Provider<MirovelClientConfigModel> configModelProvider, Provider<DebugModeInterceptor> debugModeInterceptorProvider, Provider<RequestInterceptor> rootDetectedInterceptorProvider, Provider<UserTokenInterceptor> userTokenInterceptorProvider, Provider<ClientTokenInterceptor> clientTokenInterceptorProvider) {  
    // These checks run only when assertions are enabled; otherwise a null provider surfaces as a
    // NullPointerException inside get().
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert configModelProvider != null;
    this.configModelProvider = configModelProvider;
    assert debugModeInterceptorProvider != null;
    this.debugModeInterceptorProvider = debugModeInterceptorProvider;
    assert rootDetectedInterceptorProvider != null;
    this.rootDetectedInterceptorProvider = rootDetectedInterceptorProvider;
    assert userTokenInterceptorProvider != null;
    this.userTokenInterceptorProvider = userTokenInterceptorProvider;
    assert clientTokenInterceptorProvider != null;
    this.clientTokenInterceptorProvider = clientTokenInterceptorProvider;
  }

  @Override
  public RetrofitClientProvider get() {  
    // A DebugModeInterceptor is passed where the constructor expects an Interceptor. Any
    // SecurityException from pinning propagates out of this call.
    return new RetrofitClientProvider(contextProvider.get(), configModelProvider.get(), debugModeInterceptorProvider.get(), rootDetectedInterceptorProvider.get(), userTokenInterceptorProvider.get(), clientTokenInterceptorProvider.get());
  }

  /**
   * Returns the Factory interface type, so callers depend only on get().
   */
  public static Factory<RetrofitClientProvider> create(Provider<Context> contextProvider, Provider<MirovelClientConfigModel> configModelProvider, Provider<DebugModeInterceptor> debugModeInterceptorProvider, Provider<RequestInterceptor> rootDetectedInterceptorProvider, Provider<UserTokenInterceptor> userTokenInterceptorProvider, Provider<ClientTokenInterceptor> clientTokenInterceptorProvider) {  
    return new RetrofitClientProvider_Factory(contextProvider, configModelProvider, debugModeInterceptorProvider, rootDetectedInterceptorProvider, userTokenInterceptorProvider, clientTokenInterceptorProvider);
  }
}
