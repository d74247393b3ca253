package com.mirovel.mobile.sdk.android.library.helpers;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelErrorResourceHandler;
import com.mirovel.mobile.sdk.android.library.internal.interceptor.ResourceCallCustomInterceptor;
import com.mirovel.mobile.sdk.android.library.internal.PinPolicyValidator;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.Converter;

/**
 * Shared base for the resource helpers. It owns the RestAdapter and sends HTTP errors to the
 * handler callbacks that subclasses define.
 */
abstract class GeneralResourceHelperAbstract<H extends MirovelErrorResourceHandler> {
  final MirovelClient mirovelClient;
  final RestAdapter restAdapter;

  /**
   * Default constructor
   * {@link com.mirovel.mobile.sdk.android.library.helpers.GeneralResourceHelperAbstract#GeneralResourceHelperAbstract(com.mirovel.mobile.sdk.android.library.MirovelClient, boolean)}
   * @param client
   *              {@link com.mirovel.mobile.sdk.android.library.MirovelClient}
   */
  public GeneralResourceHelperAbstract(MirovelClient client) throws Throwable {
    // Defaults to an object response with no extra interceptor.
    this(client, false);
  }

  /**
   * @param client
   *              {@link com.mirovel.mobile.sdk.android.library.MirovelClient}
   * @param responseAsString
   *              whether the resource is returned as string
   */
  public GeneralResourceHelperAbstract(MirovelClient client, boolean responseAsString) throws Throwable {
    this(client, responseAsString, null);
  }

  /**
   * @param client
   *              {@link com.mirovel.mobile.sdk.android.library.MirovelClient}
   * @param responseAsString
   *              whether the resource is returned as string
   * @param requestInterceptor
   *              {@link retrofit.RequestInterceptor}
   */
  public GeneralResourceHelperAbstract(MirovelClient client, boolean responseAsString, RequestInterceptor requestInterceptor) throws Throwable {
    mirovelClient = client;
    RestAdapter.Builder builder = PinPolicyValidator.createRestAdapterBuilder(client.getConfigModel(), mirovelClient.getRetrofitClient());
    // A string response replaces the factory's converter with one that reads the body as text.
    if (responseAsString) {
      builder.setConverter(new TypedBodyConverter());
    }
    // The AuthInterceptor wraps the caller's interceptor, which may be null as passed by the
    // shorter constructors.
    this.restAdapter = builder
        .setRequestInterceptor(new ResourceCallCustomInterceptor(client.getConfigModel(), requestInterceptor))
        .build();
  }

  /**
   * @param client
   *              {@link com.mirovel.mobile.sdk.android.library.MirovelClient}
   * @param converter
   *              {@link retrofit.converter.Converter}
   */
  public GeneralResourceHelperAbstract(MirovelClient client, Converter converter) throws Throwable {
    // Unlike the other constructors, this one adds no AuthInterceptor, so requests go out without
    // that interceptor.
    mirovelClient = client;
    this.restAdapter = PinPolicyValidator.createRestAdapterBuilder(client.getConfigModel(), mirovelClient.getRetrofitClient())
        .setConverter(converter).build();
  }

  /**
   * @param client
   *              {@link com.mirovel.mobile.sdk.android.library.MirovelClient}
   * @param converter
   *              {@link retrofit.converter.Converter}
   * @param requestInterceptor
   *              {@link retrofit.RequestInterceptor}
   */
  public GeneralResourceHelperAbstract(MirovelClient client, Converter converter, RequestInterceptor requestInterceptor) throws Throwable {
    mirovelClient = client;
    this.restAdapter = PinPolicyValidator
        .createRestAdapterBuilder(client.getConfigModel(), mirovelClient.getRetrofitClient())
        .setConverter(converter)
        .setRequestInterceptor(new ResourceCallCustomInterceptor(client.getConfigModel(), requestInterceptor))
        .build();
  }

  /**
   * @return {@link retrofit.RestAdapter}
   */
  public RestAdapter getRestAdapter() {
    return restAdapter;
  }

  /**
   * Without a response, for example on a network failure, there is no status to inspect, so it is
   * a plain call error.
   */
  protected void handleError(RetrofitError retrofitError, H resourceHandler, final String[] scopes, final String... params) {
    if (retrofitError.getResponse() == null) {
      resourceHandler.resourceCallError();
      return;
    }
    int status = retrofitError.getResponse().getStatus();
    if (status == 400) {
      handleBadRequest(resourceHandler);
    } else if (status == 401) {
      // A 401 on a call that was already retried is final; only the first 401 reaches
      // handleUnauthorized.
      if (resourceHandler.isRetry()) {
        resourceHandler.resourceCallError();
      } else {
        handleUnauthorized(retrofitError, resourceHandler, scopes, params);
      }
    } else if (status == 403) {
      resourceHandler.getScopeError();
    } else {
      resourceHandler.resourceCallError();
    }
  }

  abstract void handleUnauthorized(RetrofitError error, H resourceHandler, final String[] scopes, final String[] params);

  abstract void handleBadRequest(H resourceHandler);

  /**
   * Use this method to perform your request
   * @param resourceHandler
   *              {@link com.mirovel.mobile.sdk.android.library.handlers.MirovelErrorResourceHandler}
   * @param scopes
   *              {@link String[]}
   * @param params
   *              {@link String}
   */
  public abstract void performResourceAction(H resourceHandler, final String[] scopes, final String... params);

  /**
   * If authorization or authentication is OK this method is invoked
   * @param resourceHandler
   * @param scopes
   * @param params
   * @see #performResourceAction(com.mirovel.mobile.sdk.android.library.handlers.MirovelErrorResourceHandler, String[], String...)
   */
  protected abstract void performResourceActionImpl(H resourceHandler, String[] scopes, String... params);
}
