package com.mirovel.mobile.sdk.android.library.utils;

import com.mirovel.mobile.sdk.android.library.internal.security.SecurityControls;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Interceptor to prohibit communication with the backend if the app is debuggable.
 */
public class DebugModeInterceptor implements Interceptor {
  @Override
  public Response intercept(final Chain chain) throws IOException {

    // IOException makes this look like an ordinary network failure to callers, and the generic
    // message hides the reason.
    if (SecurityControls.getInstance().isDebugEnabled()) {
      throw new IOException("Something went wrong");
    }

    return chain.proceed(chain.request());
  }
}
