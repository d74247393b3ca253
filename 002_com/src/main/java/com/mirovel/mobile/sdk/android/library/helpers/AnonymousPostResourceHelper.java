package com.mirovel.mobile.sdk.android.library.helpers;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelErrorResourceHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;

import retrofit.RestAdapter;

/**
 * <p/>
 * Helper class used for anonymous POST requests.
 */
public abstract class AnonymousPostResourceHelper<T> extends AnonymousResourceHelperAbstract {

  /**
   * Creates a new instance of this class.
   *
   * @param mirovelClient the Mirovel client.
   */
  public AnonymousPostResourceHelper(final MirovelClient mirovelClient) throws Throwable {
    super(mirovelClient);
  }

  /**
   * Calls the specified endpoint using a POST request, may be overriden by providers.
   *
   * @param resourceHandler the handler that will be notified of success or failure.
   * @param params          resource path parameters.
   * @param scopes          requested access rights (scopes).
   */
  public void postResource(final MirovelResourceHandler<T> resourceHandler, final String[] scopes, final String... params) {
    // The request is not sent from here; the base class decides when to call
    // performResourceActionImpl, which reaches postResourceImpl.
    performResourceAction(resourceHandler, scopes, params);
  }

  /**
   * Overload taking the typed handler; the override below casts and lands here, so both paths end
   * in postResourceImpl.
   */
  public void performResourceActionImpl(final MirovelResourceHandler<T> resourceHandler, final String[] scopes, final String... params) {
    postResourceImpl(resourceHandler, scopes, params);
  }

  /**
   * Subclasses issue the actual POST call and must report the outcome to resourceHandler.
   */
  protected abstract void postResourceImpl(final MirovelResourceHandler<T> resourceHandler, final String[] scopes,
      final String... params);

  void performResourceRequest(final MirovelResourceHandler<T> resourceHandler, final String[] scopes, final String[] params) {
    postResourceImpl(resourceHandler, scopes, params);
  }

  /**
   * Base-class entry point; the cast assumes the handler is an MirovelResourceHandler of this helper's type, else a
   * ClassCastException is thrown.
   */
  void performResourceRequest(final MirovelErrorResourceHandler resourceHandler, final String[] scopes,
      final String[] params) {
    performResourceRequest((MirovelResourceHandler<T>) resourceHandler, scopes, params);
  }

  @Override
  public void performResourceActionImpl(final MirovelErrorResourceHandler resourceHandler, final String[] scopes,
      final String[] params) {
    // The cast selects the typed overload above; without it this call would resolve to itself and
    // recurse.
    performResourceActionImpl((MirovelResourceHandler<T>) resourceHandler, scopes, params);
  }

  @Override
  public RestAdapter getRestAdapter() {
    return super.getRestAdapter();
  }
}
