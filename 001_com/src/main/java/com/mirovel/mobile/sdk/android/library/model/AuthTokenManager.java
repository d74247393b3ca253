/*
 * Holds the user's and the client's OAuth token sets and sends the token endpoint requests that
 * fill, refresh and revoke them, through the Retrofit interface OAuthApi. Each grant call builds
 * an Authorization header from client credentials and posts a form. On success it stores the
 * returned TokenEntity; on failure it maps the HTTP status, and for 400 the OAuth error code, to
 * one handler method. The user's refresh token can be encrypted under a PIN into a SecureTextStore
 * and read back. A PIN failure counter kept in preferences rises on invalid-grant errors, and once
 * it reaches the configured maximum the stored tokens are wiped. Labels, keys and fixed request
 * values are built at run time by decodeString.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;

import com.nimbusds.jose.JOSEObject;
import com.mirovel.mobile.sdk.android.library.RevokeAccessTokenHandler;
import com.mirovel.mobile.sdk.android.library.RevokeClientTokensHandler;
import com.mirovel.mobile.sdk.android.library.handlers.JwtValidationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinReadCallback;
import com.mirovel.mobile.sdk.android.library.handlers.PinValidator;
import com.mirovel.mobile.sdk.android.library.handlers.RequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ResourceRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.StorageHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.OAuthErrorResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.StringTriple;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenEntity;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;

import unnamed.CryptoUtils;
import unnamed.HttpClientProvider;
import unnamed.PreferencesStore;
import unnamed.SecureTextStore;
import unnamed.TokenHeaderBuilder;

public final class AuthTokenManager {

  /**
   * Source bytes for decodeString. Each call picks its start position and length through its
   * arguments, so changing any byte changes every string that reads across it.
   */
  private static final byte[] encodedStrings = {
      94, -79, -32, 111, -6, 6, 7, -6, -3, 24, -1, -12, 16, 4, 2, -6, -3, 14, 11, -8, -4, -2, -5, 24, -8, 6, 8, 8, -5, -8, 20, -10, -3, -14, 11,
      3, -9, 16, 2, -9, 16, -11, 14, 12, -18, 8, 7, 9, -6, 10, -2, 48, -48, 3, 18, -5, 0, -1, 4, -2, -5, 24, -8, 6, 8, 8, -16, 16, -9, -1, 19,
      -11, 2, -2, -5, 24, -8, 6, 8, 8, -17, 19, -9, 2, 14, 10, -2, 1, 8, 3, 4, 0, 1, 18, 4, 8, -5, -8, 20, -10, -3, 24, -18, -2, 12, 14,
      10, 16, -17, 4, 15, -4, 0, 12, -14, 24, 4, 8, -1, -6, 6, 7, -6, -3, 17, -49, 4, 15, 30, -31, 14, 2, -4, 4, 12, 1, 1, -2, 8, 28, -22,
      -2, 48, -48, 3, 18, -5, 0, -1, 4
  };

  /**
   * Only masked values of this are passed to decodeString: 230 & 63 is 38 and 230 & 376 is 96.
   */
  private static int decodeKey = 230;

  /**
   * Package-private so the PIN read callback in this package can replace it. It holds the user's
   * tokens, and changes here are made by building a new TokenEntity rather than by editing fields.
   */
  TokenEntity tokenEntity;
  private final JwsVerifier idTokenProcessor;
  private final Context context;
  /**
   * Preferences store that keeps the PIN failure count under a key built by decodeString.
   */
  private final PreferencesStore pinStorage;
  /**
   * Tokens from the client grant, kept apart from the user's tokenEntity and replaced or cleared
   * on their own.
   */
  private TokenEntity clientTokenEntity;
  /**
   * Last object returned by verifyIdToken; it is handed to saveJoseObject right after the call.
   */
  private JOSEObject idToken;
  private final MirovelClientConfigModel configModel;
  private final OAuthApi oauthService;

  public boolean hasAccessToken() {
    return tokenEntity != null && tokenEntity.getAccessToken() != null;
  }

  public boolean hasClientAccessToken() {
    return clientTokenEntity != null && clientTokenEntity.getAccessToken() != null;
  }

  /**
   * True when a refresh token is held in memory, or else when the encrypted store reports a key;
   * the second check hits storage on every call.
   */
  public boolean isAuthenticated() {
    return tokenEntity != null && tokenEntity.getRefreshToken() != null || hasStoredRefreshToken();
  }

  public String getAccessToken() {
    return tokenEntity != null ? tokenEntity.getAccessToken() : null;
  }

  public String getClientAccessToken() {
    return clientTokenEntity != null ? clientTokenEntity.getAccessToken() : null;
  }

  /**
   * Builds the Retrofit implementation of OAuthApi from the config and the shared HTTP client,
   * then opens the preferences store whose name comes from decodeString.
   */
  public AuthTokenManager(final MirovelClientConfigModel configModel, final JwsVerifier idTokenProcessor, final Context context) {
    this.configModel = configModel;
    this.idTokenProcessor = idTokenProcessor;
    this.context = context;

    oauthService = ResourceRequestHandler.getRestAdapter(configModel, HttpClientProvider.getClient()).create(OAuthApi.class);
    pinStorage = new PreferencesStore(context, decodeString((byte) (encodedStrings[17] - 1), (short) encodedStrings[56], (byte) -encodedStrings[2]));
  }

  /**
   * Exchanges an authorization code for user tokens; the result reaches requestHandler later
   * through Retrofit's callback, not as a return value.
   */
  public void authenticateWithCode(final StringTriple parameters, final ClientCredentials clientCredentials,
      final AuthenticationCallback requestHandler) {

    final String authHeader = new TokenHeaderBuilder()
        .setClientId(clientCredentials.getClientId())
        .setSecret(clientCredentials.getClientSecret())
        .build();

    // Build request data
    final String grantType = parameters.getFirst();
    // The triple holds the grant type first, the redirect URI second and the code third, which
    // differs from the order of the request's arguments.
    final String code = parameters.getThird();
    final String redirectUri = parameters.getSecond();

    // On success the response replaces tokenEntity before any ID token check. A token that later
    // fails verification is dropped with its access and refresh tokens.
    oauthService.requestToken(authHeader, grantType, code, redirectUri, new Callback<TokenEntity>() {
      @Override
      public void success(final TokenEntity tokenEntity, final Response response) {
        AuthTokenManager.this.tokenEntity = tokenEntity;

        // Check for an ID token, otherwise just report success
        if (AuthTokenManager.this.tokenEntity.getIdToken() != null) {
          // Verify ID token (and also save it), then hand off success or error
          idToken = idTokenProcessor.verifyIdToken(AuthTokenManager.this.tokenEntity.getIdToken(), new JwtValidationHandler() {

            // The caller hears of success before the ID token is stripped, so code running inside
            // requestSuccess still finds the ID token in tokenEntity.
            @Override
            public void onSuccess() {
              requestHandler.requestSuccess();

              // Strip the ID token
              AuthTokenManager.this.tokenEntity =
                  new TokenEntity(AuthTokenManager.this.tokenEntity.getTokenType(), AuthTokenManager.this.tokenEntity.getAccessToken(),
                      AuthTokenManager.this.tokenEntity.getRefreshToken(), AuthTokenManager.this.tokenEntity.getExpiresIn(), null);
            }

            // All tokens of the response are dropped on failure, so tokenEntity never keeps an
            // unverified ID token after the check.
            @Override
            public void onFailure() {
              AuthTokenManager.this.tokenEntity = null;

              requestHandler.requestError();
            }
          });

          // Saves whatever verifyIdToken returned, right after starting the verification and
          // whichever of its callbacks runs.
          idTokenProcessor.saveJoseObject(idToken);

        } else {
          requestHandler.requestSuccess();
        }
      }

      @Override
      public void failure(final RetrofitError error) {
        // With no error object or no HTTP response there is no status to inspect, so the caller
        // gets the generic error.
        if (error == null || error.getResponse() == null) {
          requestHandler.requestError();
          return;
        }

        // A 400 is split further by the OAuth error code in its body, a 401 maps to not
        // authenticated, and any other status maps to the generic error.
        switch (error.getResponse().getStatus()) {
          case HttpURLConnection.HTTP_BAD_REQUEST:
            // The error code is read from the 400 body; a null body object gives the generic
            // error.
            final OAuthErrorResponse errorResponse = (OAuthErrorResponse) error.getBodyAs(OAuthErrorResponse.class);

            if (errorResponse == null) {
              requestHandler.requestError();
              break;
            }

            final String errorBody = errorResponse.getError();

            final byte b1 = (byte) encodedStrings[49];
            // Each branch compares the body's error code with a string from decodeString. The
            // tests run in order and the first match picks the handler method; anything left over
            // is a generic error.
            if (decodeString(b1, (short) (b1 | 64), (short) 26).equals(errorBody)) {
              requestHandler.requestErrorInvalidRequest();
            } else {
              final byte b2 = (byte) encodedStrings[26];
              if (decodeString(b2, (short) (encodedStrings[3] + 1), (short) 26).equals(errorBody)) {
                // incrementPinFailures saves the raised count and returns true while it is still
                // below the maximum. In that case the caller learns how many tries remain, for
                // example a maximum of 3 and a count of 1 gives 2. Otherwise the stored tokens are
                // wiped and too many failures is reported.
                if (incrementPinFailures()) {
                  // Reads the count back from storage, so the number of tries left matches what
                  // was saved.
                  final int failures = pinStorage.getInteger(decodeString((byte) encodedStrings[5], 84, (short) 33), Integer.valueOf(0));
                  requestHandler.requestErrorInvalidGrant(configModel.getMaxPinFailures() - failures);
                } else {
                  // Clears the in-memory user tokens, deletes the encrypted refresh token and
                  // resets the counter.
                  clearStoredTokens();
                  requestHandler.requestErrorTooManyPinFailures();
                }
              } else {
                final byte b3 = (byte) encodedStrings[17];
                if (decodeString(b3, (short) (encodedStrings[139] - 1), (byte) (decodeKey & 63)).equals(errorBody)) {
                  requestHandler.requestErrorUnauthorizedClient();
                } else {
                  final byte b4 = (byte) encodedStrings[26];
                  if (decodeString(b4, (short) (b4 | 52), (short) 26).equals(errorBody)) {
                    requestHandler.requestErrorInvalidScope();
                  } else {
                    if (decodeString((byte) encodedStrings[124], (short) encodedStrings[51], (byte) (decodeKey & 63)).equals(errorBody)) {
                      requestHandler.requestErrorInvalidGrantType();
                    } else {
                      // Unhandled 400 error
                      requestHandler.requestError();
                    }
                  }
                }
              }
            }

            break;
          case HttpURLConnection.HTTP_UNAUTHORIZED:
            // Not authenticated
            requestHandler.requestErrorNotAuthenticated();
            break;
          default:
            // Something unexpected happened
            requestHandler.requestError();
        }
      }
    });
  }

  /**
   * Trades the in-memory refresh token for new tokens. tokenEntity must be non-null when this is
   * called, because its refresh token is read before the request is sent.
   */
  public void refreshAccessToken(final ClientCredentials clientCredentials, final String grantType, final RefreshCallback requestHandler) {
    final String authHeader = new TokenHeaderBuilder()
        .setClientId(clientCredentials.getClientId())
        .setSecret(clientCredentials.getClientSecret())
        .build();

    oauthService.requestToken(authHeader, grantType, tokenEntity.getRefreshToken(), new Callback<TokenEntity>() {
      @Override
      public void success(final TokenEntity tokenEntity, final Response response) {
        // restart the pin failure counter.
        SdkComponents.getTokenManager().resetPinFailures();

        // The response replaces the whole entity, so fields the server leaves out are not kept
        // from the old one.
        AuthTokenManager.this.tokenEntity = tokenEntity;
        requestHandler.requestSuccess();
      }

      @Override
      public void failure(final RetrofitError error) {
        // Any failure drops the user's tokens before the error is sorted, so afterwards
        // hasAccessToken is false and only a stored refresh token can bring the session back.
        AuthTokenManager.this.tokenEntity = null;

        if (error == null || error.getResponse() == null) {
          requestHandler.requestError();
          return;
        }

        // The error mapping matches authenticateWithCode, including counting a PIN failure on the
        // invalid-grant branch.
        switch (error.getResponse().getStatus()) {
          case HttpURLConnection.HTTP_BAD_REQUEST:
            final OAuthErrorResponse errorResponse = (OAuthErrorResponse) error.getBodyAs(OAuthErrorResponse.class);

            if (errorResponse == null) {
              requestHandler.requestError();
              break;
            }

            final String errorBody = errorResponse.getError();

            final byte b = (byte) encodedStrings[49];
            if (decodeString(b, (short) (b | 64), (short) 26).equals(errorBody)) {
              requestHandler.requestErrorInvalidRequest();
            } else {
              final byte b2 = (byte) encodedStrings[26];
              if (decodeString(b2, (short) (encodedStrings[3] + 1), (short) 26).equals(errorBody)) {
                if (incrementPinFailures()) {
                  final int failures = pinStorage.getInteger(decodeString((byte) encodedStrings[5], 84, (short) 33), Integer.valueOf(0));
                  requestHandler.requestErrorInvalidGrant(configModel.getMaxPinFailures() - failures);
                } else {
                  // clearStoredTokens also nulls tokenEntity, which is already null at this point.
                  clearStoredTokens();
                  requestHandler.requestErrorTooManyPinFailures();
                }
              } else {
                final byte b3 = (byte) encodedStrings[17];
                if (decodeString(b3, (short) (encodedStrings[139] - 1), (byte) (decodeKey & 63)).equals(errorBody)) {
                  requestHandler.requestErrorUnauthorizedClient();
                } else {
                  final byte b4 = (byte) encodedStrings[26];
                  if (decodeString(b4, (short) (b4 | 52), (short) 26).equals(errorBody)) {
                    requestHandler.requestErrorInvalidScope();
                  } else {
                    if (decodeString((byte) encodedStrings[124], (short) encodedStrings[51], (byte) (decodeKey & 63)).equals(errorBody)) {
                      requestHandler.requestErrorInvalidGrantType();
                    } else {
                      // Unhandled 400 error
                      requestHandler.requestError();
                    }
                  }
                }
              }
            }

            break;
          case HttpURLConnection.HTTP_UNAUTHORIZED:
            // Not authenticated
            requestHandler.requestErrorNotAuthenticated();
            break;
          default:
            // Something unexpected happened
            requestHandler.requestError();
        }
      }
    });
  }

  /**
   * Revokes client tokens on the server and removes them locally
   **/
  public void revokeClientTokens(final ClientCredentials clientCredentials, final RevokeClientTokensHandler requestHandler) {
    // The user's tokens, the stored refresh token and the client token are removed before the
    // request, so they are gone whatever the server answers.
    clearStoredTokens();
    clientTokenEntity = null;

    final String authHeader = new TokenHeaderBuilder()
        .setClientId(clientCredentials.getClientId())
        .setSecret(clientCredentials.getClientSecret())
        .build();

    final byte b = (byte) encodedStrings[56];
    // The dummy form field is filled with a fixed string built by decodeString.
    oauthService.requestRevokeClientTokens(authHeader, decodeString(b, (short) (b | 100), (byte) (encodedStrings[30] + 1)), new Callback<Response>() {

      @Override
      public void success(final Response response, final Response response2) {
        requestHandler.requestSuccess();
      }

      @Override
      public void failure(final RetrofitError error) {
        // A failed server call is reported as success too
        requestHandler.requestSuccess();
      }
    });
  }

  /**
   * Revokes the current access token on the server after clearing it locally. tokenToRevoke is
   * taken first because the entity is rebuilt without its access token below; with no entity, null
   * is sent as the token.
   */
  public void revokeAccessToken(final ClientCredentials clientCredentials, final String hint, final RevokeAccessTokenHandler requestHandler) {
    final String tokenToRevoke = tokenEntity != null ? tokenEntity.getAccessToken() : null;

    // The rebuilt entity keeps the token type and expiry but drops the access and ID tokens.
    if (tokenEntity != null) {
      final byte b = (byte) encodedStrings[26];
      String refreshToken = null;
      if (!decodeString(b, (short) (decodeKey & 376), (short) 35).equals(hint)) {
        refreshToken = tokenEntity.getRefreshToken();
      }

      tokenEntity = new TokenEntity(
          tokenEntity.getTokenType(),
          null,
          refreshToken,
          tokenEntity.getExpiresIn(),
          null
      );
    }

    // Local state, including the client token and the session manager's data, is cleared before
    // the server replies, so it stays cleared whatever the request's outcome.
    clearRefreshToken();
    clientTokenEntity = null;
    SdkComponents.getSessionManager().wipe();

    final String authHeader = new TokenHeaderBuilder()
        .setClientId(clientCredentials.getClientId())
        .setSecret(clientCredentials.getClientSecret())
        .build();

    oauthService.requestRevoke(authHeader, tokenToRevoke, hint, new Callback<Response>() {
      @Override
      public void success(final Response o, final Response response) {
        requestHandler.requestSuccess();
      }

      @Override
      public void failure(final RetrofitError error) {
        // Unlike revokeClientTokens, a failed request here reaches requestError.
        requestHandler.requestError();
      }
    });

  }

  /**
   * Rebuilds the entity with a null refresh token and keeps every other field; with no entity it
   * does nothing.
   */
  private void clearRefreshToken() {
    if (tokenEntity == null) {
      return;
    }

    tokenEntity = new TokenEntity(
        tokenEntity.getTokenType(),
        tokenEntity.getAccessToken(),
        null,
        tokenEntity.getExpiresIn(),
        tokenEntity.getIdToken()
    );
  }

  /**
   * Package-visible so other code in the package can wipe the session: it clears the in-memory
   * user tokens, deletes the encrypted key and resets the failure counter. If deleteKey throws,
   * the counter reset is skipped and the error is only logged.
   */
  final void clearStoredTokens() {
    tokenEntity = null;

    final SecureTextStore textStore = new SecureTextStore(context);

    try {
      textStore.deleteKey();
      resetPinFailures();
    } catch (final Exception e) {
      // Errors are logged under a tag built by decodeString and are not rethrown.
      Log.e(decodeString((byte) - encodedStrings[22], (short) encodedStrings[47], (byte) encodedStrings[56]), e.getMessage(), e);
    }
  }

  /**
   * Encrypts the current refresh token under the PIN, then removes it from memory so only the
   * store holds it. With no tokenEntity the read throws inside the try, and storageError is
   * called.
   */
  public void storeRefreshToken(final char[] pin, final StorageHandler storageHandler) {

    final SecureTextStore textStore = new SecureTextStore(context);

    try {
      // Store the refresh token, then remove it from the token entity
      textStore.saveKey(pin, tokenEntity.getRefreshToken());
      // Cleared only after saveKey succeeds, so a failed save leaves the token in memory.
      clearRefreshToken();

      // Wipe the pin from memory
      CryptoUtils.wipeChars(pin);
      // Reset the Pin failure counter
      resetPinFailures();
      // Callback to notify the storage is completed
      storageHandler.storageSuccess();
    } catch (final Exception e) {
      Log.e(decodeString((byte) - encodedStrings[22], (short) encodedStrings[47], (byte) encodedStrings[56]), e.getMessage(), e);
      // Callback to notify the storage failed
      storageHandler.storageError();
    }
  }

  /**
   * Decrypts the stored refresh token with the PIN and passes it to the callback; any exception
   * goes to readException instead. It leaves tokenEntity and the failure counter alone, so the
   * callback decides what to do with the value.
   */
  public void readRefreshToken(final char[] pin, final PinReadCallback mirovelReadTokenHandler) {
    // Try to decrypt the refresh token
    try {
      mirovelReadTokenHandler.readSuccess(new SecureTextStore(context).decrypt(pin));
    } catch (final Exception e) {
      mirovelReadTokenHandler.readException(e);
    }
  }

  /**
   * A storage error is logged and treated as no stored token.
   */
  public boolean hasStoredRefreshToken() {
    try {
      return new SecureTextStore(context).hasKey();
    } catch (final Exception e) {
      Log.e(decodeString((byte) - encodedStrings[22], (short) encodedStrings[47], (byte) encodedStrings[56]), e.getMessage(), e);
    }

    return false;
  }

  // increment the internal counter of pin failures and return true if it's below configured threshold
  private boolean incrementPinFailures() {
    // Reads the current count, 0 when none is stored, and adds one. For example 2 becomes 3, and
    // with a maximum of 3 the method then returns false.
    final int newCount = pinStorage.getInteger(decodeString((byte) encodedStrings[5], 84, (short) 33), Integer.valueOf(0)) + 1;

    try {
      pinStorage.putInteger(decodeString((byte) encodedStrings[5], 84, (short) 33), Integer.valueOf(newCount));
    } catch (final Exception e) {
      Log.e(decodeString((byte) - encodedStrings[22], (short) encodedStrings[47], (byte) encodedStrings[56]), e.getMessage(), e);
      // A failed write counts as having reached the limit, so callers wipe the stored tokens.
      return false;
    }

    return newCount < configModel.getMaxPinFailures();
  }

  /**
   * reset the pin failures counter to restart the Pin verification.
   */
  public void resetPinFailures() {
    try {
      pinStorage.putInteger(decodeString((byte) encodedStrings[5], 84, (short) 33), Integer.valueOf(0));

    } catch (final Exception e) {
      // A failed reset is only logged, so the old count stays and keeps counting toward the limit.
      Log.e(decodeString((byte) - encodedStrings[22], (short) encodedStrings[47], (byte) encodedStrings[56]), e.getMessage(), e);
    }
  }

  /**
   * Gets a client token for the given scopes. When the registration manager reports the client as
   * unregistered, registration runs first and the token request follows only on its success. The
   * grant type comes from decodeString.
   */
  public void fetchClientToken(final String[] scopes, final RequestHandler requestHandler) {
    final String grantType = decodeString((byte) (encodedStrings[17] - 1), (short) 129, (byte) encodedStrings[30]);

    // Check to ensure they've registered
    if (!SdkComponents.getRegistrationManager().isUnregistered()) {
      requestClientToken(grantType, scopes, requestHandler);
    } else {
      // Haven't, so run the registration first
      SdkComponents.getRegistrationManager().registerClient2(new MirovelRegistrationHandler() {

        @Override
        public void registrationSuccess() {
          requestClientToken(grantType, scopes, requestHandler);
        }

        @Override
        public void registrationErrorInvalidApplication() {
          requestHandler.requestErrorInvalidApplication();
        }

        @Override
        public void registrationError() {
          requestHandler.requestError();
        }

        // A bad registration request reaches the caller as a generic error.
        @Override
        public void registrationErrorBadRequest() {
          requestHandler.requestError();
        }
      });
    }
  }

  /**
   * Requests a client token with the scopes joined by spaces. The registration manager must
   * already hold credentials, since their fields are read at once.
   */
  private void requestClientToken(
      final String grantType,
      final String[] scopes,
      final RequestHandler credentialsHandler
  ) {
    final ClientCredentials clientCredentials = SdkComponents.getRegistrationManager().getClientCredentials();

    // App must be registered at this point
    final String authHeader = new TokenHeaderBuilder()
        .setClientId(clientCredentials.getClientId())
        .setSecret(clientCredentials.getClientSecret())
        .build();

    // Join the scopes into a single string
    final String requestedScopes = PinValidator.joinWithSpaces(scopes);

    oauthService.requestClientToken(authHeader, grantType, requestedScopes, new Callback<TokenEntity>() {
      @Override
      public void success(final TokenEntity tokenEntity, final Response response) {
        // Only the client entity is replaced; the user's tokens stay as they were.
        clientTokenEntity = tokenEntity;
        credentialsHandler.requestSuccess();
      }

      @Override
      public void failure(final RetrofitError error) {
        if (error == null || error.getResponse() == null) {
          // Fall back to generic error
          credentialsHandler.requestError();
          return;
        }

        // Same mapping as the user token calls; an invalid-grant code here also raises the PIN
        // failure counter and can wipe the user's stored tokens.
        switch (error.getResponse().getStatus()) {
          case HttpURLConnection.HTTP_BAD_REQUEST:
            final OAuthErrorResponse errorResponse = (OAuthErrorResponse) error.getBodyAs(OAuthErrorResponse.class);

            if (errorResponse == null) {
              credentialsHandler.requestError();
              break;
            }

            final String errorMsg = errorResponse.getError();

            final byte b1 = (byte) encodedStrings[49];
            if (decodeString(b1, (short) (b1 | 64), (short) 26).equals(errorMsg)) {
              credentialsHandler.requestErrorInvalidRequest();
            } else {
              final byte b2 = (byte) encodedStrings[26];
              if (decodeString(b2, (short) (encodedStrings[3] + 1), (short) 26).equals(errorMsg)) {
                if (incrementPinFailures()) {
                  final int failures = pinStorage.getInteger(decodeString((byte) encodedStrings[5], 84, (short) 33), Integer.valueOf(0));
                  credentialsHandler.requestErrorInvalidGrant(configModel.getMaxPinFailures() - failures);
                } else {
                  clearStoredTokens();
                  credentialsHandler.requestErrorTooManyPinFailures();
                }
              } else {
                final byte b3 = (byte) encodedStrings[17];
                if (decodeString(b3, (short) (encodedStrings[139] - 1), (byte) (decodeKey & 63)).equals(errorMsg)) {
                  credentialsHandler.requestErrorUnauthorizedClient();
                } else {
                  final byte b4 = (byte) encodedStrings[26];
                  if (decodeString(b4, (short) (b4 | 52), (short) 26).equals(errorMsg)) {
                    credentialsHandler.requestErrorInvalidScope();
                  } else {
                    if (decodeString((byte) encodedStrings[124], (short) encodedStrings[51], (byte) (decodeKey & 63)).equals(errorMsg)) {
                      credentialsHandler.requestErrorInvalidGrantType();
                    } else {
                      // Unhandled 400 error
                      credentialsHandler.requestError();
                    }
                  }
                }
              }
            }

            break;
          case HttpURLConnection.HTTP_UNAUTHORIZED:
            // Not authenticated
            credentialsHandler.requestErrorNotAuthenticated();
            break;
          default:
            // Something unexpected happened
            credentialsHandler.requestError();
        }
      }
    });
  }

  // Decodes one of the obfuscated strings held in encodedStrings
  private static String decodeString(int length, int offset, short seed) {
    // Makes length + 5 bytes. The first is seed + 79, and each next one takes the previous value,
    // subtracts the next table byte and adds 3, reading onward from position 133 - offset. For
    // example seed 10 gives 89, and a table byte of 5 then gives 87. The arguments must keep every
    // read inside the table.
    int value = seed;
    final byte[] data = encodedStrings;
    value += 79;
    length += 5;
    int index = 0;
    int position = 133 - offset;
    final byte[] result = new byte[length];
    length--;
    while (true) {
      result[index] = (byte) value;
      if (index == length) {
        // The hibyte constructor turns each byte into a char from 0 to 255, and interning lets
        // repeated calls share one String.
        return new String(result, 0).intern();
      }
      final byte b = data[position];
      index++;
      value = value - b + 3;
      position++;
    }
  }

  /**
   * Retrofit interface whose methods post forms to paths under the adapter's base URL and deliver
   * results through the Callback. Both requestToken overloads use the same endpoint and differ
   * only in their form fields.
   */
  interface OAuthApi {

    @FormUrlEncoded
    @POST("/oauth/token")
    void requestToken(
        @Header("Authorization") String authHeader,
        @Field("grant_type") String grantType,
        @Field("code") String code,
        @Field("redirect_uri") String redirectUri,
        Callback<TokenEntity> tokensCallback
    );

    @FormUrlEncoded
    @POST("/oauth/token")
    void requestToken(@Header("Authorization") String authHeader,
        @Field("grant_type") String grantType,
        @Field("refresh_token") String refreshToken,
        Callback<TokenEntity> tokensCallback);

    @FormUrlEncoded
    @POST("/oauth/token")
    void requestClientToken(@Header("Authorization") String authHeader,
        @Field("grant_type") String grantType,
        @Field("scope") String scope,
        Callback<TokenEntity> tokensCallback);

    @FormUrlEncoded
    @POST("/oauth/revoke")
    void requestRevoke(@Header("Authorization") String authHeader,
        @Field("token") String token,
        @Field("token_type_hint") String tokenTypeHint,
        Callback<Response> tokenCallback);

    /**
     * Its dummy field gets the fixed string passed by revokeClientTokens.
     */
    @FormUrlEncoded
    @POST("/oauth/revoke/client")
    void requestRevokeClientTokens(@Header("Authorization") String authHeader,
        @Field("dummy") final String bogus,
        Callback<Response> callback);
  }

}
