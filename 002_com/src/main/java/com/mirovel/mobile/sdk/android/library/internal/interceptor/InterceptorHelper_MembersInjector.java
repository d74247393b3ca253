/*
 * Dagger members injector that sets InterceptorHelper's oAuthCredentialsService field from a
 * CredentialsManager provider, which getRequest then uses to look up client credentials.
 */
package com.mirovel.mobile.sdk.android.library.internal.interceptor;

import com.mirovel.mobile.sdk.android.library.internal.CredentialsManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class InterceptorHelper_MembersInjector implements MembersInjector<InterceptorHelper> {
  private final Provider<CredentialsManager> oAuthCredentialsServiceProvider;

  public InterceptorHelper_MembersInjector(Provider<CredentialsManager> oAuthCredentialsServiceProvider) {  
    // Checked only when the JVM runs with assertions enabled.
    assert oAuthCredentialsServiceProvider != null;
    this.oAuthCredentialsServiceProvider = oAuthCredentialsServiceProvider;
  }

  @Override
  public void injectMembers(InterceptorHelper instance) {
    // A null target is rejected before the provider is consulted.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // A fresh get() per injection.
    instance.oAuthCredentialsService = oAuthCredentialsServiceProvider.get();
  }

  /**
   * Static factory, equivalent to calling the constructor directly.
   */
  public static MembersInjector<InterceptorHelper> create(Provider<CredentialsManager> oAuthCredentialsServiceProvider) {  
      return new InterceptorHelper_MembersInjector(oAuthCredentialsServiceProvider);
  }
}
