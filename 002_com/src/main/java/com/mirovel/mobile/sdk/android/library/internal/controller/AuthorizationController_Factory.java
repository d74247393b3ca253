/*
 * Builds AuthorizationController instances for a Dagger dependency graph from nine providers held
 * by one factory object. The constructor or the static create stores the providers, and each call
 * to get asks every provider for a value and passes the results to the controller constructor in a
 * fixed order. The attempts-storage provider is queried twice, filling two constructor arguments.
 */
package com.mirovel.mobile.sdk.android.library.internal.controller;

import com.mirovel.mobile.sdk.android.library.internal.model.ClientConfigModel;
import com.mirovel.mobile.sdk.android.library.internal.model.DCRModel;
import com.mirovel.mobile.sdk.android.library.internal.model.OAuthModel;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.AuthorizationAttemptsStorage;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.FingerprintRefreshTokenProvider;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.PinRefreshTokenProvider;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthService;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Implements Dagger's Factory; get builds a new controller on every call, since it always invokes
 * the constructor.
 */
public final class AuthorizationController_Factory implements Factory<AuthorizationController> {
  private final Provider<OAuthModel> oAuthModelProvider;
  private final Provider<MirovelClientConfigModel> configModelProvider;
  private final Provider<ClientConfigModel> clientConfigModelProvider;
  private final Provider<DCRModel> dcrModelProvider;
  private final Provider<OAuthService> oAuthServiceProvider;
  private final Provider<PinRefreshTokenProvider> pinRefreshTokenProvider;
  private final Provider<FingerprintRefreshTokenProvider> fingerprintRefreshTokenProvider;
  private final Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider;
  /**
   * One provider serves both attempts-storage parameters of the controller, as its name says; get
   * reads it twice.
   */
  private final Provider<AuthorizationAttemptsStorage> fingerprintAttemptsStorageAndPinAttemptsStorageProvider;

  /**
   * Takes providers rather than values so that nothing is resolved until get runs.
   */
  public AuthorizationController_Factory(
      Provider<OAuthModel> oAuthModelProvider,
      Provider<MirovelClientConfigModel> configModelProvider,
      Provider<ClientConfigModel> clientConfigModelProvider,
      Provider<DCRModel> dcrModelProvider,
      Provider<OAuthService> oAuthServiceProvider,
      Provider<PinRefreshTokenProvider> pinRefreshTokenProvider,
      Provider<FingerprintRefreshTokenProvider> fingerprintRefreshTokenProvider,
      Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider,
      Provider<AuthorizationAttemptsStorage> fingerprintAttemptsStorageAndPinAttemptsStorageProvider) {
    // These null checks run only when Java assertions are enabled; otherwise a null provider is
    // stored and fails later inside get.
    assert oAuthModelProvider != null;
    this.oAuthModelProvider = oAuthModelProvider;
    assert configModelProvider != null;
    this.configModelProvider = configModelProvider;
    assert clientConfigModelProvider != null;
    this.clientConfigModelProvider = clientConfigModelProvider;
    assert dcrModelProvider != null;
    this.dcrModelProvider = dcrModelProvider;
    assert oAuthServiceProvider != null;
    this.oAuthServiceProvider = oAuthServiceProvider;
    assert pinRefreshTokenProvider != null;
    this.pinRefreshTokenProvider = pinRefreshTokenProvider;
    assert fingerprintRefreshTokenProvider != null;
    this.fingerprintRefreshTokenProvider = fingerprintRefreshTokenProvider;
    assert oAuthCredentialsServiceProvider != null;
    this.oAuthCredentialsServiceProvider = oAuthCredentialsServiceProvider;
    assert fingerprintAttemptsStorageAndPinAttemptsStorageProvider != null;
    this.fingerprintAttemptsStorageAndPinAttemptsStorageProvider = fingerprintAttemptsStorageAndPinAttemptsStorageProvider;
  }

  /**
   * Each provider is asked anew on every call, so a provider that creates objects hands each
   * controller fresh ones.
   */
  @Override
  public AuthorizationController get() {
    // Argument order must match the AuthorizationController constructor exactly: the last two
    // arguments both come from the attempts-storage provider, and they are the same object only if
    // that provider returns one instance.
    return new AuthorizationController(
        oAuthModelProvider.get(), configModelProvider.get(), clientConfigModelProvider.get(), dcrModelProvider.get(), oAuthServiceProvider.get(), pinRefreshTokenProvider.get(), fingerprintRefreshTokenProvider.get(), oAuthCredentialsServiceProvider.get(), fingerprintAttemptsStorageAndPinAttemptsStorageProvider.get(), fingerprintAttemptsStorageAndPinAttemptsStorageProvider.get());
  }

  /**
   * Static entry point that only forwards the nine providers to the constructor, returning the
   * result as the Factory interface type.
   */
  public static Factory<AuthorizationController> create(
      Provider<OAuthModel> oAuthModelProvider,
      Provider<MirovelClientConfigModel> configModelProvider,
      Provider<ClientConfigModel> clientConfigModelProvider,
      Provider<DCRModel> dcrModelProvider,
      Provider<OAuthService> oAuthServiceProvider,
      Provider<PinRefreshTokenProvider> pinRefreshTokenProvider,
      Provider<FingerprintRefreshTokenProvider> fingerprintRefreshTokenProvider,
      Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider,
      Provider<AuthorizationAttemptsStorage> fingerprintAttemptsStorageAndPinAttemptsStorageProvider) {
    return new AuthorizationController_Factory(
        oAuthModelProvider, configModelProvider, clientConfigModelProvider, dcrModelProvider, oAuthServiceProvider, pinRefreshTokenProvider, fingerprintRefreshTokenProvider, oAuthCredentialsServiceProvider, fingerprintAttemptsStorageAndPinAttemptsStorageProvider);
  }
}
