/*
 * Dagger members injector that fills DebugModeInterceptor's interceptorHelper field from a
 * provider; create is its static factory.
 */
package com.mirovel.mobile.sdk.android.library.internal.interceptor;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DebugModeInterceptor_MembersInjector implements MembersInjector<DebugModeInterceptor> {
  private final Provider<InterceptorHelper> interceptorHelperProvider;

  public DebugModeInterceptor_MembersInjector(Provider<InterceptorHelper> interceptorHelperProvider) {  
    // The assert runs only when the JVM has assertions enabled, so a null provider can otherwise
    // be stored and fail later on get().
    assert interceptorHelperProvider != null;
    this.interceptorHelperProvider = interceptorHelperProvider;
  }

  @Override
  public void injectMembers(DebugModeInterceptor instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get() is called on every injection, so whether instances share one helper depends on the
    // provider's scope.
    instance.interceptorHelper = interceptorHelperProvider.get();
  }

  public static MembersInjector<DebugModeInterceptor> create(Provider<InterceptorHelper> interceptorHelperProvider) {  
      return new DebugModeInterceptor_MembersInjector(interceptorHelperProvider);
  }
}
