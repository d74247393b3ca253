package com.mirovel.mobile.sdk.android.library.helpers;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelErrorResourceHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.internal.AuthorizationErrorHandler;

import retrofit.RestAdapter;

/**
 * <p/>
 * Helper class used for authorized PUT requests.
 */
public abstract class PutResourceHelper<T> extends ResourceHelperAbstract {

  /**
   * Creates a new instance of this class.
   *
   * @param mirovelClient the Mirovel client.
   */
  public PutResourceHelper(final MirovelClient mirovelClient) throws Throwable {
    super(mirovelClient);
  }

  /**
   * Calls the specified endpoint using a PUT request, may be overriden by providers.
   *
   * @param resourceHandler the handler that will be notified of success or failure.
   * @param params          resource path parameters.
   * @param scopes          requested access rights (scopes).
   */
  public void putResource(final MirovelResourceHandler<T> resourceHandler, final String[] scopes, final String... params) {
    // The base class runs authorization first where needed, so the PUT may be sent later from the
    // handler built in createAuthorizationHandler.
    performResourceAction(resourceHandler, scopes, params);
  }

  /**
   * Path taken when no authorization step is needed; the PUT goes out at once.
   */
  public void performResourceActionImpl(final MirovelResourceHandler<T> resourceHandler, final String[] scopes, final String... params) {
    putResourceImpl(resourceHandler, scopes, params);
  }

  /**
   * Subclasses issue the actual PUT call and must report the outcome to resourceHandler.
   */
  protected abstract void putResourceImpl(final MirovelResourceHandler<T> resourceHandler, final String[] scopes, final String... params);

  // The returned handler performs the request once authorization has succeeded.
  MirovelAuthorizationHandler createAuthorizationHandler(final MirovelResourceHandler<T> resourceHandler, final String[] params,
      final String[] scopes) {
    // Note the parameter order: this overload takes params before scopes, and the request below
    // passes them back as scopes then params.
    return new AuthorizationErrorHandler<MirovelResourceHandler>(resourceHandler) {
      @Override
      public void authorizationSuccess() {
        PutResourceHelper.this.putResourceImpl(resourceHandler, scopes, params);
      }
    };
  }

  MirovelAuthorizationHandler createAuthorizationHandler(final MirovelErrorResourceHandler resourceHandler,
      final String[] scopes, final String[] params) {
    // The typed overload is declared params, scopes, so the arguments are passed in that order.
    return createAuthorizationHandler((MirovelResourceHandler<T>) resourceHandler, params, scopes);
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
