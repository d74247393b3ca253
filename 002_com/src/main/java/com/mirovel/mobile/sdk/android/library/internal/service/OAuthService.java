/*
 * Runs the client side of OAuth token flows over OAuthClient: authorization-code grants, refresh,
 * revocation and client-credentials tokens, each sent with a header built from a client id and
 * secret. Tokens land in OAuthModel as the user access token, client access token or id token, and
 * outcomes go to handler callbacks. Failed token requests are mapped to handler methods, first by
 * HTTP status and then by OAuth error code. authorizeClient registers the client through DCRModel
 * when storage holds no credentials, and otherwise validates it, before requesting the client
 * token. The most recently constructed instance is exposed through a static getter.
 */
package com.mirovel.mobile.sdk.android.library.internal.service;

import com.nimbusds.jose.JOSEObject;
import com.mirovel.mobile.sdk.android.library.internal.handlers.DynamicClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.IdTokenParseHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.RequestHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.TokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.ValidateClientHandler;
import com.mirovel.mobile.sdk.android.library.internal.model.DCRModel;
import com.mirovel.mobile.sdk.android.library.internal.model.OAuthModel;
import com.mirovel.mobile.sdk.android.library.internal.model.OpenIdConnectModel;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.AccessToken;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.AuthorizationGrant;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OAuthClientCredentials;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OauthRequestError;
import com.mirovel.mobile.sdk.android.library.internal.retrofit.OAuthClient;
import com.mirovel.mobile.sdk.android.library.internal.utils.AuthenticationHeaderBuilder;
import com.mirovel.mobile.sdk.android.library.internal.utils.ScopeUtil;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@Singleton
public class OAuthService {


  /**
   * Set by every constructor call; getInstance returns null until an instance has been built.
   */
  private static OAuthService instance;

  private final OAuthClient oAuthClient;
  private final OAuthCredentialsService oAuthCredentialsService;
  private final OpenIdConnectModel openIdConnectModel;
  private final DCRModel dcrModel;
  private final OAuthModel oAuthModel;

  public static OAuthService getInstance() {
    return instance;
  }

  @Inject
  public OAuthService(final OAuthClient oAuthClient, final OpenIdConnectModel openIdConnectModel, final DCRModel dcrModel,
      final OAuthModel oAuthModel, final OAuthCredentialsService oAuthCredentialsService) {
    this.openIdConnectModel = openIdConnectModel;
    this.oAuthClient = oAuthClient;
    this.dcrModel = dcrModel;
    this.oAuthModel = oAuthModel;
    this.oAuthCredentialsService = oAuthCredentialsService;

    instance = this;
  }

  /**
   * Exchanges the grant's code and redirect URI for tokens. On success the access token is stored
   * in OAuthModel before retrieveIdToken runs, because retrieveIdToken reads the id token back
   * from there.
   */
  public void requestTokenByGrant(final AuthorizationGrant authorizationGrant, OAuthClientCredentials oAuthClientCredentials,
      final TokenRequestHandler requestHandler) {
    String authorizationHeader = prepareAuthorizationHeader(oAuthClientCredentials);
    oAuthClient.requestToken(authorizationHeader, authorizationGrant.getGrantType(), authorizationGrant.getAuthorizationCode(),
        authorizationGrant.getRedirectURI(), new Callback<AccessToken>() {
          @Override
          public void success(final AccessToken accessToken, final Response response) {
            oAuthModel.setAccessTokenObject(accessToken);
            retrieveIdToken(requestHandler);
          }

          @Override
          public void failure(final RetrofitError error) {
            handleTokenRequestFailure(error, requestHandler);
          }
        }
    );
  }

  /**
   * Sends the refresh token that OAuthModel currently holds. A failure clears the stored access
   * token before the error is mapped, so after a failed refresh OAuthModel holds no access token.
   */
  public void requestTokenRefresh(OAuthClientCredentials oAuthClientCredentials, String grantType, String tokenTypeHint,
      final TokenRequestHandler requestHandler) {

    String authorizationHeader = prepareAuthorizationHeader(oAuthClientCredentials);
    oAuthClient.requestTokenRefresh(authorizationHeader, grantType, oAuthModel.getRefreshToken(), tokenTypeHint,
        new Callback<AccessToken>() {
          @Override
          public void success(final AccessToken accessToken, final Response response) {
            oAuthModel.setAccessTokenObject(accessToken);
            requestHandler.requestSuccess();
          }

          @Override
          public void failure(final RetrofitError error) {
            oAuthModel.setAccessTokenObject(null);
            handleTokenRequestFailure(error, requestHandler);
          }
        });
  }

  /**
   * Sends only the client's credentials and the hint. Both success and failure call
   * requestSuccess, so the handler never gets an error from this method.
   */
  public void requestRevokeClientToken(OAuthClientCredentials oAuthClientCredentials, String tokenTypeHint,
      final RequestHandler requestHandler) {
    final String authorizationHeader = prepareAuthorizationHeader(oAuthClientCredentials);
    oAuthClient.requestRevokeClientTokens(authorizationHeader, tokenTypeHint, new Callback<Response>() {
      @Override
      public void success(final Response result, final Response response) {
        requestHandler.requestSuccess();
      }

      @Override
      public void failure(final RetrofitError error) {
        requestHandler.requestSuccess();
      }
    });
  }

  /**
   * Unlike requestRevokeClientToken, a failure here reaches requestError.
   */
  public void requestRevoke(OAuthClientCredentials oAuthClientCredentials, final String tokenToRevoke, final String tokenTypeHint,
      final RequestHandler requestHandler) {
    String authorizationHeader = prepareAuthorizationHeader(oAuthClientCredentials);
    oAuthClient.requestRevoke(authorizationHeader, tokenToRevoke, tokenTypeHint, new Callback<Response>() {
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
   * Defaults the grant type to client_credentials.
   */
  public void authorizeClient(final String[] scopes, final TokenRequestHandler tokenRequestHandler) {
    authorizeClient("client_credentials", scopes, tokenRequestHandler);
  }

  /**
   * Registration is judged from storage only. After a successful registration,
   * getClientCredentials reads the newly stored credentials. The error variants other than invalid
   * application end in requestError.
   */
  public void authorizeClient(final String grantType, final String[] scopes, final TokenRequestHandler credentialsHandler) {
    if (oAuthCredentialsService.isNotRegistered()) {
      dcrModel.registerClient(new DynamicClientRegistrationHandler() {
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
    } else {
      validateClient(grantType, scopes, credentialsHandler);
    }
  }

  /**
   * Each validation outcome maps to a single handler call, except invalid client, which re-enters
   * authorizeClient; if storage still holds credentials, that path leads straight back here.
   */
  private void validateClient(final String grantType, final String[] scopes, final TokenRequestHandler credentialsHandler) {
    dcrModel.validateClient(new ValidateClientHandler() {
      @Override
      public void validationSuccess() {
        // Client was validated previously, go ahead and request/ re-request client token
        getClientCredentials(grantType, scopes, credentialsHandler);
      }

      @Override
      public void validationErrorInvalidClient() {
        // Validation error, try to register/ re-register the client
        authorizeClient(grantType, scopes, credentialsHandler);
      }

      @Override
      public void validationErrorInvalidApplication() {
        credentialsHandler.requestErrorInvalidApplication();
      }

      @Override
      public void validationErrorUnsupportedOS() {
        credentialsHandler.requestError();
      }

      @Override
      public void validationError() {
        credentialsHandler.requestError();
      }

      @Override
      public void validationLoopDetected() {
        credentialsHandler.requestError();
      }
    });
  }

  /**
   * Without an id token, success is reported at once. Otherwise success needs both the value
   * returned by parseIdToken and an onSuccess call. Whichever of the two comes second stores the
   * token, reports success and calls clearIdToken.
   */
  private void retrieveIdToken(final TokenRequestHandler requestHandler) {
    // Check if a id token is returned
    if (oAuthModel.getAccessTokenObject().getIdToken() != null) {
      // One-element arrays let the anonymous handler share the parsed token and the verified flag
      // with this method; both are read and written only while holding the lock on parsed.
      final JOSEObject[] parsed = new JOSEObject[1];
      final boolean[] verified = new boolean[1];
      JOSEObject idToken = openIdConnectModel
          .parseIdToken(oAuthModel.getAccessTokenObject().getIdToken(), new IdTokenParseHandler() {
            @Override
            public void onSuccess() {
              synchronized (parsed) {
                verified[0] = true;
                // Example: if parseIdToken calls onSuccess before it returns, parsed is still null
                // here, so only the flag is set and the code after the call does the storing.
                if (parsed[0] == null) {
                  return;
                }
              }
              setAndStoreIdToken(parsed[0]);
              requestHandler.requestSuccess();
              oAuthModel.clearIdToken();
            }

            // Reports the error without storing an id token; the access token set earlier stays in
            // OAuthModel.
            @Override
            public void onFailure() {
              requestHandler.requestError();
              oAuthModel.clearIdToken();
            }
          });
      // Runs right after parseIdToken returns, which may be before or after the parse callbacks
      // have run; only a verified id token is kept.
      synchronized (parsed) {
        parsed[0] = idToken;
        if (!verified[0]) {
          return;
        }
      }
      setAndStoreIdToken(idToken);
      requestHandler.requestSuccess();
      oAuthModel.clearIdToken();
    } else {
      requestHandler.requestSuccess();
    }
  }

  /**
   * Keeps the token in OAuthModel and also persists it through OpenIdConnectModel.
   */
  private void setAndStoreIdToken(final JOSEObject idToken) {
    oAuthModel.setIdToken(idToken);
    openIdConnectModel.storeIdToken(idToken);
  }

  /**
   * A missing error, or an error with no HTTP response such as a request that got no reply, maps
   * to the generic requestError.
   */
  private void handleTokenRequestFailure(final RetrofitError error, final TokenRequestHandler requestHandler) {
    if (error == null || error.getResponse() == null) {
      requestHandler.requestError();
    } else {
      handleTokenRequestFailureByStatusCode(error, requestHandler);
    }
  }

  /**
   * Only status 400 is examined further; 401 becomes requestErrorNotAuthenticated, and any other
   * status, for example 500, becomes requestError.
   */
  private void handleTokenRequestFailureByStatusCode(final RetrofitError error, final TokenRequestHandler requestHandler) {
    int statusCode = error.getResponse().getStatus();
    if (statusCode == 400) {
      handleTokenRequestFailureWithBadRequestCode(error, requestHandler);
    } else if (statusCode == 401) {
      requestHandler.requestErrorNotAuthenticated();
    } else {
      requestHandler.requestError();
    }
  }

  /**
   * Parses the error body as an OauthRequestError; if that yields null, the result is
   * requestError.
   */
  private void handleTokenRequestFailureWithBadRequestCode(final RetrofitError error, final TokenRequestHandler requestHandler) {
    OauthRequestError oauthRequestError = (OauthRequestError)error.getBodyAs(OauthRequestError.class);
    if (oauthRequestError == null) {
      requestHandler.requestError();
    } else {
      handleTokenRequestFailureByOauthErrorMessage(oauthRequestError.getError(), requestHandler);
    }
  }

  /**
   * Compares the OAuth error code exactly; a null code or any other value, for example
   * invalid_client, goes to requestError.
   */
  private void handleTokenRequestFailureByOauthErrorMessage(final String errorMessage, final TokenRequestHandler requestHandler) {
    if ("invalid_request".equals(errorMessage)) {
      requestHandler.requestErrorInvalidRequest();
    } else if ("invalid_grant".equals(errorMessage)) {
      requestHandler.requestErrorInvalidGrant();
    } else if ("unauthorized_client".equals(errorMessage)) {
      requestHandler.requestErrorUnauthorizedClient();
    } else if ("invalid_scope".equals(errorMessage)) {
      requestHandler.requestErrorInvalidScope();
    } else if ("unsupported_grant_type".equals(errorMessage)) {
      requestHandler.requestErrorInvalidGrantType();
    } else {
      requestHandler.requestError();
    }
  }

  /**
   * Uses getClientCredentialsOptionallyEncrypted, so the header carries the encrypted secret when
   * the flag is set. ScopeUtil joins the scopes into one string, and the resulting token is kept
   * as the client access token, separate from the user token.
   */
  private void getClientCredentials(final String grantType, final String[] scopes, final TokenRequestHandler credentialsHandler) {

    OAuthClientCredentials oAuthClientCredentials = oAuthCredentialsService.getClientCredentialsOptionallyEncrypted();
    String authorizationHeader = prepareAuthorizationHeader(oAuthClientCredentials);

    String scopeString = ScopeUtil.buildScopeStringFrom(scopes);
    oAuthClient.requestClientToken(authorizationHeader, grantType, scopeString, new Callback<AccessToken>() {
      @Override
      public void success(final AccessToken accessToken, final Response response) {
        oAuthModel.setClientAccessTokenObject(accessToken);
        credentialsHandler.requestSuccess();
      }

      @Override
      public void failure(final RetrofitError error) {
        handleTokenRequestFailure(error, credentialsHandler);
      }
    });
  }

  /**
   * Credentials must be non-null, because the client id is read as the username and the secret as
   * the password.
   */
  private String prepareAuthorizationHeader(OAuthClientCredentials oAuthClientCredentials) {
    return new AuthenticationHeaderBuilder()
        .withUsername(oAuthClientCredentials.getClientId())
        .withPassword(oAuthClientCredentials.getClientSecret())
        .build();
  }
}
