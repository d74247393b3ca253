/*
 * Builds a User-Agent string once, from the SDK version, app version, OS release, device model,
 * manufacturer and CPU architecture, and adds it to each Retrofit request. Subclasses reuse
 * userAgent and appVersion.
 */
package com.mirovel.mobile.sdk.android.library.internal.interceptor;

import android.os.Build;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import retrofit.RequestInterceptor;

public class UserAgentRequestInterceptor implements RequestInterceptor {

  protected final String appVersion;
  protected final String userAgent;

  public UserAgentRequestInterceptor(MirovelClientConfigModel configModel) {
    appVersion = configModel.getAppVersion();

    // Semicolons in model or manufacturer become commas because ";" separates the fields; for
    // example, "Pixel;X" becomes "Pixel,X".
    final String deviceModel = Build.MODEL.replaceAll(";", ",");
    final String deviceManufacturer = Build.MANUFACTURER.replaceAll(";", ",");

    // The result reads "Mirovel SDK (<sdk>; <app version>; android; <release>; <model>;
    // <manufacturer>; <arch>;)", with a trailing ";" before the closing parenthesis.
    userAgent = new StringBuilder()
        .append("Mirovel SDK")
        .append(" (")
        .append("5.00.02-SNAPSHOT")
        .append("; ").append(appVersion)
        .append("; ").append("android")
        .append("; ").append(Build.VERSION.RELEASE)
        .append("; ").append(deviceModel)
        .append("; ").append(deviceManufacturer)
        .append("; ").append(System.getProperty("os.arch"))
        .append(";")
        .append(")")
        .toString();
  }

  @Override
  public void intercept(RequestFacade request) {
    request.addHeader("User-Agent", userAgent);
  }
}
