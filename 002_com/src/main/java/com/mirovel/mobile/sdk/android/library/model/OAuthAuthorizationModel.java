/*
 * Runs an OAuth authorization-code login for an Android client by chaining asynchronous callbacks.
 * The steps are client registration or validation, client config fetch, an authorization URL
 * handed to the caller, code-for-token exchange, and refresh-token storage under a user PIN.
 * authorize picks registration or validation. Validation continues either with a stored refresh
 * token unlocked by the current PIN, or with a fresh authorization request whose redirect comes
 * back through handleAuthorizationCallback. The handlers, scopes and state value sit in mutable
 * fields set by authorize and changePin, so later callbacks use whatever was set last. changePin
 * refreshes the token with the current PIN, then re-stores it under a newly created one.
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
import com.mirovel.mobile.sdk.android.library.internal.CipherUtils;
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
   * Set by authorize and changePin; the code exchange, invalid-credential retry and PIN-creation
   * paths read this field rather than a parameter.
   */
  private MirovelAuthorizationHandler authorizationHandler;
  private MirovelInitAuthorizationHandler initAuthorizationHandler;
  /**
   * Null until the first authorization URL is built, so any callback arriving before that fails
   * the state check.
   */
  private String stateParamValue;
  /**
   * Kept only so handleInvalidCredentials can re-register with the scopes of the last authorize
   * call.
   */
  private String[] scopes;

  public OAuthAuthorizationModel(final OAuthModel oAuthModel, final DCRModel dcrModel, final MirovelClientConfigModel configModel, final ClientConfigModel clientConfigModel) {
    this.oAuthModel = oAuthModel;
    this.dcrModel = dcrModel;
    this.configModel = configModel;
    this.clientConfigModel = clientConfigModel;
  }

  public boolean isAuthorized() {
    return oAuthModel.hasAccessToken();
  }

  /**
   * Stores its arguments before branching, because callbacks started here read them back from the
   * fields.
   */
  public void authorize(
      final String[] scopes,
      final MirovelAuthorizationHandler authorizationHandler,
      final MirovelInitAuthorizationHandler initAuthorizationHandler) {
    this.authorizationHandler = authorizationHandler;
    this.initAuthorizationHandler = initAuthorizationHandler;
    this.scopes = scopes;

    if (dcrModel.isNotRegistered()) {
      // The registration success path calls authorize again with the same arguments, so
      // isNotRegistered is checked afresh after registering.
      registerClient(scopes, authorizationHandler, initAuthorizationHandler);
    }
    else {
      validateClient(scopes, authorizationHandler, initAuthorizationHandler);
    }
  }

  /**
   * With no refresh token the method returns without calling any handler method.
   */
  public void changePin(final MirovelAuthorizationHandler authorizationHandler) {
    this.authorizationHandler = authorizationHandler;

    if (oAuthModel.hasRefreshToken()) {
      verifyAndChangePin(authorizationHandler);
    }
  }

  public void handleAuthorizationCallback(final Uri uri) {
    final String authorizationCode = getAuthorizationCode(uri);
    // getAuthorizationCode has already reported the reason to the handler, so a null or empty
    // result just stops here.
    if (authorizationCode == null || authorizationCode.equals("")) {
      return;
    }
    // The redirect URI must match the one sent in requestAuthorizationCode, and both come from
    // getRedirectUri.
    final AuthorizationGrant authorizationGrant = new AuthorizationGrant("authorization_code",
        getRedirectUri(),
        authorizationCode);
    requestAccessToken(authorizationGrant);
  }

  private void validateClient(
      final String[] scopes,
      final MirovelAuthorizationHandler authorizationHandler,
      final MirovelInitAuthorizationHandler initAuthorizationHandler) {
    dcrModel.validateClient(new MirovelValidateClientHandler() {
      @Override
      public void validationSuccess() {
        // A valid client with a stored refresh token skips the browser step and asks for the
        // current PIN instead.
        if (oAuthModel.hasRefreshToken()) {
          authorizeWithRefreshToken(authorizationHandler);
        }
        else {
          getClientConfig(scopes, authorizationHandler, initAuthorizationHandler);
        }
      }

      @Override
      public void validationErrorInvalidClient() {
        // The refresh token is cleared first, so once registration succeeds and authorize runs
        // again, validation falls through to the browser flow.
        oAuthModel.clearRefreshTokenAndResetAttempts();
        registerClient(scopes, authorizationHandler, initAuthorizationHandler);
      }

      @Override
      public void validationErrorInvalidApplication() {
        authorizationHandler.authorizationErrorInvalidApplication();
      }

      @Override
      public void validationError() {
        authorizationHandler.authorizationError();
      }

      @Override
      public void validationLoopDetected() {
        // A detected validation loop is reported to the caller as a registration failure.
        authorizationHandler.authorizationErrorClientRegistrationFailed();
      }
    });
  }

  private void requestAuthorizationCode(final MirovelInitAuthorizationHandler initAuthorizationHandler, final String[] scopes) {
    // A new 32-character state replaces the previous one, so only the redirect from the most
    // recent request passes isValidState.
    stateParamValue = new RandomStringGenerator().nextString(32);
    final String scopeString = buildScopeString(scopes);
    final Uri URL = new AuthorizationRequestUriBuilder()
        .withBaseUrl(configModel.getBaseUrl())
        .withResponseTypeCode()
        .withClientId(dcrModel.getClientCredentialsOptionallyEncrypted().getClientId())
        .withRedirectUri(getRedirectUri())
        .withScope(scopeString)
        .withState(stateParamValue)
        .build();
    initAuthorizationHandler.initAuthorization(URL);
  }

  private String buildScopeString(final String[] scopes) {
    if (configModel.shouldGetIdToken()) {
      // When an ID token is wanted, "openid" is appended as an extra element, e.g.
      // {"read","write"} becomes {"read","write","openid"} before joining. scopes must not be null
      // here, as its length is read.
      String[] scopesWithId = Arrays.copyOf(scopes, scopes.length + 1);
      scopesWithId[scopesWithId.length - 1] = "openid";
      return ScopeUtil.buildScopeStringFrom(scopesWithId);
    }
    return ScopeUtil.buildScopeStringFrom(scopes);
  }

  private void registerClient(
      final String[] scopes,
      final MirovelAuthorizationHandler authorizationHandler,
      final MirovelInitAuthorizationHandler initAuthorizationHandler) {
    dcrModel.registerClient(new MirovelDynamicClientRegistrationHandler() {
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

  private void getClientConfig(
      final String[] scopes,
      final MirovelAuthorizationHandler authorizationHandler,
      final MirovelInitAuthorizationHandler initAuthorizationHandler) {
    // The authorization URL is built only after the client config has loaded; a config failure
    // ends the flow with authorizationClientConfigFailed.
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

  private void authorizeWithRefreshToken(MirovelAuthorizationHandler authorizationHandler) {
    // false marks a normal login, so after the refresh the token is re-stored under the same PIN.
    verifyRefreshToken(authorizationHandler, false);
  }

  private void verifyAndChangePin(final MirovelAuthorizationHandler authorizationHandler) {
    // The PIN prompt follows whether the config fetch succeeds or fails; a failure only means
    // validatePin later uses whatever PIN policy the config model already holds.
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

  private void verifyRefreshToken(final MirovelAuthorizationHandler authorizationHandler, final boolean isChangePinRequest) {
    // The entered PIN is passed unchanged through loading, refreshing and storing the token.
    final MirovelCurrentPinDialog pinDialog = getCurrentPinDialog();
    pinDialog.getCurrentPin(new MirovelPinProvidedHandler() {
      @Override
      public void onPinProvided(final char[] pin) {
        readRefreshToken(pin, authorizationHandler, isChangePinRequest);
      }
    });
  }

  private void readRefreshToken(
      final char[] pin,
      final MirovelAuthorizationHandler authorizationHandler,
      final boolean isChangePinRequest
  ) {
    // The stored refresh token is read using the PIN; a read failure goes to the handler as an
    // exception and no refresh is attempted.
    oAuthModel.loadRefreshToken(pin, new MirovelReadTokenHandler() {
      @Override
      public void readSuccess() {
        requestTokenRefresh(pin, authorizationHandler, isChangePinRequest);
      }

      @Override
      public void readException(Exception exception) {
        authorizationHandler.authorizationException(exception);
      }
    });
  }

  private void requestTokenRefresh(
      final char[] pin,
      final MirovelAuthorizationHandler authorizationHandler,
      final boolean isChangePinRequest
  ) {
    oAuthModel.requestTokenRefresh(dcrModel.getClientCredentialsOptionallyEncrypted(), "refresh_token", new AbstractAuthorizationTokenRequestHandler(authorizationHandler) {
      @Override
      public void requestSuccess() {
        if (isChangePinRequest) {
          // oldPin is a separate copy, so wiping it later in updateRefreshToken leaves the array
          // given to storeUsingPin untouched.
          final char[] oldPin = Arrays.copyOf(pin, pin.length);
          // The refreshed token is first stored under the current PIN. updateRefreshToken then
          // reloads it with oldPin, which is the same PIN value.
          storeUsingPin(pin);
          createNewPinAndStore(oldPin);
        }
        else {
          storeRefreshTokenEncrypted(pin, authorizationHandler);
        }
      }

      @Override
      public void requestErrorNotAuthenticated() {
        // During a PIN change a rejected refresh token is only reported. During login the token is
        // cleared and the client re-registers.
        if (isChangePinRequest) {
          authorizationHandler.authorizationErrorNotAuthenticated();
        }
        else {
          handleInvalidCredentials();
        }
      }

      @Override
      public void requestErrorInvalidApplication() {
        authorizationHandler.authorizationErrorInvalidApplication();
      }
    });
  }

  /**
   * Stores the current refresh token under the given pin; the outcome is ignored.
   */
  private void storeUsingPin(char[] pin) {
    // createNewPinAndStore is called right after this without waiting for either callback.
    oAuthModel.storeRefreshToken(pin, new MirovelStoreTokenHandler() {
      @Override
      public void storageSuccess() {
        // nothing needs to happen here
      }

      @Override
      public void storageError() {
      }
    });
  }

  /**
   * The grant comes from handleAuthorizationCallback; success moves on to PIN creation or direct
   * success, depending on whether a refresh token came back.
   */
  private void requestAccessToken(final AuthorizationGrant authorizationGrant) {
    oAuthModel.requestTokenByGrant(
        authorizationGrant,
        dcrModel.getClientCredentialsOptionallyEncrypted(),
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
          public void requestErrorInvalidApplication() {
            // Qualified with the outer instance so the call reaches this class's field rather than
            // any member of the anonymous handler.
            OAuthAuthorizationModel.this.authorizationHandler.authorizationErrorInvalidApplication();
          }
        }
    );
  }

  private void handleInvalidCredentials() {
    // Uses the scopes and handlers from the last authorize call to restart registration after
    // clearing the refresh token.
    oAuthModel.clearRefreshTokenAndResetAttempts();
    registerClient(scopes, authorizationHandler, initAuthorizationHandler);
  }

  private void storeAccessToken() {
    // Only a response that carried a refresh token needs a PIN; otherwise the login already counts
    // as complete.
    if (oAuthModel.hasRefreshToken()) {
      createNewPinAndStore();
    }
    else {
      authorizationHandler.authorizationSuccess();
    }
  }

  private void createNewPinAndStore() {
    final MirovelCreatePinDialog pinDialog = getCreatePinDialog();
    pinDialog.createPin(
        new MirovelPinProvidedHandler() {
          @Override
          public void onPinProvided(final char[] pin) {
            // A PIN that fails the policy ends this path: nothing is stored and no handler method
            // is called.
            final boolean isPinValid = validatePin(pin);
            if (isPinValid) {
              storeRefreshTokenEncrypted(pin, authorizationHandler);
            }
          }
        }
    );
  }

  /**
   * Change-PIN variant: a valid new PIN causes the token to be reloaded with oldPin and stored
   * under the new one.
   */
  private void createNewPinAndStore(final char[] oldPin) {
    final MirovelCreatePinDialog pinDialog = getCreatePinDialog();
    pinDialog.createPin(
        new MirovelPinProvidedHandler() {
          @Override
          public void onPinProvided(final char[] pin) {
            final boolean isPinValid = validatePin(pin);
            if (isPinValid) {
              updateRefreshToken(oldPin, pin);
            }
          }
        }
    );
  }

  private void updateRefreshToken(
      final char[] oldPin,
      final char[] newPin) {
    oAuthModel.loadRefreshToken(oldPin, new MirovelReadTokenHandler() {
      @Override
      public void readSuccess() {
        // oldPin is wiped only after the store under newPin has been started.
        storeRefreshTokenEncrypted(newPin, authorizationHandler);
        CipherUtils.wipe(oldPin);
      }

      @Override
      public void readException(Exception exception) {
        // On a read failure both PINs are wiped before the exception is reported.
        CipherUtils.wipe(oldPin);
        CipherUtils.wipe(newPin);
        authorizationHandler.authorizationException(exception);
      }
    });
  }

  private String getAuthorizationCode(final Uri uri) {
    // The state is checked before anything else, so a mismatched redirect is rejected even if it
    // carries a code or an error.
    final String state = uri.getQueryParameter("state");
    if (!isValidState(state)) {
      authorizationHandler.authorizationErrorInvalidState();
      return null;
    }

    final String errorCode = uri.getQueryParameter("error");
    // Recognised error values get their own handler method, e.g. error=invalid_scope calls
    // authorizationErrorInvalidScope; any other error value gets the generic authorizationError.
    if (errorCode != null) {
      if (errorCode.equals("invalid_scope")) {
        authorizationHandler.authorizationErrorInvalidScope();
        return null;
      }
      if (errorCode.equals("invalid_request")) {
        authorizationHandler.authorizationErrorInvalidRequest();
        return null;
      }
      authorizationHandler.authorizationError();
      return null;
    }

    final String authorizationCode = uri.getQueryParameter("code");
    // A redirect with a valid state but no code, or an empty code, is treated as a generic error.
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

  private boolean validatePin(char[] pin) {
    // A validator is built on each call, so it reflects the PIN policy the config model holds at
    // that moment.
    final MirovelPinDialogValidator pinValidator = new MirovelPinDialogValidator(clientConfigModel.getPinPolicy());
    return pinValidator.isPinValid(pin);
  }

  private void storeRefreshTokenEncrypted(char[] pinCode, final MirovelAuthorizationHandler authorizationHandler) {
    oAuthModel.storeRefreshToken(pinCode, new MirovelStoreTokenHandler() {
      @Override
      public void storageSuccess() {
        // Storing under the PIN is the last step of every successful PIN path, so only here is
        // success reported.
        authorizationHandler.authorizationSuccess();
      }

      @Override
      public void storageError() {
        authorizationHandler.authorizationError();
      }
    });
  }

  public boolean isNoAuthorizationCallback(Uri uri) {
    // True when the URI is not this client's redirect, or when neither authorize nor changePin has
    // set a handler yet.
    return isNoMirovelUri(uri) || authorizationHandler == null;
  }

  private boolean isNoMirovelUri(Uri uri) {
    return uri == null || !isMirovelUri(uri);
  }

  private boolean isMirovelUri(Uri uri) {
    return uri.getScheme().equals(configModel.getAppScheme()) && "loginsuccess".equals(uri.getHost());
  }

  private boolean isValidState(String receivedState) {
    // Plain string equality; a missing state parameter gives null and never matches.
    return stateParamValue != null && stateParamValue.equals(receivedState);
  }

  private String getRedirectUri() {
    return configModel.getAppScheme() + "://" + "loginsuccess";
  }
}
