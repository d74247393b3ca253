/*
 * Runs the SDK's OAuth authorization lifecycle: it registers or validates the client, sends the
 * user to the identity provider for an authorization code, exchanges that code for tokens, and
 * keeps the refresh token on the device behind a PIN or a fingerprint. Control passes through
 * chains of asynchronous callbacks. authorize picks registration or validation, and validation
 * then leads either to a refresh-token login (PIN or fingerprint) or to an identity-provider login
 * whose redirect returns through handleAuthorizationCallback. The handlers, the scopes, the state
 * value and the force-PIN flag are shared fields set by the public entry points and read later by
 * callbacks, so authorize must run before a redirect can be handled. Failed PIN and fingerprint
 * attempts are counted separately. Reaching a limit either wipes every token or drops fingerprint
 * login in favour of PIN.
 */
package com.mirovel.mobile.sdk.android.library.internal.controller;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthenticatorFallbackHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelDisconnectHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelFingerprintEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelLogoutHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.AbstractAuthorizationTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.AbstractFingerprintEnrollmentTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.ClientConfigHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.DynamicClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.InitAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.PinDialogValidator;
import com.mirovel.mobile.sdk.android.library.internal.handlers.ReadTokenHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.RequestHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.RetrieveTokenHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.StoreTokenHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.ValidateClientHandler;
import com.mirovel.mobile.sdk.android.library.internal.model.ClientConfigModel;
import com.mirovel.mobile.sdk.android.library.internal.model.DCRModel;
import com.mirovel.mobile.sdk.android.library.internal.model.OAuthModel;
import com.mirovel.mobile.sdk.android.library.internal.model.MirovelClientModelProvider;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.AuthorizationGrant;
import com.mirovel.mobile.sdk.android.library.internal.security.RandomStringGenerator;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.exception.WrongFingerprintException;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.AuthorizationAttemptsStorage;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.FingerprintRefreshTokenProvider;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.PinRefreshTokenProvider;
import com.mirovel.mobile.sdk.android.library.internal.CipherUtils;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthService;
import com.mirovel.mobile.sdk.android.library.internal.utils.AuthorizationRequestUriBuilder;
import com.mirovel.mobile.sdk.android.library.internal.utils.ScopeUtil;
import com.mirovel.mobile.sdk.android.library.internal.utils.dialogs.DialogProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCurrentPinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelFingerprintDialog;

import java.util.Arrays;

import javax.inject.Inject;

/**
 * Holds per-flow state in mutable fields that its asynchronous callbacks read later, so a new call
 * to authorize or changePin replaces the handler used by any callback still pending.
 */
public class AuthorizationController {

  private final PinRefreshTokenProvider pinRefreshTokenProvider;
  private final FingerprintRefreshTokenProvider fingerprintRefreshTokenProvider;
  private final DCRModel dcrModel;
  private final OAuthService oAuthService;
  private final OAuthModel oAuthModel;
  private final MirovelClientConfigModel configModel;
  private final ClientConfigModel clientConfigModel;
  private final OAuthCredentialsService oAuthCredentialsService;
  private final MirovelAuthenticatorFallbackHandler fingerprintFallbackHandler;

  /**
   * Two separate counters: PIN failures can end in a full wipe of tokens, while fingerprint
   * failures only fall back to PIN.
   */
  private final AuthorizationAttemptsStorage pinAttemptsStorage;
  private final AuthorizationAttemptsStorage fingerprintAttemptsStorage;

  /**
   * Set by authorize and changePin, and read from callbacks such as requestAccessToken,
   * updateRefreshToken and the fallback handler; null until one of those public methods has run.
   */
  private MirovelAuthorizationHandler authorizationHandler;
  private InitAuthorizationHandler initAuthorizationHandler;

  /**
   * Random 24-character value created for each authorization-code request and compared exactly
   * with the redirect's "state" parameter. While it is null, every redirect fails validation.
   */
  private String stateParamValue;
  /**
   * Set to true only by the fallback handler, so that shouldAuthorizeWithFingerprint picks PIN. It
   * is reset to false after a PIN refresh succeeds, when the PIN-protected token cannot be read
   * during authorization, or when the PIN failure limit is reached; a wrong PIN under the limit
   * keeps it set during retries.
   */
  private boolean forcePinAuthorization;
  /**
   * Kept so handleInvalidCredentials can restart registration with the same scopes the caller
   * asked for.
   */
  private String[] scopes;

  /**
   * The fallback handler is built here as an inner class, so it shares this controller's handlers
   * and flags; getFingerprintFallbackHandler always returns this single instance.
   */
  @Inject
  public AuthorizationController(final OAuthModel oAuthModel, final MirovelClientConfigModel configModel, final ClientConfigModel clientConfigModel, final DCRModel dcrModel,
                                 final OAuthService oAuthService, final PinRefreshTokenProvider pinRefreshTokenProvider,
                                 final FingerprintRefreshTokenProvider fingerprintRefreshTokenProvider, final OAuthCredentialsService oAuthCredentialsService,
                                 final AuthorizationAttemptsStorage pinAttemptsStorage, final AuthorizationAttemptsStorage fingerprintAttemptsStorage) {
    this.oAuthService = oAuthService;
    this.pinRefreshTokenProvider = pinRefreshTokenProvider;
    this.fingerprintRefreshTokenProvider = fingerprintRefreshTokenProvider;
    this.oAuthModel = oAuthModel;
    this.configModel = configModel;
    this.pinAttemptsStorage = pinAttemptsStorage;
    this.fingerprintAttemptsStorage = fingerprintAttemptsStorage;
    this.clientConfigModel = clientConfigModel;
    this.dcrModel = dcrModel;
    this.oAuthCredentialsService = oAuthCredentialsService;
    this.fingerprintFallbackHandler = new AuthenticatorFallbackHandler();
    this.forcePinAuthorization = false;
  }

  /**
   * Returns false below API 23 without asking the provider. Otherwise both device support and a
   * client config that allows the "finger_print" function are required.
   */
  public boolean isFingerprintAuthenticationAvailable(final Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return false;
    }
    return fingerprintRefreshTokenProvider.isFingerprintSupportedOnDevice(context) &&
        clientConfigModel.isFunctionAllowed("finger_print");
  }

  /**
   * Only reflects an access token in the in-memory model; logout clears it while keeping refresh
   * tokens.
   */
  public boolean isAuthorized() {
    return oAuthModel.hasAccessToken();
  }

  /**
   * A refresh token held only by the fingerprint provider does not count, because hasRefreshToken
   * checks only the model and the PIN key store.
   */
  public boolean isRegistered() {
    return hasRefreshToken();
  }

  public boolean isFingerprintAuthorizationEnabled() {
    return hasFingerprintRefreshToken();
  }

  /**
   * True for a null URI, for any URI other than the redirect built by getRedirectUri, or when no
   * authorization handler has been set yet, so the caller can skip handleAuthorizationCallback.
   */
  public boolean isNoAuthorizationCallback(final Uri uri) {
    return isNoMirovelUri(uri) || authorizationHandler == null;
  }

  /**
   * Fields are assigned before branching because the registration and validation callbacks, and
   * the later redirect handling, read them. After a successful registration this method is called
   * again and then reaches validateClient.
   */
  public void authorize(final String[] scopes, final MirovelAuthorizationHandler authorizationHandler,
                        final InitAuthorizationHandler initAuthorizationHandler) {
    this.authorizationHandler = authorizationHandler;
    this.initAuthorizationHandler = initAuthorizationHandler;
    this.scopes = scopes;

    if (oAuthCredentialsService.isNotRegistered()) {
      registerClient(scopes, authorizationHandler, initAuthorizationHandler);
    } else {
      validateClient(scopes, authorizationHandler, initAuthorizationHandler);
    }
  }

  /**
   * Drops only the access tokens and the payload session key; refresh tokens stay stored, so the
   * user can sign back in with PIN or fingerprint.
   */
  public void logout(final MirovelLogoutHandler mirovelLogoutHandler) {
    //access token must be acquired before modifying the cache (revoke requires it)
    final String accessToken = oAuthModel.getAccessToken();

    //removing AccessToken from model cache regardless of revoke request result
    oAuthModel.setAccessTokenObject(null);
    oAuthModel.setClientAccessTokenObject(null);

    //reset the payload encryption session key
    MirovelClientModelProvider.getPayloadEncryptionModel().clearSessionKey();

    //revoking the access token
    if (accessToken == null || accessToken.isEmpty()) {
      // With no access token there is nothing to revoke, so success is reported without a network
      // call.
      mirovelLogoutHandler.logoutSuccess();
    } else {
      requestRevokeAccessToken(accessToken, mirovelLogoutHandler);
    }
  }

  /**
   * Local tokens and counters are wiped before the revoke request, so the device is cleared even
   * when the server call fails; the handler only reports the revoke outcome.
   */
  public void disconnect(final MirovelDisconnectHandler mirovelDisconnectHandler) {
    clearRefreshTokensAndResetAttempts();
    requestRevokeClientTokens(mirovelDisconnectHandler);
  }

  /**
   * The handler is also stored in the field because updateRefreshToken, reached later in the
   * change flow, reports through the field.
   */
  public void changePin(final MirovelAuthorizationHandler authorizationHandler) {
    this.authorizationHandler = authorizationHandler;

    if (hasRefreshToken()) {
      verifyAndChangePin(authorizationHandler);
    } else {
      authorizationHandler.authorizationErrorNotAuthorized();
    }
  }

  /**
   * Enrollment needs an existing PIN-protected refresh token, since the user proves identity with
   * the current PIN before the fingerprint token is issued.
   */
  public void enrollForFingerprintAuthorization(final MirovelFingerprintEnrollmentHandler enrollmentHandler) {
    if (hasRefreshToken()) {
      verifyRefreshTokenForFingerprintEnrollment(enrollmentHandler);
    } else {
      enrollmentHandler.enrollmentFailure();
    }
  }

  /**
   * Does nothing without a fingerprint token in the key store. Otherwise it stops the sensor,
   * resets fingerprint failures, deletes the local token and then asks the server to revoke it,
   * ignoring the result.
   */
  public void revokeFingerprintAuthorization() {
    if (hasFingerprintRefreshToken()) {
      stopListeningForFingerprint();
      fingerprintAttemptsStorage.resetAttempts();
      fingerprintRefreshTokenProvider.removeRefreshTokenFromKeyStore();
      requestRevokeFingerprintRefreshToken();
    }
  }

  /**
   * Decrypts the PIN-protected refresh token and copies it into oAuthModel, where the following
   * token-refresh and storage steps in this class read it.
   */
  public void loadPinRefreshTokenForRemoteVerification(final char[] password, final ReadTokenHandler readTokenHandler) {
    getRefreshToken(password, new RetrieveTokenHandler() {
      @Override
      public void readSuccess(final String refreshToken) {
        oAuthModel.setRefreshToken(refreshToken);
        readTokenHandler.readSuccess();
      }

      @Override
      public void readException(final Exception exception) {
        readTokenHandler.readException(exception);
      }
    });
  }

  /**
   * Fingerprint counterpart of the PIN loader: the decrypted token likewise ends up in oAuthModel
   * before readSuccess is passed on.
   */
  public void loadFingerprintRefreshTokenForRemoteVerification(final ReadTokenHandler readTokenHandler) {
    getFingerprintRefreshToken(new RetrieveTokenHandler() {
      @Override
      public void readSuccess(final String refreshToken) {
        oAuthModel.setRefreshToken(refreshToken);
        readTokenHandler.readSuccess();
      }

      @Override
      public void readException(final Exception exception) {
        readTokenHandler.readException(exception);
      }
    });
  }

  public void getRefreshToken(final char[] password, final RetrieveTokenHandler retrieveTokenHandler) {
    pinRefreshTokenProvider.getRefreshToken(password, retrieveTokenHandler);
  }

  public void getFingerprintRefreshToken(final RetrieveTokenHandler retrieveTokenHandler) {
    fingerprintRefreshTokenProvider.getRefreshToken(retrieveTokenHandler);
  }

  /**
   * getAuthorizationCode has already notified the handler on each failure path, so a null or empty
   * code simply ends here. The grant reuses the redirect URI that was sent with the authorization
   * request.
   */
  public void handleAuthorizationCallback(final Uri uri) {
    final String authorizationCode = getAuthorizationCode(uri);

    if (authorizationCode == null || authorizationCode.equals("")) {
      return;
    }

    final AuthorizationGrant authorizationGrant = new AuthorizationGrant("authorization_code",
        getRedirectUri(),
        authorizationCode);

    requestAccessToken(authorizationGrant);
  }

  public void stopListeningForFingerprint() {
    fingerprintRefreshTokenProvider.stopListeningForFingerprint();
  }

  /**
   * Clears the access token, the in-memory and both key-store refresh tokens, and both failure
   * counters. Used on disconnect, on client rejection and on too many PIN failures.
   */
  public void clearRefreshTokensAndResetAttempts() {
    oAuthModel.setAccessTokenObject(null);
    oAuthModel.clearRefreshToken();

    pinRefreshTokenProvider.removeRefreshTokenFromKeyStore();
    fingerprintRefreshTokenProvider.removeRefreshTokenFromKeyStore();

    pinAttemptsStorage.resetAttempts();
    fingerprintAttemptsStorage.resetAttempts();
  }

  /**
   * True for a refresh token just received and still only in memory, or for one already stored
   * under a PIN. storeAccessToken uses this to decide whether to ask the user to create a PIN.
   */
  private boolean hasRefreshToken() {
    return oAuthModel.hasRefreshToken() || pinRefreshTokenProvider.hasRefreshTokenInKeyStore();
  }

  private boolean hasFingerprintRefreshToken() {
    return fingerprintRefreshTokenProvider.hasRefreshTokenInKeyStore();
  }

  /**
   * After validation, a stored refresh token leads to local PIN or fingerprint login; without one
   * the user goes through the identity provider.
   */
  private void validateClient(final String[] scopes, final MirovelAuthorizationHandler authorizationHandler,
                              final InitAuthorizationHandler initAuthorizationHandler) {
    dcrModel.validateClient(new ValidateClientHandler() {
      @Override
      public void validationSuccess() {
        if (hasRefreshToken()) {
          authorizeWithRefreshToken(authorizationHandler);
        } else {
          authorizeWithIdp(scopes, authorizationHandler, initAuthorizationHandler);
        }
      }

      @Override
      public void validationErrorInvalidClient() {
        // The stored tokens belong to a client the server rejected, so they are wiped before
        // registering again; registration success restarts authorize.
        clearRefreshTokensAndResetAttempts();
        registerClient(scopes, authorizationHandler, initAuthorizationHandler);
      }

      @Override
      public void validationErrorInvalidApplication() {
        authorizationHandler.authorizationErrorInvalidApplication();
      }

      @Override
      public void validationErrorUnsupportedOS() {
        authorizationHandler.authorizationErrorUnsupportedOS();
      }

      @Override
      public void validationError() {
        authorizationHandler.authorizationError();
      }

      // A validation loop is reported with the same generic error as other validation failures.
      @Override
      public void validationLoopDetected() {
        authorizationHandler.authorizationError();
      }
    });

  }

  /**
   * Each request overwrites stateParamValue, so only the redirect of the latest request passes
   * isValidState. The finished URL is handed to the caller to open.
   */
  private void requestAuthorizationCode(final InitAuthorizationHandler initAuthorizationHandler, final String[] scopes) {
    stateParamValue = new RandomStringGenerator().next(24);
    final String scopeString = buildScopeString(scopes);

    final Uri URL = new AuthorizationRequestUriBuilder()
        .withBaseUrl(configModel.getBaseUrl())
        .withResponseTypeCode()
        .withClientId(oAuthCredentialsService.getClientCredentialsOptionallyEncrypted().getClientId())
        .withRedirectUri(getRedirectUri())
        .withScope(scopeString)
        .withState(stateParamValue)
        .build();

    initAuthorizationHandler.initAuthorization(URL);
  }

  /**
   * scopes must be non-null. Example: ["read","write"] with ID tokens enabled becomes a copy
   * ["read","write","openid"] before joining, and the caller's array is left unchanged.
   */
  private String buildScopeString(final String[] scopes) {
    if (configModel.shouldGetIdToken()) {
      String[] scopesWithId = Arrays.copyOf(scopes, scopes.length + 1);
      scopesWithId[scopesWithId.length - 1] = "openid";
      return ScopeUtil.buildScopeStringFrom(scopesWithId);
    }

    return ScopeUtil.buildScopeStringFrom(scopes);
  }

  /**
   * Success calls authorize again, which now finds the client registered and goes on to
   * validation.
   */
  private void registerClient(final String[] scopes, final MirovelAuthorizationHandler authorizationHandler,
                              final InitAuthorizationHandler initAuthorizationHandler) {
    dcrModel.registerClient(new DynamicClientRegistrationHandler() {

      @Override
      public void registrationSuccess() {
        authorize(scopes, authorizationHandler, initAuthorizationHandler);
      }

      @Override
      public void registrationErrorInvalidApplication() {
        authorizationHandler.authorizationErrorInvalidApplication();
      }

      @Override
      public void registrationError() {
        authorizationHandler.authorizationError();
      }

      @Override
      public void registrationErrorBadRequest() {
        authorizationHandler.authorizationErrorClientRegistrationFailed();
      }
    });
  }

  /**
   * Client config is loaded before the redirect URL is built; later steps such as validatePin read
   * its PIN policy.
   */
  private void authorizeWithIdp(final String[] scopes, final MirovelAuthorizationHandler authorizationHandler,
                                final InitAuthorizationHandler initAuthorizationHandler) {

    clientConfigModel.getClientConfig(new ClientConfigHandler() {

      @Override
      public void clientConfigSuccess() {
        requestAuthorizationCode(initAuthorizationHandler, scopes);
      }

      @Override
      public void clientConfigError() {
        authorizationHandler.authorizationClientConfigFailed();
      }
    });
  }

  /**
   * Client config is fetched first, and its failure stops the login, because the fingerprint check
   * and the PIN policy depend on it.
   */
  private void authorizeWithRefreshToken(final MirovelAuthorizationHandler authorizationHandler) {
    clientConfigModel.getClientConfig(new ClientConfigHandler() {
      @Override
      public void clientConfigSuccess() {
        if (shouldAuthorizeWithFingerprint()) {
          authorizeWithFingerprint(authorizationHandler);
        } else {
          authorizeWithPin(authorizationHandler);
        }
      }

      @Override
      public void clientConfigError() {
        authorizationHandler.authorizationClientConfigFailed();
      }
    });

  }

  /**
   * Cases: forced PIN gives false; a fingerprint token with fingerprint login available gives
   * true; a fingerprint token that is no longer available is revoked and gives false; no
   * fingerprint token gives false. The revoke is a side effect of this check.
   */
  private boolean shouldAuthorizeWithFingerprint() {
    if (forcePinAuthorization) {
      return false;
    } else if (hasFingerprintRefreshToken()) {
      if (MirovelClient.getInstance().isFingerprintAuthenticationAvailable()) {
        return true;
      } else {
        revokeFingerprintAuthorization();
      }
    }
    return false;
  }

  /**
   * Unlike the login paths, a failed config fetch does not stop a PIN change; verification runs
   * either way.
   */
  private void verifyAndChangePin(final MirovelAuthorizationHandler authorizationHandler) {
    clientConfigModel.getClientConfig(new ClientConfigHandler() {
      @Override
      public void clientConfigSuccess() {
        verifyRefreshTokenForPinChange(authorizationHandler);
      }

      @Override
      public void clientConfigError() {
        verifyRefreshTokenForPinChange(authorizationHandler);
      }
    });
  }

  private void authorizeWithPin(final MirovelAuthorizationHandler authorizationHandler) {
    verifyRefreshTokenForPinAuthorization(authorizationHandler);
  }

  private void authorizeWithFingerprint(final MirovelAuthorizationHandler authorizationHandler) {
    verifyRefreshTokenForFingerprintAuthentication(authorizationHandler);
  }

  /**
   * The entered PIN decrypts the stored token, and the server refresh then proves the PIN. Only a
   * server invalid_grant counts as a wrong PIN; a local read exception ends the flow with a
   * generic error.
   */
  private void verifyRefreshTokenForPinAuthorization(final MirovelAuthorizationHandler authorizationHandler) {
    final MirovelCurrentPinDialog pinDialog = getCurrentPinDialog();

    pinDialog.getCurrentPin(new MirovelPinProvidedHandler() {
      @Override
      public void onPinProvided(final char[] pin) {
        loadPinRefreshTokenForRemoteVerification(pin, new ReadTokenHandler() {
          @Override
          public void readSuccess() {
            oAuthService.requestTokenRefresh(oAuthCredentialsService.getClientCredentialsOptionallyEncrypted(),
                "refresh_token", null, new AbstractAuthorizationTokenRequestHandler(authorizationHandler) {

                  @Override
                  public void requestSuccess() {
                    onPinRefreshTokenRequestSuccess(pin, authorizationHandler);
                  }

                  @Override
                  public void requestErrorInvalidGrant() {
                    onWrongPinDuringAuthorization(authorizationHandler);
                  }
                });
          }

          @Override
          public void readException(final Exception exception) {
            forcePinAuthorization = false;
            authorizationHandler.authorizationError();
          }
        });
      }
    });
  }

  /**
   * Same verification as PIN login, but success continues into choosing a new PIN instead of
   * finishing authorization.
   */
  private void verifyRefreshTokenForPinChange(final MirovelAuthorizationHandler authorizationHandler) {
    final MirovelCurrentPinDialog pinDialog = getCurrentPinDialog();

    pinDialog.getCurrentPin(new MirovelPinProvidedHandler() {
      @Override
      public void onPinProvided(final char[] pin) {
        loadPinRefreshTokenForRemoteVerification(pin, new ReadTokenHandler() {
          @Override
          public void readSuccess() {
            oAuthService.requestTokenRefresh(oAuthCredentialsService.getClientCredentialsOptionallyEncrypted(),
                "refresh_token", null, new AbstractAuthorizationTokenRequestHandler(authorizationHandler) {
                  @Override
                  public void requestSuccess() {
                    onPinChangeRefreshTokenRequestSuccess(pin);
                  }

                  @Override
                  public void requestErrorInvalidGrant() {
                    onWrongPinDuringAuthorization(authorizationHandler);
                  }
                });
          }

          @Override
          public void readException(final Exception exception) {
            authorizationHandler.authorizationError();
          }
        });
      }
    });
  }

  /**
   * Uses the fingerprint grant type. On success both the primary and the secondary refresh token
   * are read from oAuthModel and stored, one under the PIN and one under fingerprint protection.
   */
  private void verifyRefreshTokenForFingerprintEnrollment(final MirovelFingerprintEnrollmentHandler enrollmentHandler) {
    final MirovelCurrentPinDialog pinDialog = getCurrentPinDialog();

    pinDialog.getCurrentPin(new MirovelPinProvidedHandler() {
      @Override
      public void onPinProvided(final char[] pin) {
        loadPinRefreshTokenForRemoteVerification(pin, new ReadTokenHandler() {
          @Override
          public void readSuccess() {
            oAuthService.requestTokenRefresh(oAuthCredentialsService.getClientCredentialsOptionallyEncrypted(),
                "urn:mirovel.com:oauth2:grant_type:fingerprint", null, new AbstractFingerprintEnrollmentTokenRequestHandler(enrollmentHandler) {
                  @Override
                  public void requestSuccess() {
                    onFingerprintEnrollmentRequestSuccess(pin, enrollmentHandler);
                  }

                  @Override
                  public void requestErrorInvalidGrant() {
                    onWrongPinDuringFingerprintEnrollment(enrollmentHandler);
                  }
                });
          }

          @Override
          public void readException(final Exception exception) {
            enrollmentHandler.enrollmentFailure();
          }
        });
      }
    });
  }

  /**
   * The popup is shown before the read starts and is told a fingerprint arrived on both outcomes.
   * A WrongFingerprintException counts as a failed attempt; any other read error drops fingerprint
   * login and continues with PIN.
   */
  private void verifyRefreshTokenForFingerprintAuthentication(final MirovelAuthorizationHandler authorizationHandler) {
    final MirovelFingerprintDialog fingerprintDialog = getFingerprintDialog();
    fingerprintDialog.showFingerprintPopup();

    loadFingerprintRefreshTokenForRemoteVerification(new ReadTokenHandler() {
      @Override
      public void readSuccess() {
        fingerprintDialog.onFingerprintReceived();

        oAuthService.requestTokenRefresh(oAuthCredentialsService.getClientCredentialsOptionallyEncrypted(),
            "refresh_token", "finger_print", new AbstractAuthorizationTokenRequestHandler(authorizationHandler) {
              @Override
              public void requestSuccess() {
                onFingerprintRefreshTokenRequestSuccess(authorizationHandler);
              }

              @Override
              public void requestErrorInvalidGrant() {
                onWrongFingerprintDuringAuthorization();
              }
            });
      }

      @Override
      public void readException(final Exception exception) {
        fingerprintDialog.onFingerprintReceived();

        if (exception instanceof WrongFingerprintException) {
          onWrongFingerprintDuringAuthorization();
        } else {
          fingerprintDialog.closeFingerprintPopup();
          revokeFingerprintAuthorization();
          authorizeWithPin(authorizationHandler);
        }
      }
    });
  }

  /**
   * Reports through the authorizationHandler field set by authorize. Both not-authenticated and
   * invalid-grant answers wipe tokens and restart registration with the saved scopes.
   */
  private void requestAccessToken(final AuthorizationGrant authorizationGrant) {
    oAuthService.requestTokenByGrant(authorizationGrant, oAuthCredentialsService.getClientCredentialsOptionallyEncrypted(),
        new AbstractAuthorizationTokenRequestHandler(authorizationHandler) {

          @Override
          public void requestSuccess() {
            storeAccessToken();
          }

          @Override
          public void requestErrorNotAuthenticated() {
            handleInvalidCredentials();
          }

          @Override
          public void requestErrorInvalidGrant() {
            handleInvalidCredentials();
          }
        });
  }

  /**
   * Logout succeeds only when the server accepts the revoke; the local access token has already
   * been cleared either way.
   */
  private void requestRevokeAccessToken(final String accessToken, final MirovelLogoutHandler mirovelLogoutHandler) {
    oAuthService.requestRevoke(oAuthCredentialsService.getClientCredentialsOptionallyEncrypted(), accessToken, "access_token",
        new RequestHandler() {

          @Override
          public void requestSuccess() {
            mirovelLogoutHandler.logoutSuccess();
          }

          @Override
          public void requestError() {
            mirovelLogoutHandler.logoutError();
          }
        });
  }

  private void requestRevokeClientTokens(final MirovelDisconnectHandler mirovelDisconnectHandler) {
    oAuthService.requestRevokeClientToken(oAuthCredentialsService.getClientCredentialsOptionallyEncrypted(), null, new RequestHandler() {

      @Override
      public void requestSuccess() {
        mirovelDisconnectHandler.disconnectSuccess();
      }

      @Override
      public void requestError() {
        mirovelDisconnectHandler.disconnectError();
      }
    });
  }

  /**
   * Fire-and-forget revoke of the fingerprint token: the local copy is already deleted, so both
   * outcomes are ignored.
   */
  private void requestRevokeFingerprintRefreshToken() {
    oAuthService.requestRevoke(oAuthCredentialsService.getClientCredentialsOptionallyEncrypted(), null,
        "finger_print", new RequestHandler() {

          @Override
          public void requestSuccess() {
            //ignore
          }

          @Override
          public void requestError() {
            //ignore
          }
        });
  }

  /**
   * Re-encrypts the token currently in oAuthModel under the given PIN; the storage outcome is not
   * reported to any handler.
   */
  private void storeUsingPin(final char[] pin) {
    pinRefreshTokenProvider.storeRefreshToken(oAuthModel.getRefreshToken(), pin, new StoreTokenHandler() {

      @Override
      public void storageSuccess() {
        //ignore
      }

      @Override
      public void storageError() {
        //ignore
      }
    });
  }

  private void handleInvalidCredentials() {
    clearRefreshTokensAndResetAttempts();
    registerClient(scopes, authorizationHandler, initAuthorizationHandler);
  }

  /**
   * Runs after a code exchange: if a refresh token came back, the user must protect it with a new
   * PIN; otherwise authorization finishes at once.
   */
  private void storeAccessToken() {
    if (hasRefreshToken()) {
      createNewPinAndStore();
    } else {
      authorizationHandler.authorizationSuccess();
    }
  }

  /**
   * Only a PIN that passes the client's PIN policy moves on to storage; no handler is called for
   * one that fails.
   */
  private void createNewPinAndStore() {
    final MirovelCreatePinDialog pinDialog = getCreatePinDialog();

    pinDialog.createPin(new MirovelPinProvidedHandler() {
      @Override
      public void onPinProvided(final char[] pin) {
        final boolean isPinValid = validatePin(pin);
        if (isPinValid) {
          storeRefreshTokenEncrypted(pin, authorizationHandler);
        }
      }
    });
  }

  /**
   * Change-PIN variant: the old PIN is needed to decrypt the token before it is stored again under
   * the new PIN.
   */
  private void createNewPinAndStore(final char[] oldPin) {
    final MirovelCreatePinDialog pinDialog = getCreatePinDialog();

    pinDialog.createPin(new MirovelPinProvidedHandler() {
      @Override
      public void onPinProvided(final char[] pin) {
        final boolean isPinValid = validatePin(pin);
        if (isPinValid) {
          updateRefreshToken(oldPin, pin);
        }
      }
    });
  }

  /**
   * The old PIN is wiped on both outcomes. The new PIN is wiped only on failure, because on
   * success it has been handed to storage.
   */
  private void updateRefreshToken(final char[] oldPin, final char[] newPin) {
    loadPinRefreshTokenForRemoteVerification(oldPin, new ReadTokenHandler() {
      @Override
      public void readSuccess() {
        storeRefreshTokenEncrypted(newPin, authorizationHandler);
        CipherUtils.wipe(oldPin);
      }

      @Override
      public void readException(final Exception exception) {
        CipherUtils.wipe(oldPin);
        CipherUtils.wipe(newPin);
        authorizationHandler.authorizationException(exception);
      }
    });
  }

  /**
   * State is checked before anything else, so a redirect with an error or a code but a foreign
   * state is reported as invalid state. "invalid_scope" and "invalid_request" have dedicated
   * callbacks, and any other error code is reported as a generic error.
   */
  private String getAuthorizationCode(final Uri uri) {
    final String state = uri.getQueryParameter("state");

    if (!isValidState(state)) {
      authorizationHandler.authorizationErrorInvalidState();
      return null;
    }

    final String errorCode = uri.getQueryParameter("error");
    if (errorCode != null) {
      if (errorCode.equals("invalid_scope")) {
        authorizationHandler.authorizationErrorInvalidScope();
        return null;
      } else if (errorCode.equals("invalid_request")) {
        authorizationHandler.authorizationErrorInvalidRequest();
        return null;
      }

      authorizationHandler.authorizationError();
      return null;
    }

    final String authorizationCode = uri.getQueryParameter("code");
    if (authorizationCode == null || authorizationCode.equals("")) {
      authorizationHandler.authorizationError();
      return null;
    }

    return authorizationCode;
  }

  private MirovelCreatePinDialog getCreatePinDialog() {
    return DialogProvider.getInstance().getMirovelCreatePinDialog();
  }

  private MirovelCurrentPinDialog getCurrentPinDialog() {
    return DialogProvider.getInstance().getMirovelCurrentPinDialog();
  }

  private MirovelFingerprintDialog getFingerprintDialog() {
    return DialogProvider.getInstance().getMirovelFingerprintDialog();
  }

  /**
   * The validator is built from the PIN policy in the client config, so that config must already
   * be loaded.
   */
  private boolean validatePin(final char[] pin) {
    final PinDialogValidator pinValidator = new PinDialogValidator(clientConfigModel.getPinPolicy());

    return pinValidator.isPinValid(pin);
  }

  /**
   * On success the plaintext token is removed from the model and PIN failures are reset, so a
   * fresh PIN starts with the full number of attempts.
   */
  private void storeRefreshTokenEncrypted(final char[] pinCode, final MirovelAuthorizationHandler authorizationHandler) {
    pinRefreshTokenProvider.storeRefreshToken(oAuthModel.getRefreshToken(), pinCode, new StoreTokenHandler() {
      @Override
      public void storageSuccess() {
        oAuthModel.clearRefreshToken();
        pinAttemptsStorage.resetAttempts();
        authorizationHandler.authorizationSuccess();
      }

      @Override
      public void storageError() {
        authorizationHandler.authorizationError();
      }
    });
  }

  /**
   * Mirrors the PIN storage: on success the plaintext token leaves the model and fingerprint
   * failures are reset.
   */
  private void storeFingerprintRefreshTokenEncrypted(final MirovelAuthorizationHandler authorizationHandler) {
    fingerprintRefreshTokenProvider.storeRefreshToken(oAuthModel.getRefreshToken(), new StoreTokenHandler() {
      @Override
      public void storageSuccess() {
        oAuthModel.clearRefreshToken();
        fingerprintAttemptsStorage.resetAttempts();
        authorizationHandler.authorizationSuccess();
      }

      @Override
      public void storageError() {
        authorizationHandler.authorizationError();
      }
    });
  }

  /**
   * Stores the PIN token first and the fingerprint token second. If the second step fails, the PIN
   * token is already stored and removed from the model, yet enrollment is still reported as
   * failed.
   */
  private void storeBothRefreshTokensEncrypted(final char[] pinCode, final MirovelFingerprintEnrollmentHandler enrollmentHandler) {
    pinRefreshTokenProvider.storeRefreshToken(oAuthModel.getRefreshToken(), pinCode, new StoreTokenHandler() {
      @Override
      public void storageSuccess() {
        oAuthModel.clearRefreshToken();

        fingerprintRefreshTokenProvider.storeRefreshToken(oAuthModel.getSecondaryRefreshToken(), new StoreTokenHandler() {
          @Override
          public void storageSuccess() {
            oAuthModel.clearSecondaryRefreshToken();
            pinAttemptsStorage.resetAttempts();
            fingerprintAttemptsStorage.resetAttempts();
            enrollmentHandler.enrollmentSuccess();
          }

          @Override
          public void storageError() {
            enrollmentHandler.enrollmentFailure();
          }
        });
      }

      @Override
      public void storageError() {
        enrollmentHandler.enrollmentFailure();
      }
    });
  }

  /**
   * A null URI counts as foreign, so isMirovelUri is never called with null.
   */
  private boolean isNoMirovelUri(final Uri uri) {
    return uri == null || !isMirovelUri(uri);
  }

  private boolean isMirovelUri(final Uri uri) {
    return uri.getScheme().equals(configModel.getAppScheme()) && "loginsuccess".equals(uri.getHost());
  }

  /**
   * Also false when no authorization request has been made yet, because stateParamValue is still
   * null.
   */
  private boolean isValidState(final String receivedState) {
    return stateParamValue != null && stateParamValue.equals(receivedState);
  }

  private String getRedirectUri() {
    return new StringBuilder()
        .append(configModel.getAppScheme()).append("://")
        .append("loginsuccess")
        .toString();
  }

  private void onPinRefreshTokenRequestSuccess(final char[] pin, final MirovelAuthorizationHandler authorizationHandler) {
    forcePinAuthorization = false;
    storeRefreshTokenEncrypted(pin, authorizationHandler);
  }

  /**
   * A separate copy of the current PIN is kept for the later decrypt in updateRefreshToken, so
   * that step does not depend on what storage does with the array passed to storeUsingPin. The
   * refreshed token is saved under the current PIN before the user picks a new one.
   */
  private void onPinChangeRefreshTokenRequestSuccess(final char[] pin) {
    final char[] oldPin = Arrays.copyOf(pin, pin.length);
    storeUsingPin(pin);
    createNewPinAndStore(oldPin);
  }

  private void onFingerprintEnrollmentRequestSuccess(final char[] pin, final MirovelFingerprintEnrollmentHandler enrollmentHandler) {
    storeBothRefreshTokensEncrypted(pin, enrollmentHandler);
  }

  private void onFingerprintRefreshTokenRequestSuccess(final MirovelAuthorizationHandler authorizationHandler) {
    getFingerprintDialog().closeFingerprintPopup();
    storeFingerprintRefreshTokenEncrypted(authorizationHandler);
  }

  /**
   * The counter is raised before the limit check. If the limit is reached, every token is wiped
   * and the user must authorize again through the identity provider; otherwise the handler gets
   * the attempts still left.
   */
  private void onWrongPinDuringAuthorization(final MirovelAuthorizationHandler authorizationHandler) {
    pinAttemptsStorage.incrementFailedAttempts();

    if (pinAttemptsStorage.isFailedAttemptsLimitReached()) {
      forcePinAuthorization = false;
      clearRefreshTokensAndResetAttempts();
      authorizationHandler.authorizationErrorTooManyPinFailures();
    } else {
      authorizationHandler.authorizationErrorInvalidGrant(pinAttemptsStorage.getRemainingAttempts());
    }
  }

  /**
   * Same counting as PIN login and sharing its counter, so wrong PINs during enrollment and during
   * login add up toward one limit.
   */
  private void onWrongPinDuringFingerprintEnrollment(final MirovelFingerprintEnrollmentHandler enrollmentHandler) {
    pinAttemptsStorage.incrementFailedAttempts();

    if (pinAttemptsStorage.isFailedAttemptsLimitReached()) {
      clearRefreshTokensAndResetAttempts();
      enrollmentHandler.enrollmentErrorTooManyPinFailures();
    } else {
      enrollmentHandler.enrollmentErrorInvalidPin(pinAttemptsStorage.getRemainingAttempts());
    }
  }

  /**
   * Reports through the authorizationHandler field. Under the limit the fingerprint flow is
   * started again, which shows the popup once more; at the limit fingerprint login is revoked and
   * PIN takes over.
   */
  private void onWrongFingerprintDuringAuthorization() {
    fingerprintAttemptsStorage.incrementFailedAttempts();

    if (fingerprintAttemptsStorage.isFailedAttemptsLimitReached()) {
      getFingerprintDialog().closeFingerprintPopup();
      revokeFingerprintAuthorization();
      authorizeWithPin(authorizationHandler);
    } else {
      authorizeWithFingerprint(authorizationHandler);
    }
  }

  /**
   * The SDK hands this handler to the fingerprint UI so the user can switch to PIN.
   */
  public MirovelAuthenticatorFallbackHandler getFingerprintFallbackHandler() {
    return fingerprintFallbackHandler;
  }

  /**
   * Ignored until authorize has set both handlers, and only acts while a fingerprint token exists.
   * It sets forcePinAuthorization so that a rerun of refresh-token login keeps choosing PIN until
   * a PIN outcome resets the flag.
   */
  private class AuthenticatorFallbackHandler implements MirovelAuthenticatorFallbackHandler {

    @Override
    public void triggerFallback() {
      if (authorizationHandler == null || initAuthorizationHandler == null) {
        return;
      }

      if (hasFingerprintRefreshToken()) {
        stopListeningForFingerprint();
        getFingerprintDialog().closeFingerprintPopup();
        forcePinAuthorization = true;
        authorizeWithPin(authorizationHandler);
      }
    }
  }
}
