/*
 * Dagger factory that builds a PushAuthorizationController from five providers, calling each
 * provider's get once per build. The attempts-storage provider is called twice per build, once for
 * the pin-attempts argument and once for the fingerprint-attempts argument, so the two counters
 * are whatever that provider returns on successive calls.
 */
package com.mirovel.mobile.sdk.android.library.internal.controller;

import com.mirovel.mobile.sdk.android.library.internal.security.PushMessageCryptor;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.AuthorizationAttemptsStorage;
import com.mirovel.mobile.sdk.android.library.internal.service.PushAuthorizationService;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PushAuthorizationController_Factory implements Factory<PushAuthorizationController> {
  private final Provider<MirovelClientConfigModel> configModelProvider;
  private final Provider<PushAuthorizationService> pushAuthorizationServiceProvider;
  private final Provider<AuthorizationController> authorizationControllerProvider;
  /**
   * One provider serves both attempt-storage constructor parameters.
   */
  private final Provider<AuthorizationAttemptsStorage> authorizationAttemptsStorageProvider;
  private final Provider<PushMessageCryptor> pushMessageCryptorProvider;

  public PushAuthorizationController_Factory(Provider<MirovelClientConfigModel> configModelProvider,
      Provider<PushAuthorizationService> pushAuthorizationServiceProvider,
      Provider<AuthorizationController> authorizationControllerProvider,
      Provider<AuthorizationAttemptsStorage> authorizationAttemptsStorageProvider,
      Provider<PushMessageCryptor> pushMessageCryptorProvider) {
    // These null checks only run when Java assertions are enabled; otherwise a null provider fails
    // later, inside get.
    assert configModelProvider != null;
    this.configModelProvider = configModelProvider;
    assert pushAuthorizationServiceProvider != null;
    this.pushAuthorizationServiceProvider = pushAuthorizationServiceProvider;
    assert authorizationControllerProvider != null;
    this.authorizationControllerProvider = authorizationControllerProvider;
    assert authorizationAttemptsStorageProvider != null;
    this.authorizationAttemptsStorageProvider = authorizationAttemptsStorageProvider;
    assert pushMessageCryptorProvider != null;
    this.pushMessageCryptorProvider = pushMessageCryptorProvider;
  }

  /**
   * Argument order must match the controller constructor: config, service, authorization
   * controller, pin attempts, fingerprint attempts, cryptor.
   */
  @Override
  public PushAuthorizationController get() {
    return new PushAuthorizationController(configModelProvider.get(), pushAuthorizationServiceProvider.get(), authorizationControllerProvider.get(), authorizationAttemptsStorageProvider.get(), authorizationAttemptsStorageProvider.get(), pushMessageCryptorProvider.get());
  }

  /**
   * Static entry point for generated component code; it only wraps the constructor and does not
   * cache the factory.
   */
  public static Factory<PushAuthorizationController> create(Provider<MirovelClientConfigModel> configModelProvider,
      Provider<PushAuthorizationService> pushAuthorizationServiceProvider,
      Provider<AuthorizationController> authorizationControllerProvider,
      Provider<AuthorizationAttemptsStorage> authorizationAttemptsStorageProvider,
      Provider<PushMessageCryptor> pushMessageCryptorProvider) {
    return new PushAuthorizationController_Factory(configModelProvider, pushAuthorizationServiceProvider, authorizationControllerProvider, authorizationAttemptsStorageProvider, pushMessageCryptorProvider);
  }
}
