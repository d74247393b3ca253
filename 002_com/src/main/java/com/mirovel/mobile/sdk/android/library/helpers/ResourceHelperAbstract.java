/*
 * Runs resource calls on behalf of the signed-in user, using the user access token in OAuthModel.
 * performResourceAction calls performResourceActionImpl at once when a token exists, and otherwise
 * asks MirovelClient to authorize with a handler that makes the call on success. On a first 401,
 * handleError reaches handleUnauthorized. That method reauthorizes and replays the call only when
 * the WWW-Authenticate header reports invalid_token; any other 401 is a plain call error.
 */
package com.mirovel.mobile.sdk.android.library.helpers;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.ResourceAuthorizationErrorHandler;
import com.mirovel.mobile.sdk.android.library.internal.model.OAuthModel;
import com.mirovel.mobile.sdk.android.library.internal.utils.AuthenticationHeaderBuilder;

import java.util.List;

import retrofit.RequestInterceptor;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.converter.Converter;

public abstract class ResourceHelperAbstract<T> extends GeneralResourceHelperAbstract<MirovelResourceHandler<T>> {

  // Default constructor using the default converter
  public ResourceHelperAbstract(final MirovelClient mirovelClient) {
    super(mirovelClient);
  }

  // Constructor for casting the response to a string
  public ResourceHelperAbstract(final MirovelClient mirovelClient, final boolean castResponseToString) {
    super(mirovelClient, castResponseToString);
  }

  // Constructor for suggesting a custom interceptor
  public ResourceHelperAbstract(final MirovelClient mirovelClient, final boolean castResponseToString,
                                final RequestInterceptor callInterceptor) {
    super(mirovelClient, castResponseToString, callInterceptor);
  }

  // Constructor for suggesting a converter
  public ResourceHelperAbstract(final MirovelClient mirovelClient, final Converter converter) {
    super(mirovelClient, converter);
  }

  // Constructor for suggesting a converter and a custom interceptor
  public ResourceHelperAbstract(final MirovelClient mirovelClient, final Converter converter, final RequestInterceptor callInterceptor) {
    super(mirovelClient, converter, callInterceptor);
  }

  /**
   * Reads the user access token each time it is called, so after a reauthorize the next header
   * carries the new token.
   */
  protected String getAuthenticationHeader() {
    return new AuthenticationHeaderBuilder().withAccessToken(OAuthModel.getInstance().getAccessToken()).buildForResource();
  }

  @Override
  void handleUnauthorized(final RetrofitError retrofitError, final MirovelResourceHandler<T> resourceHandler, final String[] scopes,
                          final String[] permutations) {
    // getResponse() is non-null here because handleError only calls this for a received 401
    // status; note the private overload takes permutations before scopes.
    handleUnauthorized(retrofitError.getResponse().getHeaders(), resourceHandler, permutations, scopes);
  }

  @Override
  void handleBadRequest(final MirovelResourceHandler<T> resourceHandler) {
    // A 400 on a user-token call is reported as a bad request, unlike the anonymous helper, which
    // reports an invalid grant type.
    resourceHandler.resourceCallBadRequest();
  }

  private void handleUnauthorized(final List<Header> headers, final MirovelResourceHandler<T> resourceHandler, final String[] permutations,
                                  final String[] scopes) {
    boolean call = false;
    // Look for a WWW-Authenticate header reporting an invalid_token error
    for(final Header header : headers) {
      // Header names are matched case-insensitively, so a differently cased WWW-Authenticate header
      // is also detected.
      if("WWW-Authenticate".equalsIgnoreCase(header.getName()) && header.getValue().contains("invalid_token")) {
        call = true;
        break;
      }
    }
    // Token is invalid, reauthorize and retry the resource action
    if(call) {
      // The flag is set before reauthorizing so that if the replayed call gets another 401,
      // handleError reports resourceCallError instead of reauthorizing again.
      resourceHandler.setRetry(true);
      mirovelClient.reauthorize(scopes, getAuthorizationHandler(resourceHandler, permutations, scopes));
    }
    // No invalid token reported, only call error
    else resourceHandler.resourceCallError();
  }

  @Override
  public void performResourceAction(final MirovelResourceHandler<T> resourceHandler, final String[] scopes, final String... permutations) {
    // Only the presence of a token is checked here; a token the server rejects is handled later
    // through the 401 path.
    if(OAuthModel.getInstance().hasAccessToken()) performResourceActionImpl(resourceHandler, scopes, permutations);
    else mirovelClient.authorize(scopes, getAuthorizationHandler(resourceHandler, permutations, scopes));
  }

  MirovelAuthorizationHandler getAuthorizationHandler(final MirovelResourceHandler<T> resourceHandler, final String[] permutations,
                                                      final String[] scopes) {
    // Only success is overridden, replaying the call with the original scopes and permutations;
    // the other callbacks are inherited from ResourceAuthorizationErrorHandler.
    return new ResourceAuthorizationErrorHandler<MirovelResourceHandler<T>>(resourceHandler) {

      @Override
      public void authorizationSuccess() {
        performResourceActionImpl(resourceHandler, scopes, permutations);
      }
    };
  }
}
