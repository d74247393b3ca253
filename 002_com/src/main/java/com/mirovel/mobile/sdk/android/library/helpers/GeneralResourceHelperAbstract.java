/*
 * Shared base for resource helpers: each instance builds one Retrofit RestAdapter from the
 * client's config model and Retrofit client, and maps failed calls onto callbacks of a handler.
 * Subclasses supply performResourceAction, which first makes sure a token exists, and
 * performResourceActionImpl, which makes the actual call. When that call fails, handleError turns
 * the HTTP status into a handler callback and hands 400 and a first 401 to the subclass hooks.
 */
package com.mirovel.mobile.sdk.android.library.helpers;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelErrorResourceHandler;
import com.mirovel.mobile.sdk.android.library.internal.interceptor.ResourceCallCustomInterceptor;
import com.mirovel.mobile.sdk.android.library.internal.utils.RetrofitUtils;
import com.mirovel.mobile.sdk.android.library.internal.utils.TypedBodyConverter;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.Converter;

abstract class GeneralResourceHelperAbstract<H extends MirovelErrorResourceHandler> {

  /**
   * Kept so subclasses can start authorization flows through the client.
   */
  final MirovelClient mirovelClient;
  /**
   * The field is final and set only in the constructors, so using a different converter or
   * interceptor needs a new helper instance.
   */
  final RestAdapter restAdapter;

  // Default constructor using the default converter
  public GeneralResourceHelperAbstract(final MirovelClient mirovelClient) {
    this(mirovelClient, false, null);
  }

  // Constructor for casting the response to a string
  public GeneralResourceHelperAbstract(final MirovelClient mirovelClient, final boolean castResponseToString) {
    this(mirovelClient, castResponseToString, null);
  }

  // Constructor for suggesting a custom interceptor
  public GeneralResourceHelperAbstract(final MirovelClient mirovelClient, final boolean castResponseToString,
                                       final RequestInterceptor callInterceptor) {
    this.mirovelClient = mirovelClient;
    final RestAdapter.Builder adapterBuilder = RetrofitUtils.getResourceRestAdapterBuilder(mirovelClient.getConfigModel(),
        mirovelClient.getRetrofitClient());
    // When true, TypedBodyConverter replaces the builder's converter; otherwise the converter
    // RetrofitUtils configured stays in place.
    if(castResponseToString) adapterBuilder.setConverter(new TypedBodyConverter());
    // The caller's interceptor, null when a shorter constructor was used, is wrapped in
    // ResourceCallCustomInterceptor together with the config model rather than installed directly.
    restAdapter = adapterBuilder.setRequestInterceptor(new ResourceCallCustomInterceptor(mirovelClient.getConfigModel(), callInterceptor)).build();
  }

  // Constructor for suggesting a converter
  public GeneralResourceHelperAbstract(final MirovelClient mirovelClient, final Converter converter) {
    this.mirovelClient = mirovelClient;
    // Unlike the other constructors, this one sets no request interceptor on the builder.
    restAdapter = RetrofitUtils.getResourceRestAdapterBuilder(mirovelClient.getConfigModel(), this.mirovelClient.getRetrofitClient())
        .setConverter(converter).build();
  }

  // Constructor for suggesting a converter and a custom interceptor
  public GeneralResourceHelperAbstract(final MirovelClient mirovelClient, final Converter converter,
                                       final RequestInterceptor callInterceptor) {
    this.mirovelClient = mirovelClient;
    restAdapter = RetrofitUtils.getResourceRestAdapterBuilder(mirovelClient.getConfigModel(), this.mirovelClient.getRetrofitClient())
        .setConverter(converter).setRequestInterceptor(new ResourceCallCustomInterceptor(mirovelClient.getConfigModel(), callInterceptor)).build();
  }

  public RestAdapter getRestAdapter() {
    return restAdapter;
  }

  protected void handleError(final RetrofitError retrofitError, final H resourceHandler, final String[] scopes, final String... permutations) {
    // A null response means no HTTP status was received, such as on a network failure, so it is
    // reported as a plain call error.
    if(retrofitError.getResponse() != null) {
      final int status = retrofitError.getResponse().getStatus();
      if(status == 400) handleBadRequest(resourceHandler);
      else if(status == 401) {
        // The retry flag caps re-authorization at one attempt: a 401 after the flag is set goes
        // straight to resourceCallError. Statuses other than 400, 401 and 403, for example 404 or
        // 500, also end in resourceCallError.
        if(!resourceHandler.isRetry()) handleUnauthorized(retrofitError, resourceHandler, scopes, permutations);
        else resourceHandler.resourceCallError();
      }
      else if(status == 403) resourceHandler.getScopeError();
      else resourceHandler.resourceCallError();
    }
    else resourceHandler.resourceCallError();
  }

  abstract void handleBadRequest(H resourceHandler);

  abstract void handleUnauthorized(RetrofitError retrofitError, H resourceHandler, String[] scopes, String[] permutations);

  protected abstract void performResourceActionImpl(H resourceHandler, String[] scopes, String... permutations);

  public abstract void performResourceAction(H resourceHandler, String[] scopes, String... permutations);
}
