/*
 * When SecurityControls reports a rooted device, replaces each outgoing OkHttp request with the
 * identifier-validation request from InterceptorHelper; otherwise the request is sent unchanged.
 */
package com.mirovel.mobile.sdk.android.library.internal.interceptor;

import com.mirovel.mobile.sdk.android.library.internal.security.SecurityControls;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;

import javax.inject.Inject;

public class RootDetectedInterceptor implements Interceptor {

  @Inject
  InterceptorHelper interceptorHelper;

  @Override
  public Response intercept(Chain chain) throws IOException {
    if (SecurityControls.getInstance().isDeviceRooted()) {
      // On a rooted device the caller's original request is never sent.
      return chain.proceed(interceptorHelper.getIdentifierRequest());
    }

    return chain.proceed(chain.request());
  }
}
