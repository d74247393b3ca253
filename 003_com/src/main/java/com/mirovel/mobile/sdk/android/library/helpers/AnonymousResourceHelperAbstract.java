package com.mirovel.mobile.sdk.android.library.helpers;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ResourceTokenRequestHandler;

import retrofit.RetrofitError;
import retrofit.converter.Converter;

import unnamed.PayloadBuilder;

/**
 * Developers can extend this class and add custom, resource type specific, methods to new resource helper. For example they could add
 * getUserfriends method that will do GET on users/friends resource on backend. For this usually a separate service interface should be
 * created.
 *
 * The difference between this class and ResourceHelperAbstract is the fact that authentication token here has "client scopes",
 * whereas for ResourceHelperAbstract there are "user scopes"
 */
public abstract class AnonymousResourceHelperAbstract<T> extends GeneralResourceHelperAbstract<MirovelResourceHandler<T>> {

  public AnonymousResourceHelperAbstract(final MirovelClient client) {
    super(client);
  }

  public AnonymousResourceHelperAbstract(final MirovelClient client, final boolean converterToString) {
    super(client, converterToString);
  }

  public AnonymousResourceHelperAbstract(final MirovelClient client, final Converter converter) {
    super(client, converter);
  }

  /**
   * Builds the header from the client credentials instead of an access token, so this helper never
   * needs a user login.
   */
  protected String getAnonymousAuthenticationHeader() {
    return new PayloadBuilder().setBody(client.getClientCredentials()).buildPlain();
  }

  @Override
  void handleUnauthorized(final RetrofitError error, final MirovelResourceHandler<T> resourceHandler, final String[] scopes,
      final String[] args) {
    // A 401 asks for a new client token, and the handler replays the request once it arrives.
    // The retry flag is set first, so a 401 on the replayed request ends in resourceCallError.
    resourceHandler.setRetry(true);
    client.authorizeClient(scopes, getTokenHandler(resourceHandler, scopes, args));
  }

  @Override
  void handleBadRequest(final MirovelResourceHandler<T> resourceHandler) {
    // A 400 reaches the handler as an invalid grant type, not as resourceCallBadRequest.
    resourceHandler.getInvalidGrantType();
  }

  protected MirovelTokenRequestHandler getTokenHandler(final MirovelResourceHandler<T> resourceHandler, final String[] scopes,
      final String[] args) {
    return new ResourceTokenRequestHandler<MirovelResourceHandler<T>>(resourceHandler) {
      private boolean retried;

      @Override
      public void requestSuccess() {
        AnonymousResourceHelperAbstract.this.performResourceActionImpl(resourceHandler, scopes, args);
      }

      @Override
      public void requestErrorNotAuthenticated() {
        super.requestErrorNotAuthenticated();
        // After reporting the failure, asks for a client token again with this same handler, once.
        if (!retried) {
          retried = true;
          AnonymousResourceHelperAbstract.this.client.authorizeClient(scopes, this);
        }
      }
    };
  }

  @Override
  public void performResourceAction(final MirovelResourceHandler<T> resourceHandler, final String[] scopes, final String... args) {
    // Without a token, the call waits until authorizeClient succeeds. With a token it runs at
    // once, and an expired token only shows up later as a 401.
    if (client.getAccessToken() == null) {
      MirovelTokenRequestHandler tokenHandler = getTokenHandler(resourceHandler, scopes, args);
      client.authorizeClient(scopes, tokenHandler);
    } else {
      performResourceActionImpl(resourceHandler, scopes, args);
    }
  }
}
