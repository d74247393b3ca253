/*
 * Builds headers for one kind of Retrofit request. It sends the shared User-Agent string along
 * with the app platform, identifier, version and the device OS release. Platform and identifier
 * are read from the config model once, when the object is built.
 */
package com.mirovel.mobile.sdk.android.library.internal.interceptor;

import android.os.Build;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

public class DCRRequestInterceptor extends UserAgentRequestInterceptor {

  private final String appPlatform;
  private final String appIdentifier;

  public DCRRequestInterceptor(MirovelClientConfigModel configModel) {
    super(configModel);

    appPlatform = configModel.getAppPlatform();
    appIdentifier = configModel.getAppIdentifier();
  }

  /**
   * This does not call super.intercept and adds User-Agent itself. The OS release is read from
   * Build on every request, not stored.
   */
  @Override
  public void intercept(RequestFacade request) {
    request.addHeader("User-Agent", userAgent);
    request.addHeader("X-Mirovel-App-Platform", appPlatform);
    request.addHeader("X-Mirovel-App-Identifier", appIdentifier);
    request.addHeader("X-Mirovel-App-Version", appVersion);
    request.addHeader("X-Mirovel-Os-Version", Build.VERSION.RELEASE);
  }
}
