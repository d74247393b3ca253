/*
 * When SecurityControls reports debug mode, swaps each outgoing OkHttp request for the
 * version-validation request built by the injected InterceptorHelper; otherwise the request passes
 * through unchanged.
 */
package com.mirovel.mobile.sdk.android.library.internal.interceptor;

import com.mirovel.mobile.sdk.android.library.internal.security.SecurityControls;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;

import javax.inject.Inject;

public class DebugModeInterceptor implements Interceptor {

  @Inject
  InterceptorHelper interceptorHelper;

  @Override
  public Response intercept(Chain chain) throws IOException {
    if (SecurityControls.getInstance().isDebugEnabled()) {
      // The caller's original request is dropped here and never sent.
      return chain.proceed(interceptorHelper.getVersionRequest());
    }

    return chain.proceed(chain.request());
  }
}
