/*
 * Runs an OAuth authorization-code login whose refresh token is kept behind a user PIN.
 * authorize() first makes sure the client is dynamically registered. It then either unlocks a
 * stored refresh token through a PIN dialog and refreshes the tokens, or validates the client,
 * loads client config and hands an authorization URL to the caller. The redirect comes back
 * through handleAuthorizationCallback, which checks the state value set in
 * requestAuthorizationCode before exchanging the code, so the URL must be built on this same
 * instance first. Every step is asynchronous and continues inside handler callbacks, and results
 * reach the caller through the handler stored in a field.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.net.Uri;

import com.mirovel.mobile.sdk.android.library.handlers.AbstractAuthorizationTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ClientConfigHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelDynamicClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelInitAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinDialogValidator;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelReadTokenHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelStoreTokenHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelValidateClientHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.AuthorizationGrant;
import com.mirovel.mobile.sdk.android.library.security.RandomStringGenerator;
import com.mirovel.mobile.sdk.android.library.utils.AuthorizationRequestUriBuilder;
import com.mirovel.mobile.sdk.android.library.utils.ScopeUtil;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCurrentPinDialog;

import java.util.Arrays;

public class OAuthAuthorizationModel {

  private final OAuthModel oAuthModel;
  private final DCRModel dcrModel;
  private final MirovelClientConfigModel configModel;
  private final ClientConfigModel clientConfigModel;
  /**
   * Random 32-character state set by requestAuthorizationCode. It is null until then, so a
   * callback that arrives earlier fails isValidState. Each new request overwrites it, so only the
   * latest URL's callback is accepted.
   */
  private String stateParamValue;
  /**
   * Last handler passed to authorize or changePin. requestAccessToken, storeAccessToken,
   * createNewPinAndStore and getAuthorizationCode read it because they take no handler parameter.
   */
  private MirovelAuthorizationHandler authorizationHandler;

  public OAuthAuthorizationModel(final OAuthModel oAuthModel, final DCRModel dcrModel, final MirovelClientConfigModel configModel, final ClientConfigModel clientConfigModel) {
    this.oAuthModel = oAuthModel;
    this.dcrModel = dcrModel;
    this.configModel = configModel;
    this.clientConfigModel = clientConfigModel;
  }

  public boolean isAuthorized() {
    return oAuthModel.hasAccessToken();
  }

  public void authorize(final String[] scopes, final MirovelAuthorizationHandler authorizationHandler,
      final MirovelInitAuthorizationHandler initAuthorizationHandler) {
    this.authorizationHandler = authorizationHandler;

    // After registerClient succeeds it calls authorize again with the same arguments, so the flow
    // restarts on the registered branch.
    if (dcrModel.isNotRegistered()) {
      registerClient(scopes, authorizationHandler, initAuthorizationHandler);
    }
    else {
      // checkAndIncrementAttempt is only consulted when a refresh token exists. If it refuses, the
      // next branch drops the token and resets attempts, so the following authorize call takes the
      // full login path through initAuthorization.
      if (oAuthModel.hasRefreshToken() && oAuthModel.checkAndIncrementAttempt()) {
        authorizeWithRefreshToken(authorizationHandler);
      }
      else if (oAuthModel.hasRefreshToken()) {
        oAuthModel.clearRefreshTokenAndResetAttempts(); // too many pin failures -> user has to authenticate to get (new) tokens
        authorizationHandler.authorizationErrorTooManyPinFailures();
      }
      else {
        initAuthorization(scopes, authorizationHandler, initAuthorizationHandler);
      }
    }
  }

  public void changePin(final MirovelAuthorizationHandler authorizationHandler) {
    this.authorizationHandler = authorizationHandler;

    // Unlike authorize, when there is no refresh token this method does nothing and the handler
    // gets no callback.
    if (oAuthModel.hasRefreshToken() && oAuthModel.checkAndIncrementAttempt()) {
      verifyAndChangePin(authorizationHandler);
    }
    else if (oAuthModel.hasRefreshToken()) {
      oAuthModel.clearRefreshTokenAndResetAttempts(); // too many pin failures -> user has to authenticate to get (new) tokens
      authorizationHandler.authorizationErrorTooManyPinFailures();
    }
  }

  public void handleAuthorizationCallback(final Uri url) {
    String authorizationCode = getAuthorizationCode(url);
    // getAuthorizationCode has already reported every failure to the handler before returning
    // null, so nothing more is done here.
    if (authorizationCode != null && !authorizationCode.equals("")) {
      // The redirect URI comes from getRedirectUri, the same source used in the authorization
      // request, so both carry the same value.
      AuthorizationGrant authorizationGrant = new AuthorizationGrant("authorization_code", getRedirectUri(), authorizationCode);
      requestAccessToken(authorizationGrant);
    }
  }

  private void initAuthorization(final String[] scopes, final MirovelAuthorizationHandler authorizationHandler,
      final MirovelInitAuthorizationHandler initAuthorizationHandler) {

    dcrModel.validateClient(new MirovelValidateClientHandler() {
      @Override
      public void validationSuccess() {
        getClientConfig(scopes, authorizationHandler, initAuthorizationHandler);
      }

      @Override
      public void validationError() {
        // A failed validation leads to registration, whose success re-enters authorize.
        // validationLoopDetected is what ends that cycle, reporting registration failure.
        registerClient(scopes, authorizationHandler, initAuthorizationHandler); // client needs registration -> make the register/authorize round-robin
      }

      @Override
      public void validationLoopDetected() {
        authorizationHandler.authorizationErrorClientRegistrationFailed();
      }
    });
  }

  private void requestAuthorizationCode(final MirovelInitAuthorizationHandler initAuthorizationHandler, final String[] scopes) {
    // A fresh state is generated for every URL so that handleAuthorizationCallback can tie the
    // redirect to this request.
    stateParamValue = new RandomStringGenerator().nextString(32);
    String scopeString = buildScopeString(scopes);
    Uri URL = new AuthorizationRequestUriBuilder().withBaseUrl(configModel.getBaseUrl())
        .withResponseTypeCode()
        .withClientId(dcrModel.getOAuthClientCredentials().getClientId())
        .withRedirectUri(getRedirectUri())
        .withScope(scopeString)
        .withState(stateParamValue)
        .build();

    initAuthorizationHandler.initAuthorization(URL);
  }

  private String buildScopeString(final String[] scopes) {
    if (configModel.shouldGetIdToken()) {
      // copyOf leaves the caller's array untouched. For example, {"read","write"} with ID tokens
      // enabled becomes {"read","write","openid"} before joining. scopes must be non-null.
      String[] scopesWithId = Arrays.copyOf(scopes, scopes.length + 1);
      scopesWithId[scopesWithId.length - 1] = "openid";
      return ScopeUtil.buildScopeStringFrom(scopesWithId);
    }
    else {
      return ScopeUtil.buildScopeStringFrom(scopes);
    }
  }

  private void registerClient(final String[] scopes, final MirovelAuthorizationHandler authorizationHandler,
      final MirovelInitAuthorizationHandler initAuthorizationHandler) {

    dcrModel.registerClient(new MirovelDynamicClientRegistrationHandler() {
      @Override
      public void registrationSuccess() {
        authorize(scopes, authorizationHandler, initAuthorizationHandler); // after successful client registration -> make the round-robin(register - authorize)
      }

      @Override
      public void registrationError() {
        authorizationHandler.authorizationErrorClientRegistrationFailed();
      }
    });
  }

  private void getClientConfig(final String[] scopes, final MirovelAuthorizationHandler authorizationHandler,
      final MirovelInitAuthorizationHandler initAuthorizationHandler) {

    clientConfigModel.getClientConfig(new ClientConfigHandler() {
      @Override
      public void clientConfigSuccess() {
        requestAuthorizationCode(initAuthorizationHandler, scopes);
      }

      @Override
      public void clientConfigError() {
        // Without client config no authorization URL is built, and the caller only gets this
        // error.
        authorizationHandler.authorizationClientConfigFailed();
      }
    });
  }

  private void authorizeWithRefreshToken(final MirovelAuthorizationHandler authorizationHandler) {
    verifyRefreshToken(authorizationHandler, false);
  }

  /**
   * Whatever the config fetch returns, both outcomes go on to the PIN check in change-pin mode.
   */
  private void verifyAndChangePin(final MirovelAuthorizationHandler authorizationHandler) {
    clientConfigModel.getClientConfig(new ClientConfigHandler() {
      @Override
      public void clientConfigSuccess() {
        verifyRefreshToken(authorizationHandler, true);
      }

      @Override
      public void clientConfigError() {
        verifyRefreshToken(authorizationHandler, true);
      }
    });
  }

  /**
   * If isChangePinRequest is false, the refreshed token is stored again under the same PIN and
   * success is reported. If true, a new PIN is requested after the refresh.
   */
  private void verifyRefreshToken(final MirovelAuthorizationHandler authorizationHandler, final boolean isChangePinRequest) {
    MirovelCurrentPinDialog pinDialog = getCurrentPinDialog();
    pinDialog.getCurrentPin(new MirovelPinProvidedHandler() {
      @Override
      public void onPinProvided(final char[] pin) {
        readRefreshToken(pin, authorizationHandler, isChangePinRequest);
      }
    });
  }

  /**
   * A failed read is passed to authorizationException. The attempt counter was already increased
   * by authorize or changePin before the dialog opened.
   */
  private void readRefreshToken(final char[] pin, final MirovelAuthorizationHandler authorizationHandler, final boolean isChangePinRequest) {
    oAuthModel.loadRefreshToken(pin, new MirovelReadTokenHandler() {
      @Override
      public void readSuccess() {
        requestTokenRefresh(pin, authorizationHandler, isChangePinRequest);
      }

      @Override
      public void readException(final Exception exception) {
        authorizationHandler.authorizationException(exception);
      }
    });
  }

  private void requestTokenRefresh(final char[] pin, final MirovelAuthorizationHandler authorizationHandler, final boolean isChangePinRequest) {
    oAuthModel.requestTokenRefresh(dcrModel.getOAuthClientCredentials(), "refresh_token",
        new AbstractAuthorizationTokenRequestHandler(authorizationHandler) {
          @Override
          public void requestSuccess() {
            // In change-pin mode the refreshed token is first stored under the old PIN, with both
            // results ignored, and then the create-PIN dialog starts. If no valid new PIN is
            // given, the token stays stored under the old PIN.
            if (isChangePinRequest) {
              storeUsingPin(pin);
              createNewPinAndStore();
            }
            else {
              storeRefreshTokenEncrypted(pin, authorizationHandler);
            }
          }
        });
  }

  private void storeUsingPin(final char[] pin) {
    oAuthModel.storeRefreshToken(pin, new MirovelStoreTokenHandler() {
      @Override
      public void storageSuccess() {
      }

      @Override
      public void storageError() {
      }
    });
  }

  private void requestAccessToken(final AuthorizationGrant authorizationGrant) {
    oAuthModel.requestTokenByGrant(authorizationGrant, dcrModel.getOAuthClientCredentials(),
        new AbstractAuthorizationTokenRequestHandler(authorizationHandler) {
          @Override
          public void requestSuccess() {
            storeAccessToken();
          }
        });
  }

  /**
   * If the token response included a refresh token, the user must create a PIN before success is
   * reported. Otherwise success is reported at once and nothing is stored here.
   */
  private void storeAccessToken() {
    if (oAuthModel.hasRefreshToken()) {
      createNewPinAndStore();
    }
    else {
      authorizationHandler.authorizationSuccess();
    }
  }

  private void createNewPinAndStore() {
    MirovelCreatePinDialog pinDialog = getCreatePinDialog();
    pinDialog.createPin(new MirovelPinProvidedHandler() {
      @Override
      public void onPinProvided(final char[] pin) {
        // The PIN is checked against the client's pin policy. An invalid PIN ends the flow here
        // without any handler callback.
        boolean isPinValid = validatePin(pin);
        if (isPinValid) {
          storeRefreshTokenEncrypted(pin, authorizationHandler);
        }
      }
    });
  }

  /**
   * The checks run in this order: state, then error, then code. Each failure calls exactly one
   * handler method and returns null. For example, a matching state with error=invalid_scope
   * reaches authorizationErrorInvalidScope even if a code is also present. The handler field must
   * be set, which is what isNoAuthorizationCallback checks.
   */
  private String getAuthorizationCode(final Uri callbackUrl) {
    String state = callbackUrl.getQueryParameter("state");
    if (!isValidState(state)) {
      authorizationHandler.authorizationErrorInvalidState();
      return null;
    }

    String errorCode = callbackUrl.getQueryParameter("error");
    if (errorCode != null) {
      if (errorCode.equals("invalid_scope")) {
        authorizationHandler.authorizationErrorInvalidScope();
        return null;
      }
      else if (errorCode.equals("invalid_request")) {
        authorizationHandler.authorizationErrorInvalidRequest();
        return null;
      }
      else {
        authorizationHandler.authorizationError();
        return null;
      }
    }

    String authorizationCode = callbackUrl.getQueryParameter("code");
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

  private boolean validatePin(final char[] pin) {
    // A new validator is built on each call from the pin policy currently held by
    // clientConfigModel.
    final MirovelPinDialogValidator pinValidator = new MirovelPinDialogValidator(clientConfigModel.getPinPolicy());
    return pinValidator.isPinValid(pin);
  }

  private void storeRefreshTokenEncrypted(final char[] pinCode, final MirovelAuthorizationHandler authorizationHandler) {
    // On success the same handler receives authorizationSuccess, which ends both the login and the
    // refresh flows.
    oAuthModel.storeRefreshToken(pinCode, new MirovelStoreTokenHandler() {
      @Override
      public void storageSuccess() {
        authorizationHandler.authorizationSuccess();
      }

      @Override
      public void storageError() {
        authorizationHandler.authorizationError();
      }
    });
  }

  /**
   * Callers use this to skip URIs not meant for this class. It returns true for null, for a scheme
   * or host that does not match, and when no authorize or changePin call has set a handler yet.
   */
  public boolean isNoAuthorizationCallback(final Uri uri) {
    return isNoMirovelUri(uri) || authorizationHandler == null;
  }

  private boolean isNoMirovelUri(final Uri uri) {
    return uri == null || !isMirovelUri(uri);
  }

  private boolean isMirovelUri(final Uri uri) {
    return uri.getScheme().equals(configModel.getAppScheme()) && "loginsuccess".equals(uri.getHost());
  }

  private boolean isValidState(final String receivedState) {
    // A callback without a state parameter gives null here, and equals(null) returns false, so it
    // is rejected.
    return stateParamValue != null && stateParamValue.equals(receivedState);
  }

  private String getRedirectUri() {
    return configModel.getAppScheme() + "://" + "loginsuccess";
  }
}
