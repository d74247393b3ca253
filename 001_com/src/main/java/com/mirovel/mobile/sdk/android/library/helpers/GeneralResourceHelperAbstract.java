/*
 * Holds a client and a RestAdapter built once per helper from the client's config and Retrofit
 * client, and sorts failed calls into handler callbacks or subclass hooks. Constructors taking a
 * boolean install a StringConverter when it is true. Those and the converter-plus-interceptor
 * constructor wrap the given interceptor in a ChainedRequestInterceptor built from the config. In
 * handleError, a missing response, any status other than 400, 401 and 403, or a 401 on a request
 * already flagged as a retry each end in resourceCallError. A 400 goes to handleBadRequest, a 403
 * goes to getScopeError, and a first 401 goes to handleUnauthorized.
 */
package com.mirovel.mobile.sdk.android.library.helpers;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelErrorResourceHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ResourceRequestHandler;
import com.mirovel.mobile.sdk.android.library.interceptor.ChainedRequestInterceptor;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.Converter;

import unnamed.StringConverter;

/**
 * Convenience wrapper for helpers that want to perform a request to the Server Resource
 */
abstract class GeneralResourceHelperAbstract<H extends MirovelErrorResourceHandler> {

  final MirovelClient mirovelClient;
  /**
   * Built in the constructor and shared by every request this helper makes, so the converter and
   * interceptor choices are fixed for the helper's lifetime.
   */
  final RestAdapter restAdapter;

  public GeneralResourceHelperAbstract(final MirovelClient mirovelClient) {
    // A null interceptor still goes through the three-argument constructor, so a
    // ChainedRequestInterceptor built from the config is installed even here.
    this(mirovelClient, false, null);
  }

  @SuppressWarnings({ "SameParameterValue" })
  public GeneralResourceHelperAbstract(final MirovelClient mirovelClient, final boolean responseIsPlainString) {
    this(mirovelClient, responseIsPlainString, null);
  }

  public GeneralResourceHelperAbstract(final MirovelClient mirovelClient, final boolean responseIsPlainString, final RequestInterceptor requestInterceptor) {
    this.mirovelClient = mirovelClient;

    final RestAdapter.Builder builder = ResourceRequestHandler.getResourceRestAdapterBuilder(mirovelClient.getConfigModel(), mirovelClient.getRetrofitClient());
    if (responseIsPlainString) {
      builder.setConverter(new StringConverter());
    }
    this.restAdapter = builder.setRequestInterceptor(new ChainedRequestInterceptor(mirovelClient.getConfigModel(), requestInterceptor)).build();
  }

  public GeneralResourceHelperAbstract(final MirovelClient mirovelClient, final Converter converter) {
    this.mirovelClient = mirovelClient;

    // Sets the given converter but installs no ChainedRequestInterceptor, unlike the boolean
    // constructors and the constructor below.
    this.restAdapter = ResourceRequestHandler.getResourceRestAdapterBuilder(mirovelClient.getConfigModel(), this.mirovelClient.getRetrofitClient())
        .setConverter(converter)
        .build();
  }

  public GeneralResourceHelperAbstract(final MirovelClient mirovelClient, final Converter converter, final RequestInterceptor requestInterceptor) {
    this.mirovelClient = mirovelClient;

    this.restAdapter = ResourceRequestHandler.getResourceRestAdapterBuilder(mirovelClient.getConfigModel(), this.mirovelClient.getRetrofitClient())
        .setConverter(converter)
        .setRequestInterceptor(new ChainedRequestInterceptor(mirovelClient.getConfigModel(), requestInterceptor)).build();
  }

  public RestAdapter getRestAdapter() {
    return restAdapter;
  }

  /**
   * Subclasses place the actual Retrofit call here. performResourceAction and the token or
   * authorization handlers call it once a token is at hand.
   */
  protected abstract void performResourceActionImpl(H resourceHandler, String[] scopes, String... params);

  protected void handleError(final RetrofitError retrofitError, final H resourceHandler, final String[] scopes, final String... params) {
    final Response response = retrofitError.getResponse();
    // Retrofit reports no response when the call never got an HTTP answer, for example on a
    // network failure.
    if (response == null) {
      resourceHandler.resourceCallError();
      return;
    }
    
    final int status = response.getStatus();
    if (status == 400) {
      handleBadRequest(resourceHandler);
    }
    else if (status != 401) {
      if (status == 403) {
        resourceHandler.getScopeError();
      }
      else {
        resourceHandler.resourceCallError();
      }
    }
    else if (resourceHandler.isRetry()) {
      resourceHandler.resourceCallError();
    }
    else {
      handleUnauthorized(retrofitError, resourceHandler, scopes, params);
    }
  }

  abstract void handleUnauthorized(final RetrofitError retrofitError, final H resourceHandler, final String[] scopes, final String[] params);

  abstract void handleBadRequest(final H resourceHandler);

  /**
   * Perform a request
   *
   @param handler    Callback
   @param scopes     The OAuth scopes that are needed to perform the request. These scopes are used when authorizing the client.
   @param parameters Parameters passed on to the resource request
   */
  public abstract void performResourceAction(final H handler, final String[] scopes, final String... parameters);
}
