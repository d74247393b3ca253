/*
 * Creates a PushMessageCryptor by fetching the EnrollmentModel and the OAuthCredentialsService
 * from their providers and calling SecurityModule.providePushMessageCryptor. A null result raises
 * a NullPointerException. The factory itself caches nothing, so repeated get() calls reach the
 * module each time.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import com.mirovel.mobile.sdk.android.library.internal.model.EnrollmentModel;
import com.mirovel.mobile.sdk.android.library.internal.security.PushMessageCryptor;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SecurityModule_ProvidePushMessageCryptorFactory implements Factory<PushMessageCryptor> {
  private final SecurityModule module;

  private final Provider<EnrollmentModel> enrollmentModelProvider;

  private final Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider;

  public SecurityModule_ProvidePushMessageCryptorFactory(SecurityModule module,
      Provider<EnrollmentModel> enrollmentModelProvider,
      Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {  
    // These assertion checks work only when assertions are enabled. Without them, null providers
    // are stored unchecked.
    assert module != null;
    this.module = module;
    assert enrollmentModelProvider != null;
    this.enrollmentModelProvider = enrollmentModelProvider;
    assert oAuthCredentialsServiceProvider != null;
    this.oAuthCredentialsServiceProvider = oAuthCredentialsServiceProvider;
  }

  @Override
  public PushMessageCryptor get() {  
    // The enrollment model is fetched first, then the credentials service, matching the module
    // method's parameters.
    PushMessageCryptor provided = module.providePushMessageCryptor(enrollmentModelProvider.get(), oAuthCredentialsServiceProvider.get());
    // A null result signals a broken binding, so it is reported here rather than being injected.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * This static creator simply forwards to the constructor.
   */
  public static Factory<PushMessageCryptor> create(SecurityModule module,
      Provider<EnrollmentModel> enrollmentModelProvider,
      Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {  
    return new SecurityModule_ProvidePushMessageCryptorFactory(module, enrollmentModelProvider, oAuthCredentialsServiceProvider);
  }
}
