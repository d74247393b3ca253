/*
 * Adds the shared User-Agent header, then runs an optional caller-supplied Retrofit
 * RequestInterceptor on the same request.
 */
package com.mirovel.mobile.sdk.android.library.internal.interceptor;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import retrofit.RequestInterceptor;

public class ResourceCallCustomInterceptor extends UserAgentRequestInterceptor {

  private final RequestInterceptor providedInterceptor;

  public ResourceCallCustomInterceptor(MirovelClientConfigModel configModel, RequestInterceptor customInterceptor) {
    super(configModel);
    providedInterceptor = customInterceptor;
  }

  @Override
  public void intercept(RequestFacade request) {
    super.intercept(request);

    // A null custom interceptor is allowed; then only User-Agent is set.
    if (providedInterceptor == null) {
      return;
    }

    // Runs after super, so the custom interceptor sees User-Agent already added.
    providedInterceptor.intercept(request);
  }
}
