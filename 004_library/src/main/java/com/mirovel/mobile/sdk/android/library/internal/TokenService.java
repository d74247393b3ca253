package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelClientAuthenticationHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.ValidateClientHandler;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.AccessToken;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OAuthClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.AuthorizationGrant;
import com.mirovel.mobile.sdk.android.library.utils.AuthenticationHeaderBuilder;
import com.nimbusds.jose.JOSEObject;

import java.util.List;

import javax.inject.Singleton;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Token requests to the sign-in server: the client credentials, authorization code and refresh
 * grants, revocation and deregistration of a profile. A granted token is kept in the session; the
 * outcome goes to the caller's handler.
 */
@Singleton
public final class TokenService {
  private final JwksVerifier idTokenVerifier;
  private final ClientRegistrar clientRegistrar;
  private final SecureSession session;
  private final OAuthService api;
  private final CredentialsManager credentials;

  public TokenService(final JwksVerifier idTokenVerifier, final ClientRegistrar clientRegistrar, final SecureSession session,
              final OAuthService api, final CredentialsManager credentials) {
    this.idTokenVerifier = idTokenVerifier;
    this.clientRegistrar = clientRegistrar;
    this.session = session;
    this.api = api;
    this.credentials = credentials;
  }

  /**
   * The client credentials grant. An unregistered client registers first, a registered one is
   * validated first; the token is held as the session's secondary token.
   */
  public void ˊ(final String grantType, final String[] scopes, final MirovelClientAuthenticationHandler handler) {
    // No stored credentials means the client registers first. Otherwise it is validated before the
    // token request.
    if (credentials.loadCredentials() == null) {
      clientRegistrar.register(new RegistrationCallback() {
        @Override
        public void registrationSuccess() {
          requestClientToken(grantType, scopes, handler);
        }

        @Override
        public void registrationErrorInvalidApplication() {
          handler.requestErrorInvalidApplication();
        }

        @Override
        public void registrationError() {
          handler.requestError();
        }

        // A bad registration request is reported as a general error, since the handler has no
        // matching callback.
        @Override
        public void registrationErrorBadRequest() {
          handler.requestError();
        }
      });
      return;
    }
    clientRegistrar.validate(new ValidateClientHandler() {
      @Override
      public void validationSuccess(final ClientConfig config, final List<String> profileIds) {
        requestClientToken(grantType, scopes, handler);
      }

      @Override
      public void validationErrorInvalidClient() {
        // Starts over from the credentials check, which registers again if loadCredentials now
        // returns null and otherwise validates again.
        ˊ(grantType, scopes, handler);
      }

      @Override
      public void validationErrorInvalidApplication() {
        handler.requestErrorInvalidApplication();
      }

      @Override
      public void validationErrorUnsupportedOS() {
        handler.requestError();
      }

      @Override
      public void validationError() {
        handler.requestError();
      }

      @Override
      public void validationLoopDetected() {
        handler.requestError();
      }
    });
  }

  /**
   * The authorization code grant for the profile being registered. A returned id_token must be
   * signed with the server's key; it is kept for getUser.
   */
  public void ˊ(final AuthorizationGrant grant, final OAuthClientCredentials client, final String profileId,
                final MirovelClientAuthenticationHandler handler) {
    api.requestAccessToken(header(client), grant.getGrantType(), grant.getAuthorizationCode(), grant.getRedirectURI(),
        profileId, new Callback<AccessToken>() {
          @Override
          public void success(final AccessToken accessToken, final Response response) {
            // The token is set before the id_token is checked. onFailure clears it, so a token
            // whose id_token fails verification is not kept.
            session.setPrimary(accessToken);
            if (accessToken.getIdToken() == null) {
              handler.requestSuccess();
              return;
            }
            // The callback may run inside parseAndVerify, before idToken is known, or later. The
            // lock on parsed makes whichever side sees both the parsed object and verified flag
            // save it and report success, so that happens once.
            final JOSEObject[] parsed = new JOSEObject[1];
            final boolean[] verified = new boolean[1];
            final JOSEObject idToken = idTokenVerifier.parseAndVerify(accessToken.getIdToken(), new VerificationCallback() {
              @Override
              public void onSuccess() {
                synchronized (parsed) {
                  verified[0] = true;
                  // The callback ran before parseAndVerify returned, so the code after that call
                  // finishes the work.
                  if (parsed[0] == null) {
                    return;
                  }
                }
                session.setJoseObject(parsed[0]);
                idTokenVerifier.saveJoseObject(parsed[0]);
                handler.requestSuccess();
              }

              @Override
              public void onFailure() {
                // Drops the token granted above, so a failed id_token check leaves no user token
                // in the session.
                session.setPrimary(null);
                handler.requestError();
              }
            });
            synchronized (parsed) {
              parsed[0] = idToken;
              // Verification is still pending, so onSuccess will finish the work.
              if (!verified[0]) {
                return;
              }
            }
            session.setJoseObject(idToken);
            idTokenVerifier.saveJoseObject(idToken);
            handler.requestSuccess();
          }

          @Override
          public void failure(final RetrofitError error) {
            handleFailure(error, handler);
          }
        });
  }

  /**
   * The refresh grant with the refresh token that the session holds (read from the PIN or the
   * fingerprint store); the new tokens replace the session's.
   */
  public void ˊ(final OAuthClientCredentials client, final String grantType, final String tokenTypeHint,
                final String profileId, final MirovelClientAuthenticationHandler handler) {
    // The session's token is sent as the refresh token, so it must already be loaded from the PIN
    // or fingerprint store.
    api.refreshAccessToken(header(client), grantType, session.getToken(), tokenTypeHint, profileId,
        new Callback<AccessToken>() {
          @Override
          public void success(final AccessToken accessToken, final Response response) {
            session.setPrimary(accessToken);
            handler.requestSuccess();
          }

          @Override
          public void failure(final RetrofitError error) {
            // Any failed refresh clears the session's user token, whatever the cause.
            session.setPrimary(null);
            handleFailure(error, handler);
          }
        });
  }

  /**
   * Revokes the profile's access token.
   */
  public void ˊ(final OAuthClientCredentials client, final String token, final String profileId,
                final RequestCallback callback) {
    // The hint is always "access_token", whatever token is passed.
    api.revokeToken(header(client), token, "access_token", profileId, new RequestResult(callback));
  }

  /**
   * Tells the server that the profile is gone: every token it holds for the profile is revoked.
   */
  public void ˊ(final OAuthClientCredentials client, final String profileId, final RequestCallback callback) {
    // A null token type asks the server to revoke the profile's tokens of every type.
    api.revokeAccessToken(header(client), null, profileId, new RequestResult(callback));
  }

  /**
   * Revokes the profile's tokens of one type (the fingerprint token when fingerprint is disabled).
   */
  public void ˋ(final OAuthClientCredentials client, final String tokenType, final String profileId,
                final RequestCallback callback) {
    api.revokeAccessToken(header(client), tokenType, profileId, new RequestResult(callback));
  }

  private void requestClientToken(final String grantType, final String[] scopes,
                                  final MirovelClientAuthenticationHandler handler) {
    api.requestClientToken(header(credentials.getCredentials()), grantType, AccessToken.buildScopeStringFrom(scopes),
        new Callback<AccessToken>() {
          @Override
          public void success(final AccessToken accessToken, final Response response) {
            // Kept as the secondary token, so it does not replace a user token held as primary.
            session.setSecondary(accessToken);
            handler.requestSuccess();
          }

          @Override
          public void failure(final RetrofitError error) {
            handleFailure(error, handler);
          }
        });
  }

  /**
   * The client id and secret go in as the username and password.
   */
  private static String header(final OAuthClientCredentials client) {
    return new AuthenticationHeaderBuilder().withUsername(client.getClientId()).withPassword(client.getClientSecret()).build();
  }

  private static void handleFailure(final RetrofitError error, final MirovelClientAuthenticationHandler handler) {
    // A missing response, such as a network failure, only maps to a general error.
    if (error == null || error.getResponse() == null) {
      handler.requestError();
      return;
    }
    final int status = error.getResponse().getStatus();
    // 401 is checked before any body is read.
    if (status == 401) {
      handler.requestErrorNotAuthenticated();
      return;
    }
    // Only a 400 carries an OAuth error code to map. Any other status is a general error.
    if (status != 400) {
      handler.requestError();
      return;
    }
    final OauthRequestError requestError = (OauthRequestError) error.getBodyAs(OauthRequestError.class);
    // A body that does not parse or has no error code falls through to the general error.
    final String code = requestError == null ? null : requestError.getError();
    if ("invalid_request".equals(code)) {
      handler.requestErrorInvalidRequest();
    } else if ("invalid_grant".equals(code)) {
      handler.requestErrorInvalidGrant();
    } else if ("unauthorized_client".equals(code)) {
      handler.requestErrorUnauthorizedClient();
    } else if ("invalid_scope".equals(code)) {
      handler.requestErrorInvalidScope();
    } else if ("unsupported_grant_type".equals(code)) {
      // The server's "unsupported_grant_type" maps to requestErrorInvalidGrantType.
      handler.requestErrorInvalidGrantType();
    } else if ("invalid_profile".equals(code)) {
      handler.requestErrorInvalidProfile();
    } else {
      handler.requestError();
    }
  }

  /**
   * A revocation's outcome: any 2xx is success.
   */
  private static final class RequestResult implements Callback<Response> {
    private final RequestCallback callback;

    RequestResult(final RequestCallback callback) {
      this.callback = callback;
    }

    /**
     * The response body is ignored.
     */
    @Override
    public void success(final Response result, final Response response) {
      callback.requestSuccess();
    }

    /**
     * Any non-2xx status and any network failure both count as failure.
     */
    @Override
    public void failure(final RetrofitError error) {
      callback.requestError();
    }
  }
}
