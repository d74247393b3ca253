/*
 * Dagger members injector that sets RootDetectedInterceptor's interceptorHelper field from a
 * provider; create is its static factory.
 */
package com.mirovel.mobile.sdk.android.library.internal.interceptor;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RootDetectedInterceptor_MembersInjector implements MembersInjector<RootDetectedInterceptor> {
  private final Provider<InterceptorHelper> interceptorHelperProvider;

  public RootDetectedInterceptor_MembersInjector(Provider<InterceptorHelper> interceptorHelperProvider) {  
    // Enforced only when assertions are enabled, so a null provider may otherwise surface later on
    // get().
    assert interceptorHelperProvider != null;
    this.interceptorHelperProvider = interceptorHelperProvider;
  }

  @Override
  public void injectMembers(RootDetectedInterceptor instance) {
    if (instance == null) {
      // A null target is rejected before the provider is asked for anything.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each injection takes a new get() result.
    instance.interceptorHelper = interceptorHelperProvider.get();
  }

  public static MembersInjector<RootDetectedInterceptor> create(Provider<InterceptorHelper> interceptorHelperProvider) {  
      return new RootDetectedInterceptor_MembersInjector(interceptorHelperProvider);
  }
}
