/*
 * Holds the OAuth tokens for a client and drives the token endpoint: exchanging an authorization
 * grant, refreshing, client-credentials login and revocation. Each call runs through asynchronous
 * Retrofit callbacks that report to handler interfaces. The user access token, the client token
 * and the parsed ID token live in memory. The refresh token can be saved to a password-protected
 * key store and reloaded later so that a refresh request can run. A saved PIN attempt counter
 * limits failures and supplies the remaining count on the invalid_grant error path. Client login
 * first registers the client through the shared DCR model when needed.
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

  /**
   * Creates the Retrofit client for the OAuth endpoints from the configuration and opens the
   * preferences store that keeps the PIN attempt counter.
   */
  public OAuthModel(final MirovelClientConfigModel configModel, final OpenIdConnectModel openIdConnectModel, final Context context) {
    this.configModel = configModel;
    this.openIdConnectModel = openIdConnectModel;
    this.context = context;
    oAuthClient = RetrofitUtils.getRestAdapter(configModel, RetrofitClientProvider.getRetrofitClient()).create(OAuthClient.class);
    storage = new SharedPreferencesStorage(context, "mirovelPinAttempts");
  }

  private static final String TAG = "OAuthModel";
  private static final String PIN_ATTEMPTS = "pinAttempts";

  private final SharedPreferencesStorage storage;
  private final Context context;

  private final OAuthClient oAuthClient;
  private final MirovelClientConfigModel configModel;
  private final OpenIdConnectModel openIdConnectModel;

  /**
   * Token of the signed-in user. Each successful grant or refresh replaces it whole, and it is
   * rebuilt with fields removed when tokens are cleared or the ID token is split off.
   */
  private AccessToken accessToken;
  /**
   * Token from the client-credentials request, kept apart from the user token. Both revoke calls
   * drop it.
   */
  private AccessToken clientToken;
  /**
   * Parsed ID token from the last grant reply that carried one. It is also handed to the OpenID
   * Connect model for storage.
   */
  private JOSEObject idToken;

  private OpenIdUser openIdUser;

  public boolean hasAccessToken() {
    return accessToken != null && accessToken.getAccessToken() != null;
  }

  public boolean hasClientToken() {
    return clientToken != null && clientToken.getAccessToken() != null;
  }

  /**
   * && binds tighter than ||, so this is true when the in-memory token carries a refresh token or,
   * failing that, the key store holds one. A null accessToken with a stored token still gives
   * true.
   */
  public boolean hasRefreshToken() {
    return accessToken != null && accessToken.getRefreshToken() != null || hasRefreshTokenInKeyStore();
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

  /**
   * On success the returned token replaces the current one, and any ID token inside it is parsed
   * before the handler hears of success. Failures go through the shared status mapping.
   */
  public void requestTokenByGrant(final AuthorizationGrant authorizationGrant, final OAuthClientCredentials oAuthClientCredentials,
                                  final MirovelTokenRequestHandler requestHandler) {
    final String authorizationHeader = new AuthenticationHeaderBuilder().withUsername(oAuthClientCredentials.getClientId())
        .withPassword(oAuthClientCredentials.getClientSecret())
        .build();

    oAuthClient.requestToken(authorizationHeader, authorizationGrant.getGrantType(), authorizationGrant.getAuthorizationCode(),
        authorizationGrant.getRedirectURI(),
        new Callback<AccessToken>() {
          @Override
          public void success(final AccessToken accessToken, final Response response) {
            OAuthModel.this.accessToken = accessToken;
            retrieveIdToken(requestHandler);
          }

          @Override
          public void failure(final RetrofitError error) {
            handleTokenRequestFailure(error, requestHandler);
          }
        });
  }

  /**
   * With an ID token present, the handler result follows the parse outcome, and the raw ID token
   * is then stripped from the held access token. Without one, success is reported at once.
   */
  private void retrieveIdToken(final MirovelTokenRequestHandler requestHandler) {
    if (accessToken.getIdToken() != null) {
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

  private void setAndStoreIdToken(final JOSEObject idToken) {
    this.idToken = idToken;
    openIdConnectModel.storeIdToken(idToken);
  }

  /**
   * Needs an accessToken that holds a refresh token, either from an earlier grant or from
   * loadRefreshToken. The reply replaces the whole token and, unlike the grant path, is not
   * checked for an ID token.
   */
  public void requestTokenRefresh(final OAuthClientCredentials oAuthClientCredentials,
                                  final String grantType,
                                  final MirovelTokenRequestHandler requestHandler) {
    final String authorizationHeader = new AuthenticationHeaderBuilder().withUsername(oAuthClientCredentials.getClientId())
        .withPassword(oAuthClientCredentials.getClientSecret())
        .build();

    oAuthClient.requestToken(authorizationHeader, grantType, accessToken.getRefreshToken(), new Callback<AccessToken>() {
      @Override
      public void success(final AccessToken accessToken, final Response response) {
        OAuthModel.this.accessToken = accessToken;
        requestHandler.requestSuccess();
      }

      @Override
      public void failure(final RetrofitError error) {
        handleTokenRequestFailure(error, requestHandler);
      }
    });
  }

  /**
   * The local refresh token, attempt counter and client token are cleared before the network call,
   * so the device is signed out whatever the server answers.
   */
  public void requestRevokeRefreshToken(final OAuthClientCredentials oAuthClientCredentials, final MirovelRequestHandler requestHandler) {
    clearRefreshTokenAndResetAttempts();
    clearClientCode();

    final String authorizationHeader = new AuthenticationHeaderBuilder().withUsername(oAuthClientCredentials.getClientId())
        .withPassword(oAuthClientCredentials.getClientSecret())
        .build();

    oAuthClient.requestRevokeClientTokens(authorizationHeader, new Callback<Response>() {
      @Override
      public void success(final Response result, final Response response) {
        requestHandler.requestSuccess();
      }

      @Override
      public void failure(final RetrofitError error) {
        // the local tokens are already cleared, so a failed revoke is reported as success
        requestHandler.requestSuccess();
      }
    });

  }

  /**
   * The token value is read before clearAccessToken wipes it. The server therefore receives the
   * old access token while local state is already cleared, and a failed call reports an error.
   */
  public void requestRevoke(final OAuthClientCredentials oAuthClientCredentials,
                            final String tokenTypeHint,
                            final MirovelRequestHandler requestHandler) {
    final String accessTokenToRevoke = getAccessToken();
    clearAccessToken(tokenTypeHint);
    clearClientCode();

    final String authorizationHeader = new AuthenticationHeaderBuilder().withUsername(oAuthClientCredentials.getClientId())
        .withPassword(oAuthClientCredentials.getClientSecret())
        .build();

    oAuthClient.requestRevoke(authorizationHeader, accessTokenToRevoke, tokenTypeHint, new Callback<Response>() {
      @Override
      public void success(final Response result, final Response response) {
        requestHandler.requestSuccess();
      }

      @Override
      public void failure(final RetrofitError error) {
        requestHandler.requestError();
      }
    });
  }

  /**
   * A null error, or one without a response such as a network failure, gets the generic error. A
   * 400 is mapped by the OAuth error code in its body, a 401 goes to not authenticated, and any
   * other status to the generic error. Example: a 400 with invalid_grant, a maximum of 5 and 2
   * stored attempts reports 3 remaining.
   */
  private void handleTokenRequestFailure(final RetrofitError error, final MirovelTokenRequestHandler requestHandler) {
    if (error == null || error.getResponse() == null) {
      requestHandler.requestError();
      return;
    }

    switch (error.getResponse().getStatus()) {
      case 400:
        final OauthRequestError oauthRequestError = (OauthRequestError) error.getBodyAs(OauthRequestError.class);
        if (oauthRequestError == null) {
          requestHandler.requestError();
        } else if ("invalid_request".equals(oauthRequestError.getError())) {
          requestHandler.requestErrorInvalidRequest();
        } else if ("invalid_grant".equals(oauthRequestError.getError())) {
          requestHandler.requestErrorInvalidGrant(getRemainingAttempts());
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
    }
  }

  /**
   * Keeps the token type and lifetime but drops the access token value. The refresh token survives
   * unless the hint is refresh_token. The hint must be non-null once a token is held, because
   * equals is called on it.
   */
  private void clearAccessToken(final String tokenTypeHint) {
    if (accessToken == null) {
      return;
    }
    final String tokenType = accessToken.getTokenType();
    final int expiresIn = accessToken.getExpiresIn();

    String refreshToken = null;

    if (!tokenTypeHint.equals("refresh_token")) {
      refreshToken = accessToken.getRefreshToken();
    }

    accessToken = new AccessToken(tokenType, null, refreshToken, expiresIn, null);
  }

  /**
   * Rebuilds the token from its other four fields with null in the last slot, so the raw ID token
   * no longer stays in memory after parsing. Requires accessToken to be non-null.
   */
  private void removeIdTokenFromAccessToken() {
    final String tokenType = this.accessToken.getTokenType();
    final int expiresIn = this.accessToken.getExpiresIn();
    final String refreshToken = this.accessToken.getRefreshToken();
    final String accessToken = this.accessToken.getAccessToken();

    this.accessToken = new AccessToken(tokenType, accessToken, refreshToken, expiresIn, null);
  }

  /**
   * resetAttempts runs only if the key-store delete succeeds. A failure is logged and leaves the
   * counter as it was, although the in-memory token is already null.
   */
  void clearRefreshTokenAndResetAttempts() {
    accessToken = null;
    final RefreshTokenStore secretStore = new RefreshTokenStore(context);

    try {
      secretStore.deleteFromKeyStore();
      resetAttempts();
    }
    catch (final Exception e) {
      Log.e(TAG, e.getMessage(), e);
    }
  }

  private void clearClientCode() {
    clientToken = null;
  }

  // Storage

  public void storeRefreshToken(final char[] encryptionPassword, final MirovelStoreTokenHandler storeTokenHandler) {
    // Encrypts the current refresh token under the given password, then wipes the password array
    // and resets the attempt counter. Any exception, including one from a missing accessToken, is
    // logged and reported as a storage error.
    try {
      final RefreshTokenStore refreshTokenStore = new RefreshTokenStore(context);
      refreshTokenStore.storeInKeyStore(encryptionPassword, accessToken.getRefreshToken());
      CipherUtils.wipe(encryptionPassword);
      resetAttempts();
      storeTokenHandler.storageSuccess();
    } catch (final Exception e) {
      Log.e(TAG, e.getMessage(), e);
      storeTokenHandler.storageError();
    }
  }

  /**
   * Replaces the in-memory token with one that carries only the stored refresh token and a zero
   * lifetime, which is the value requestTokenRefresh reads next.
   */
  public void loadRefreshToken(final char[] password, final MirovelReadTokenHandler mirovelReadTokenHandler) {
    getRefreshToken(password, new MirovelRetrieveTokenHandler() {
      @Override
      public void readSuccess(final String refreshToken) {
        accessToken = new AccessToken(null, null, refreshToken, 0, null);
        mirovelReadTokenHandler.readSuccess();
      }

      @Override
      public void readException(final Exception exception) {
        mirovelReadTokenHandler.readException(exception);
      }
    });
  }

  /**
   * Reads the saved refresh token with the password. Any failure reaches the handler as an
   * exception instead of being thrown to the caller.
   */
  public void getRefreshToken(final char[] password, final MirovelRetrieveTokenHandler retrieveTokenHandler) {
    try {
      final RefreshTokenStore refreshTokenStore = new RefreshTokenStore(context);
      final String refreshToken = refreshTokenStore.loadFromKeyStore(password);
      retrieveTokenHandler.readSuccess(refreshToken);
    } catch (final Exception e) {
      retrieveTokenHandler.readException(e);
    }
  }

  /**
   * Any key-store exception is logged and treated as no saved token.
   */
  private boolean hasRefreshTokenInKeyStore() {
    try {
      final RefreshTokenStore secretStore = new RefreshTokenStore(context);
      return secretStore.existsInKeyStore();
    } catch (final Exception e) {
      Log.e(TAG, e.getMessage(), e);
      return false;
    }
  }

  // PIN attempts

  public boolean checkAndIncrementAttempt() {
    // Returns false once the stored count reaches the configured maximum; otherwise it stores the
    // count plus one and returns true. Example: with a maximum of 3, stored counts 0, 1 and 2 each
    // allow a call and raise the count, ending at 3, after which calls return false. A failed
    // write also returns false.
    final int attempts = storage.loadIntFromStorage(PIN_ATTEMPTS, 0);

    if (attempts >= configModel.getMaxPinFailures()) {
      return false;
    }

    try {
      storage.addIntToStorage(PIN_ATTEMPTS, attempts + 1);
    } catch (final Exception exception) {
      Log.e(TAG, exception.getMessage(), exception);
      return false;
    }

    return true;
  }

  /**
   * Remaining tries are the configured maximum minus the stored count: with a maximum of 5 and 2
   * stored, this gives 3.
   */
  public int getRemainingAttempts() {
    final int attempts = storage.loadIntFromStorage(PIN_ATTEMPTS, 0);
    return configModel.getMaxPinFailures() - attempts;
  }

  /**
   * Write failures are only logged, so callers are not told when the counter keeps its old value.
   */
  public void resetAttempts() {
    try {
      storage.addIntToStorage(PIN_ATTEMPTS, 0);
    } catch (final Exception exception) {
      Log.e(TAG, exception.getMessage(), exception);
    }
  }

  // Register and login client

  public void authorizeClient(final String grantType, final String[] scopes, final MirovelTokenRequestHandler credentialsHandler) {
    // Uses the shared provider's DCR model, so the provider must be set up first. An unregistered
    // client is registered, and the token request follows only when registration succeeds.
    if (MirovelClientModelProvider.getDCRModel().isNotRegistered()) {
      MirovelClientModelProvider.getDCRModel().registerClient(new MirovelDynamicClientRegistrationHandler() {
        @Override
        public void registrationSuccess() {
          getClientCredentials(grantType, scopes, credentialsHandler);
        }

        @Override
        public void registrationError() {
          credentialsHandler.requestError();
        }
      });
      return;
    }

    getClientCredentials(grantType, scopes, credentialsHandler);
  }

  /**
   * Builds the credentials header from the registered client's id and secret and joins the scopes
   * into one string. The reply is kept as the client token, not the user token.
   */
  private void getClientCredentials(final String grantType, final String[] scopes,
                                    final MirovelTokenRequestHandler credentialsHandler) {
    final String authorizationHeader = new AuthenticationHeaderBuilder().withUsername(
        MirovelClientModelProvider.getDCRModel().getOAuthClientCredentials().getClientId())
        .withPassword(MirovelClientModelProvider.getDCRModel().getOAuthClientCredentials().getClientSecret())
        .build();
    final String scopeString = ScopeUtil.buildScopeStringFrom(scopes);

    oAuthClient.requestClientToken(authorizationHeader, grantType, scopeString, new Callback<AccessToken>() {
      @Override
      public void success(final AccessToken accessToken, final Response response) {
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
   * Retrofit interface whose void methods taking a Callback run asynchronously. The two
   * requestToken overloads differ only in their fields: code and redirect_uri for a grant,
   * refresh_token for a refresh.
   */
  private interface OAuthClient {
    @POST("/oauth/token")
    @FormUrlEncoded
    void requestToken(@Header("Authorization") final String authorization,
                      @Field("grant_type") final String grantType,
                      @Field("code") final String authorizationCode,
                      @Field("redirect_uri") final String redirectUri,
                      final Callback<AccessToken> callback);

    @POST("/oauth/token")
    @FormUrlEncoded
    void requestToken(@Header("Authorization") final String authorization,
                      @Field("grant_type") final String grantType,
                      @Field("refresh_token") final String refreshToken,
                      final Callback<AccessToken> callback);

    @POST("/oauth/token")
    @FormUrlEncoded
    void requestClientToken(@Header("Authorization") final String authorization,
                            @Field("grant_type") final String grantType,
                            @Field("scope") final String scopes,
                            final Callback<AccessToken> callback);

    @POST("/oauth/revoke")
    @FormUrlEncoded
    void requestRevoke(@Header("Authorization") final String authorization,
                       @Field("token") final String token,
                       @Field("token_type_hint") final String type,
                       final Callback<Response> callback);

    /**
     * Having no form fields, this call gives the form content type only through the Content-Type
     * header.
     */
    @POST("/oauth/revoke/client")
    @Headers("Content-Type: application/x-www-form-urlencoded; charset=UTF-8")
    void requestRevokeClientTokens(@Header("Authorization") final String authorization,
                                   final Callback<Response> callback);
  }
}
