package com.mirovel.mobile.sdk.android.library.helpers;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelErrorResourceHandler;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.Converter;

import unnamed.ServiceRegistry;
import unnamed.StringConverter;

/**
 * Shared base that holds the client and one RestAdapter fixed at construction, and maps HTTP
 * errors to handler callbacks. Subclasses decide what 400 and 401 mean.
 */
abstract class GeneralResourceHelperAbstract<H extends MirovelErrorResourceHandler> {

  final MirovelClient client;
  final RestAdapter restAdapter;

  /**
   * Convenience constructor method. Sets this class up to do requests by MirovelClient's retrofit client and from resources module
   */
  public GeneralResourceHelperAbstract(final MirovelClient client) {
    this(client, false);
  }

  /**
   * Convenience constructor method. Sets this class up to do requests by MirovelClient's retrofit client and from resources module. Gets
   * boolean value indicating if results should be retrieved as string or as string|converter result
   */
  public GeneralResourceHelperAbstract(final MirovelClient client, final boolean converterToString) {
    this.client = client;

    // String mode and the Converter constructor both go through ServiceRegistry. Only this default
    // path builds its own adapter, with Retrofit's default converter, no logging and the
    // resource base URL as endpoint.
    if (converterToString) {
      restAdapter = ServiceRegistry.createRestAdapter(client.getConfigModel(), this.client.getRetrofitClient(), new StringConverter());
    } else {
      final MirovelClientConfigModel configModel = client.getConfigModel();
      final OkClient retrofitClient = this.client.getRetrofitClient();
      restAdapter = new RestAdapter.Builder()
          .setClient(retrofitClient)
          .setEndpoint(configModel.getResourceBaseUrl())
          .setLogLevel(RestAdapter.LogLevel.NONE)
          .build();
    }
  }

  /**
   * Used by developers who want to control in what format response will be parsed. Converter will be used by retrofit client to assess
   * response body and try to parse it into provided class type (if converter can handle that). This helper will be using the same retrofit
   * client instance as MirovelClient.
   *
   * @param client
   * @param converter to be used in this class. Retrofit client will get its instance from MirovelClient.
   */
  public GeneralResourceHelperAbstract(final MirovelClient client, final Converter converter) {
    this.client = client;
    restAdapter = ServiceRegistry.createRestAdapter(client.getConfigModel(), this.client.getRetrofitClient(), converter);
  }

  public RestAdapter getRestAdapter() {
    return restAdapter;
  }

  /**
   * scopes and args are passed through unchanged so a 401 path can replay the same request after
   * new authorization.
   */
  protected void handleError(final RetrofitError getError, final H resourceHandler, final String[] scopes, final String... args) {
    final Response response = getError.getResponse();

    // there may be a response == null in the case that no response could be established ( upon timeout expiry )
    if (response == null) {
      resourceHandler.resourceCallError();
      return;
    }

    final int status = response.getStatus();

    // 400 goes to handleBadRequest, 401 to handleUnauthorized at most once, 403 to getScopeError,
    // and any other status to resourceCallError.
    if (status == 400) {
      handleBadRequest(resourceHandler);
    }
    else if (status == 401) {
      // A 401 that arrives after a retry is final, which keeps re-authorization from repeating
      // without end.
      if (resourceHandler.isRetry()) {
        resourceHandler.resourceCallError();
      } else {
        handleUnauthorized(getError, resourceHandler, scopes, args);
      }
    } else if ((status == 403)) {
      resourceHandler.getScopeError();
    } else {
      resourceHandler.resourceCallError();
    }
  }

  abstract void handleUnauthorized(final RetrofitError getError, final H resourceHandler, final String[] scopes, final String[] args);

  abstract void handleBadRequest(final H resourceHandler);

  protected abstract void performResourceActionImpl(final H resourceHandler, final String[] scopes, final String... args);

  public abstract void performResourceAction(final H resourceHandler, final String[] scopes, final String... args);
}
