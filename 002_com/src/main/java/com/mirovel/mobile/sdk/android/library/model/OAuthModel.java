/*
 * Manages OAuth tokens for the SDK. It obtains a user access token from an authorization grant or
 * a refresh token, obtains a client token through client credentials, and revokes tokens. Each of
 * these is an asynchronous Retrofit call on the private OAuthClient interface, and the outcome is
 * reported through handler callbacks. Tokens live in the accessToken and clientToken fields, and
 * the refresh token can be moved into a password-protected RefreshTokenStore and read back later.
 * Failed grants raise a PIN-attempt counter in SharedPreferencesStorage, and reaching the
 * configured maximum deletes the stored refresh token. requestTokenRefresh reads the refresh token
 * from accessToken, so it must be in memory first, for example via loadRefreshToken.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.nimbusds.jose.JOSEObject;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelDynamicClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelIdTokenParseHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelReadTokenHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelRetrieveTokenHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelStoreTokenHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.AccessToken;
import com.mirovel.mobile.sdk.android.library.model.entity.AuthorizationGrant;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OAuthClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.OauthRequestError;
import com.mirovel.mobile.sdk.android.library.model.entity.OpenIdUser;
import com.mirovel.mobile.sdk.android.library.security.storage.RefreshTokenStore;
import com.mirovel.mobile.sdk.android.library.internal.CipherUtils;
import com.mirovel.mobile.sdk.android.library.utils.AuthenticationHeaderBuilder;
import com.mirovel.mobile.sdk.android.library.utils.RetrofitUtils;
import com.mirovel.mobile.sdk.android.library.utils.ScopeUtil;
import com.mirovel.mobile.sdk.android.library.utils.SharedPreferencesStorage;
import com.mirovel.mobile.sdk.android.library.utils.infinum.RetrofitClientProvider;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;

public class OAuthModel {

  private static final String TAG = "OAuthModel";

  /**
   * Key under which the count of failed grant attempts is kept in storage.
   */
  private static final String PIN_ATTEMPTS = "pinAttempts";

  private final OAuthClient oAuthClient;
  private final MirovelClientConfigModel configModel;
  private final OpenIdConnectModel openIdConnectModel;
  private final SharedPreferencesStorage storage;

  /**
   * User token state. It may hold only a refresh token after loadRefreshToken, or a null access
   * token with the refresh token kept after requestRevoke.
   */
  private AccessToken accessToken;
  /**
   * Token from the client-credentials flow, kept apart from the user token. Both revoke calls set
   * it to null.
   */
  private AccessToken clientToken;
  private JOSEObject idToken;
  private OpenIdUser openIdUser;
  private final Context context;

  public boolean hasAccessToken() {
    return accessToken != null && accessToken.getAccessToken() != null;
  }

  public boolean hasClientToken() {
    return clientToken != null && clientToken.getAccessToken() != null;
  }

  public boolean hasRefreshToken() {
    // Also true when memory holds nothing but the keystore has an entry, so a true result does not
    // mean requestTokenRefresh can run without loadRefreshToken first.
    return (accessToken != null && accessToken.getRefreshToken() != null) || hasRefreshTokenInKeyStore();
  }

  public String getAccessToken() {
    return accessToken != null ? accessToken.getAccessToken() : null;
  }

  public String getClientToken() {
    return clientToken != null ? clientToken.getAccessToken() : null;
  }

  public JOSEObject getIdToken() {
    return idToken;
  }

  public OAuthModel(final MirovelClientConfigModel configModel, final OpenIdConnectModel openIdConnectModel, final Context context) {
    this.configModel = configModel;
    this.openIdConnectModel = openIdConnectModel;
    this.context = context;
    // Retrofit builds an implementation of OAuthClient from its annotations, using the endpoint
    // settings in configModel.
    this.oAuthClient = RetrofitUtils.
        getRestAdapter(configModel, RetrofitClientProvider.getRetrofitClient()).create(OAuthClient.class);
    // The attempt counter lives in this named preferences storage rather than in a field.
    this.storage = new SharedPreferencesStorage(context, "mirovelPinAttempts");
  }

  /**
   * Retrieve AccessToken by provided AuthorizationGrant
   *
   * @param authorizationGrant authorizationGrant for the current request
   */
  public void requestTokenByGrant(AuthorizationGrant authorizationGrant,
                                  OAuthClientCredentials oAuthClientCredentials,
                                  final MirovelTokenRequestHandler requestHandler) {

    String loginHeader = new AuthenticationHeaderBuilder()
        .withUsername(oAuthClientCredentials.getClientId())
        .withPassword(oAuthClientCredentials.getClientSecret())
        .build();

    // Uses the four-field overload that sends grant type, authorization code and redirect URI,
    // authenticated with a header built from the client id and secret.
    oAuthClient.requestToken(
        loginHeader, authorizationGrant.getGrantType(), authorizationGrant.getAuthorizationCode(), authorizationGrant.getRedirectURI(),
        new Callback<AccessToken>() {
          @Override
          public void success(AccessToken accessToken, Response response) {
            // Replaces the whole token, including any refresh and id token. The handler is only
            // told of success after the id token has been handled.
            OAuthModel.this.accessToken = accessToken;
            retrieveIdToken(requestHandler);
          }

          @Override
          public void failure(RetrofitError error) {
            handleTokenRequestFailure(error, requestHandler);
          }
        }
    );
  }

  private void retrieveIdToken(final MirovelTokenRequestHandler requestHandler) {
    // Without an id token in the response there is nothing to parse, so success is reported at
    // once.
    if (accessToken.getIdToken() != null) {
      // The parsed token is kept both here and in openIdConnectModel. Whichever callback fires,
      // the raw id token string is then stripped from accessToken, so only the parsed form stays.
      setAndStoreIdToken(openIdConnectModel.parseIdToken(accessToken.getIdToken(), new MirovelIdTokenParseHandler() {
        @Override
        public void onSuccess() {
          requestHandler.requestSuccess();
          removeIdTokenFromAccessToken();
        }

        @Override
        public void onFailure() {
          requestHandler.requestError();
          removeIdTokenFromAccessToken();
        }
      }));
    } else {
      requestHandler.requestSuccess();
    }
  }

  private void setAndStoreIdToken(JOSEObject idToken) {
    this.idToken = idToken;
    this.openIdConnectModel.storeIdToken(idToken);
  }

  /**
   * Refresh AccessToken by the Refresh Token stored
   *
   * @param oAuthClientCredentials clientId & secret
   */
  public void requestTokenRefresh(OAuthClientCredentials oAuthClientCredentials, String grantType,
                                  final MirovelTokenRequestHandler requestHandler) {

    String loginHeader = new AuthenticationHeaderBuilder()
        .withUsername(oAuthClientCredentials.getClientId())
        .withPassword(oAuthClientCredentials.getClientSecret())
        .build();

    oAuthClient.requestToken(loginHeader, grantType, accessToken.getRefreshToken(),
        new Callback<AccessToken>() {
          @Override
          public void success(AccessToken accessToken, Response response) {
            // A successful refresh resets the PIN counter, using the model held by
            // MirovelClientModelProvider rather than this instance.
            MirovelClientModelProvider.getOAuthModel().resetAttempts();
            OAuthModel.this.accessToken = accessToken;
            requestHandler.requestSuccess();
          }

          @Override
          public void failure(RetrofitError error) {
            // On failure the in-memory token is discarded, so hasAccessToken is false afterwards.
            // An invalid_grant answer also counts as a failed attempt in
            // handleTokenRequestFailure.
            OAuthModel.this.accessToken = null;
            handleTokenRequestFailure(error, requestHandler);
          }
        }
    );
  }

  public void requestRevokeRefreshToken(OAuthClientCredentials oAuthClientCredentials, final MirovelRequestHandler requestHandler) {
    // Local state is cleared before the network call, so the keystore entry, the attempt counter
    // and the client token are gone whatever the server answers.
    clearRefreshTokenAndResetAttempts();
    clearClientCode();

    String loginHeader = new AuthenticationHeaderBuilder()
        .withUsername(oAuthClientCredentials.getClientId())
        .withPassword(oAuthClientCredentials.getClientSecret())
        .build();

    oAuthClient.requestRevokeClientTokens(loginHeader,
        new Callback<Response>() {
          @Override
          public void success(Response result, Response response) {
            requestHandler.requestSuccess();
          }

          @Override
          public void failure(RetrofitError error) {
            //We ignore this error
            requestHandler.requestSuccess();
          }
        });
  }

  public void requestRevoke(OAuthClientCredentials oAuthClientCredentials, String tokenTypeHint, final MirovelRequestHandler requestHandler) {
    // Captured before clearing, because clearAccessToken replaces the field with one whose access
    // token value is null.
    String accessToken = OAuthModel.this.getAccessToken();
    clearAccessToken(tokenTypeHint);
    // clearAccessToken returns early when there is no token, which leaves accessToken null.
    // clearRefreshToken then also returns early and leaves it null.
    clearRefreshToken();
    clearClientCode();

    String loginHeader = new AuthenticationHeaderBuilder()
        .withUsername(oAuthClientCredentials.getClientId())
        .withPassword(oAuthClientCredentials.getClientSecret())
        .build();

    oAuthClient.requestRevoke(loginHeader, accessToken, tokenTypeHint,
        new Callback<Response>() {
          @Override
          public void success(Response result, Response response) {
            requestHandler.requestSuccess();
          }

          @Override
          public void failure(RetrofitError error) {
            requestHandler.requestError();
          }
        });
  }

  private void handleTokenRequestFailure(RetrofitError error, final MirovelTokenRequestHandler requestHandler) {

    // Without a response there is no HTTP status to inspect, as when the request never reached the
    // server, so only the generic error can be reported.
    if (error == null || error.getResponse() == null) {
      requestHandler.requestError();
      return;
    }

    switch (error.getResponse().getStatus()) {
      case 400:
        // A 400 body is read as an OAuth error object, and its error code string selects the
        // callback. A missing body or an unknown code falls back to requestError.
        OauthRequestError oauthRequestError = (OauthRequestError) error.getBodyAs(OauthRequestError.class);
        if (oauthRequestError == null) {
          requestHandler.requestError();
        } else if ("invalid_request".equals(oauthRequestError.getError())) {
          requestHandler.requestErrorInvalidRequest();
        } else if ("invalid_grant".equals(oauthRequestError.getError())) {
          // Example with a maximum of 3: the first and second failures store 1 and 2 and report 2
          // and 1 remaining. The third stores 3, the check fails, and the else branch runs.
          if (incrementAndCheckAttempt()) {
            requestHandler.requestErrorInvalidGrant(getRemainingAttempts());
          } else {
            // Once the limit is reached, the user token is dropped, the keystore entry deleted and
            // the counter set back to 0 before the handler is told.
            clearRefreshTokenAndResetAttempts();
            requestHandler.requestErrorTooManyPinFailures();
          }
        } else if ("unauthorized_client".equals(oauthRequestError.getError())) {
          requestHandler.requestErrorUnauthorizedClient();
        } else if ("invalid_scope".equals(oauthRequestError.getError())) {
          requestHandler.requestErrorInvalidScope();
        } else if ("unsupported_grant_type".equals(oauthRequestError.getError())) {
          requestHandler.requestErrorInvalidGrantType();
        } else {
          requestHandler.requestError();
        }
        break;
      case 401:
        requestHandler.requestErrorNotAuthenticated();
        break;
      default:
        requestHandler.requestError();
        break;
    }
  }

  private void clearAccessToken(final String tokenTypeHint) {
    if (accessToken == null) {
      return;
    }

    String tokenType = accessToken.getTokenType();
    int expiresIn = accessToken.getExpiresIn();
    // Example: hint "access_token" keeps the refresh token, while hint "refresh_token" drops it
    // too. Token type and expiry are always kept, and the id token is always dropped.
    String refreshToken = "refresh_token".equals(tokenTypeHint) ? null : accessToken.getRefreshToken();

    accessToken = new AccessToken(tokenType, null, refreshToken, expiresIn, null);
  }

  private void clearRefreshToken() {
    if (accessToken == null) {
      return;
    }
    // Rebuilds the token with every value except the refresh token.
    accessToken = new AccessToken(accessToken.getTokenType(), accessToken.getAccessToken(), null, accessToken.getExpiresIn(),
        accessToken.getIdToken());
  }

  private void removeIdTokenFromAccessToken() {
    // Reads straight from the field, so accessToken must be non-null here. That holds when called
    // from retrieveIdToken, which only runs after a token was stored.
    String tokenType = OAuthModel.this.accessToken.getTokenType();
    int expiresIn = OAuthModel.this.accessToken.getExpiresIn();
    String refreshToken = OAuthModel.this.accessToken.getRefreshToken();
    String accessToken = OAuthModel.this.accessToken.getAccessToken();

    OAuthModel.this.accessToken = new AccessToken(tokenType, accessToken, refreshToken, expiresIn, null);
  }

  void clearRefreshTokenAndResetAttempts() {
    // Drops the whole user token, not only its refresh part.
    accessToken = null;
    RefreshTokenStore secretStore = new RefreshTokenStore(context);
    try {
      secretStore.deleteFromKeyStore();
      // The counter is reset only after the keystore delete succeeds. Any exception skips the
      // reset and is only logged.
      resetAttempts();
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
    }
  }

  private void clearClientCode() {
    clientToken = null;
  }

  public void storeRefreshToken(char[] encryptionPassword, MirovelStoreTokenHandler storeTokenHandler) {
    try {
      RefreshTokenStore refreshTokenStore = new RefreshTokenStore(context);
      // Requires a token in memory. The refresh token is saved under the given password and then
      // removed from memory, so only the stored copy remains. The password array is wiped after a
      // successful store.
      refreshTokenStore.storeInKeyStore(encryptionPassword, accessToken.getRefreshToken());
      clearRefreshToken();
      CipherUtils.wipe(encryptionPassword);
      resetAttempts();
      storeTokenHandler.storageSuccess();
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
      storeTokenHandler.storageError();
    }
  }

  public void loadRefreshToken(char[] password, MirovelReadTokenHandler mirovelReadTokenHandler) {
    this.getRefreshToken(password, new MirovelRetrieveTokenHandler() {
      @Override
      public void readSuccess(String token) {
        // With nothing in memory, a holder is built with only the refresh token and expiry 0.
        // hasAccessToken stays false while hasRefreshToken becomes true.
        if (OAuthModel.this.accessToken == null) {
          OAuthModel.this.accessToken = new AccessToken(null, null, token, 0, null);
        } else {
          OAuthModel.this.accessToken = new AccessToken(OAuthModel.this.accessToken.getTokenType(),
              OAuthModel.this.accessToken.getAccessToken(), token, OAuthModel.this.accessToken.getExpiresIn(),
              OAuthModel.this.accessToken.getIdToken());
        }
        mirovelReadTokenHandler.readSuccess();
      }

      @Override
      public void readException(Exception exception) {
        mirovelReadTokenHandler.readException(exception);
      }
    });
  }

  public void getRefreshToken(char[] password, MirovelRetrieveTokenHandler retrieveTokenHandler) {
    try {
      RefreshTokenStore refreshTokenStore = new RefreshTokenStore(context);
      String refreshToken = refreshTokenStore.loadFromKeyStore(password);
      // Any exception from the store, including one raised while loading, is passed to
      // readException instead of being thrown.
      retrieveTokenHandler.readSuccess(refreshToken);
    } catch (Exception e) {
      retrieveTokenHandler.readException(e);
    }
  }

  public boolean hasRefreshTokenInKeyStore() {
    try {
      RefreshTokenStore secretStore = new RefreshTokenStore(context);
      return secretStore.existsInKeyStore();
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
      return false;
    }
  }

  public boolean incrementAndCheckAttempt() {
    // Starts from 0 when nothing has been stored yet.
    int attempts = storage.loadIntFromStorage(PIN_ATTEMPTS, 0);
    attempts++;
    try {
      storage.addIntToStorage(PIN_ATTEMPTS, attempts);
    } catch (Exception exception) {
      Log.e(TAG, exception.getMessage(), exception);
      // If the new count cannot be saved, the method answers as if the limit were reached, so
      // handleTokenRequestFailure clears the refresh token.
      return false;
    }
    // Example with a maximum of 5: the fourth failure stores 4 and returns true, and the fifth
    // stores 5 and returns false.
    return attempts < configModel.getMaxPinFailures();
  }

  public int getRemainingAttempts() {
    int attempts = storage.loadIntFromStorage(PIN_ATTEMPTS, 0);
    // Example: maximum 5 with 2 stored failures gives 3. The result is 0 once the stored count
    // reaches the maximum.
    return configModel.getMaxPinFailures() - attempts;
  }

  public void resetAttempts() {
    try {
      storage.addIntToStorage(PIN_ATTEMPTS, 0);
    } catch (Exception exception) {
      Log.e(TAG, exception.getMessage(), exception);
    }
  }

  /**
   * Retrieve a client access token. This method does
   * automatic Dynamic Client Registration if not yet done.
   * @param scopes requested scopes
   * @param tokenRequestHandler handler to pass result of the request processing to
   */
  public void authorizeClient(final String[] scopes, final MirovelTokenRequestHandler tokenRequestHandler) {
    authorizeClient("client_credentials", scopes, tokenRequestHandler);
  }

  public void authorizeClient(final String grantType, final String[] scopes, final MirovelTokenRequestHandler credentialsHandler) {
    // Dynamic client registration runs first when needed, and the token request only follows a
    // successful registration. Both bad-request and generic registration errors are reported as
    // requestError.
    if (MirovelClientModelProvider.getDCRModel().isNotRegistered()) {
      MirovelClientModelProvider.getDCRModel().registerClient(new MirovelDynamicClientRegistrationHandler() {
        @Override
        public void registrationSuccess() {
          getClientCredentials(grantType, scopes, credentialsHandler);
        }

        @Override
        public void registrationErrorInvalidApplication() {
          credentialsHandler.requestErrorInvalidApplication();
        }

        @Override
        public void registrationError() {
          credentialsHandler.requestError();
        }

        @Override
        public void registrationErrorBadRequest() {
          credentialsHandler.requestError();
        }
      });
      return;
    }
    getClientCredentials(grantType, scopes, credentialsHandler);
  }

  private void getClientCredentials(final String grantType, final String[] scopes, final MirovelTokenRequestHandler credentialsHandler) {
    // Credentials come from the registration model rather than from the caller, unlike the
    // user-token methods.
    OAuthClientCredentials clientCredentials = MirovelClientModelProvider.getDCRModel().getClientCredentialsOptionallyEncrypted();

    String loginHeader = new AuthenticationHeaderBuilder()
        .withUsername(clientCredentials.getClientId())
        .withPassword(clientCredentials.getClientSecret())
        .build();

    // The scope array is joined into the single scope form field by ScopeUtil.
    final String scopeString = ScopeUtil.buildScopeStringFrom(scopes);

    oAuthClient.requestClientToken(loginHeader, grantType, scopeString, new Callback<AccessToken>() {
      @Override
      public void success(final AccessToken accessToken, final Response response) {
        // Stored only in clientToken, leaving the user accessToken untouched.
        clientToken = accessToken;
        credentialsHandler.requestSuccess();
      }

      @Override
      public void failure(final RetrofitError error) {
        handleTokenRequestFailure(error, credentialsHandler);
      }
    });
  }

  /**
   * Retrofit 1 interface: each void method taking a Callback runs asynchronously and delivers its
   * result to that callback. Every token request posts form fields to /oauth/token, and the
   * overloads differ only in which fields they send.
   */
  private interface OAuthClient {

    @SuppressWarnings("SameParameterValue")
    @POST("/oauth/token")
    @FormUrlEncoded
    void requestToken(
        @Header("Authorization") String header,
        @Field("grant_type") String grantType,
        @Field("code") String authorizationCode,
        @Field("redirect_uri") String redirectUri,
        Callback<AccessToken> callback
    );

    /**
     * Refresh variant: the second field carries the refresh token instead of a code and redirect
     * URI.
     */
    @SuppressWarnings("SameParameterValue")
    @POST("/oauth/token")
    @FormUrlEncoded
    void requestToken(
        @Header("Authorization") String header,
        @Field("grant_type") String grantType,
        @Field("refresh_token") String refreshToken,
        Callback<AccessToken> callback
    );

    @SuppressWarnings("SameParameterValue")
    @POST("/oauth/token")
    @FormUrlEncoded
    void requestClientToken(
        @Header("Authorization") String header,
        @Field("grant_type") String grantType,
        @Field("scope") String scope,
        Callback<AccessToken> callback
    );

    /**
     * Sends the token to revoke together with an optional hint on its type.
     */
    @POST("/oauth/revoke")
    @FormUrlEncoded
    void requestRevoke(
        @Header("Authorization") String header,
        @Field("token") String accessToken,
        @Field("token_type_hint") String tokenTypeHint,
        Callback<Response> callback
    );

    @POST("/oauth/revoke/client")
    @Headers({"Content-Type: application/x-www-form-urlencoded; charset=UTF-8"})
    void requestRevokeClientTokens(@Header("Authorization") String header,
                                   Callback<Response> callback
    );
  }
}
