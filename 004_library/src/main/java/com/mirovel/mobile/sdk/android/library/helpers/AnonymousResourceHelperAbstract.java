package com.mirovel.mobile.sdk.android.library.helpers;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelClientAuthenticationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.internal.ClientAuthenticationHandlerBase;
import com.mirovel.mobile.sdk.android.library.utils.AuthenticationHeaderBuilder;
import com.mirovel.mobile.sdk.android.library.internal.SecureSession;

import retrofit.RequestInterceptor;
import retrofit.RetrofitError;
import retrofit.converter.Converter;

/**
 * Helper class to access webservices anonymously.
 *
<p>
 * Provides a way to access webservices anonymously.
 */
@Deprecated
public abstract class AnonymousResourceHelperAbstract<T> extends GeneralResourceHelperAbstract<MirovelResourceHandler<T>> {
  /**
   * Constructor of the AnonymousResourceHelper, resource will be returned as object.
   * {@link com.mirovel.mobile.sdk.android.library.helpers.GeneralResourceHelperAbstract#GeneralResourceHelperAbstract(com.mirovel.mobile.sdk.android.library.MirovelClient)}
   * @param client
   *              {@link com.mirovel.mobile.sdk.android.library.MirovelClient}
   */
  public AnonymousResourceHelperAbstract(MirovelClient client) throws Throwable {
    super(client);
  }

  /**
   * Constructor of the AnonymousResourceHelper, resource will be retuned as object by default, if response as string is true resource will be returned as string.
   * {@link com.mirovel.mobile.sdk.android.library.helpers.GeneralResourceHelperAbstract#GeneralResourceHelperAbstract(com.mirovel.mobile.sdk.android.library.MirovelClient, boolean)}
   * @param client
   *              {@link com.mirovel.mobile.sdk.android.library.MirovelClient}
   * @param responseAsString
   *              whether the resource is returned as string
   */
  public AnonymousResourceHelperAbstract(MirovelClient client, boolean responseAsString) throws Throwable {
    super(client, responseAsString);
  }

  /**
   * Constructor of the AnonymousResourceHelper, resource will be returned as object by default, if response as string is true resource will be returned as string.
   * Intercepts request before sending
   * {@link com.mirovel.mobile.sdk.android.library.helpers.GeneralResourceHelperAbstract#GeneralResourceHelperAbstract(com.mirovel.mobile.sdk.android.library.MirovelClient, boolean, retrofit.RequestInterceptor)}
   * @param client
   *              {@link com.mirovel.mobile.sdk.android.library.MirovelClient}
   * @param responseAsString
   *              whether the resource is returned as string
   * @param requestInterceptor
   *              {@link retrofit.RequestInterceptor}
   */
  public AnonymousResourceHelperAbstract(MirovelClient client, boolean responseAsString, RequestInterceptor requestInterceptor) throws Throwable {
    super(client, responseAsString, requestInterceptor);
  }

  /**
   * Constructor of the AnonymousResourceHelper with custom converter. Resource will be converted in given converter.
   * {@link com.mirovel.mobile.sdk.android.library.helpers.GeneralResourceHelperAbstract#GeneralResourceHelperAbstract(com.mirovel.mobile.sdk.android.library.MirovelClient, retrofit.converter.Converter)}
   * @param client
   *              {@link com.mirovel.mobile.sdk.android.library.MirovelClient}
   * @param converter
   *              {@link retrofit.converter.Converter}
   */
  public AnonymousResourceHelperAbstract(MirovelClient client, Converter converter) throws Throwable {
    super(client, converter);
  }

  /**
   * Constructor of the AnonymousResourceHelper with custom converter. Resource will be returned in given converter.
   * Intercepts request before sending
   * {@link com.mirovel.mobile.sdk.android.library.helpers.GeneralResourceHelperAbstract#GeneralResourceHelperAbstract(com.mirovel.mobile.sdk.android.library.MirovelClient, retrofit.converter.Converter, retrofit.RequestInterceptor)}
   * @param client
   *              {@link com.mirovel.mobile.sdk.android.library.MirovelClient}
   * @param converter
   *              {@link retrofit.converter.Converter}
   * @param requestInterceptor
   *              {@link retrofit.RequestInterceptor}
   */
  public AnonymousResourceHelperAbstract(MirovelClient client, Converter converter, RequestInterceptor requestInterceptor) throws Throwable {
    super(client, converter, requestInterceptor);
  }

  /**
   * Builds the header from the anonymous (client) token rather than the user token that
   * ResourceHelperAbstract uses.
   */
  protected String getAnonymousAuthenticationHeader() {
    AuthenticationHeaderBuilder headerBuilder = new AuthenticationHeaderBuilder();
    headerBuilder.withAccessToken(SecureSession.getInstance().getSecondaryAccessToken());
    return headerBuilder.buildForResource();
  }

  /**
   * A 401 triggers at most one client re-authentication per handler; the retry flag stops a loop
   * of repeated 401 responses.
   */
  @Override
  void handleUnauthorized(RetrofitError retrofitError, final MirovelResourceHandler<T> resourceHandler, final String[] scopes, final String[] params) {
    // The second 401 after a retry is reported as an unauthorized client instead of authenticating
    // again.
    if (resourceHandler.isRetry()) {
      resourceHandler.getUnauthorizedClient();
      return;
    }
    // Set the flag before calling authenticateClient so a 401 from the repeated call ends the
    // retries.
    resourceHandler.setRetry(true);
    MirovelClient.getInstance().authenticateClient(scopes, getTokenHandler(resourceHandler, scopes, params));
  }

  /**
   * For anonymous calls a 400 is reported as an invalid grant type, not as a bad resource request.
   */
  @Override
  void handleBadRequest(MirovelResourceHandler<T> resourceHandler) {
    resourceHandler.getInvalidGrantType();
  }


  /**
   * Bridges client authentication back into the resource call, so a fresh token leads straight
   * into the actual request.
   */
  protected MirovelClientAuthenticationHandler getTokenHandler(final MirovelResourceHandler<T> resourceHandler, final String[] scopes,
                                                               final String[] params) {
    return new ClientAuthenticationHandlerBase<MirovelResourceHandler<T>>(resourceHandler) {

      @Override
      public void requestSuccess() {
        performResourceActionImpl(resourceHandler, scopes, params);
      }

      // Shares the retry flag with handleUnauthorized, so the whole flow re-authenticates at most
      // once per handler.
      @Override
      public void requestErrorNotAuthenticated() {
        if (resourceHandler.isRetry()) {
          resourceHandler.getUnauthorizedClient();
          return;
        }
        resourceHandler.setRetry(true);
        // Passes this same handler so a second success or failure is handled the same way.
        MirovelClient.getInstance().authenticateClient(scopes, this);
      }
    };
  }

  /**
   * Authenticates the client first only when no client token is present; otherwise the request
   * goes out directly.
   */
  @Override
  public void performResourceAction(final MirovelResourceHandler<T> resourceHandler, final String[] scopes, final String... params) {
    if (SecureSession.getInstance().hasSecondaryAccessToken()) {
      performResourceActionImpl(resourceHandler, scopes, params);
    } else {
      MirovelClient.getInstance().authenticateClient(scopes, getTokenHandler(resourceHandler, scopes, params));
    }
  }
}
