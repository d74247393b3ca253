/*
 * Adds fixed identification headers to every Retrofit request. The user agent and app version come
 * from UserAgentInterceptor, the platform and app identifier come from the config at construction,
 * the OS release comes from Build.VERSION.RELEASE, and the last header has a constant value.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import android.os.Build;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import retrofit.RequestInterceptor;

public final class HeaderInterceptor
    extends UserAgentInterceptor {

  private final String appIdentifier;
  private final String platform;

  public HeaderInterceptor(final MirovelClientConfigModel configModel) {
    super(configModel);

    platform = configModel.getAppPlatform();
    appIdentifier = configModel.getAppIdentifier();
  }

  @Override
  public final void intercept(final RequestInterceptor.RequestFacade request) {
    // Six addHeader calls run in this order, and each header name is recomputed by decode on every
    // request.
    request.addHeader(decode(ENCODED[48], 35, ENCODED[47] + 1), userAgent);
    request.addHeader(decode(ENCODED[49] + 1, ENCODED[106], ENCODED[49] + 1), platform);
    request.addHeader(decode(ENCODED[17] - 1, ENCODED[106], ENCODED[86]), appIdentifier);
    request.addHeader(decode(ENCODED[49], ENCODED[106], 70), appVersion);
    request.addHeader(decode(ENCODED[49] - 1, ENCODED[106], 89), Build.VERSION.RELEASE);
    request.addHeader(decode(ENCODED[49], ENCODED[106], ENCODED[42]), decode(ENCODED[86], ENCODED[86], ENCODED[86]));
  }

  /**
   * Returns length+1 bytes: the first is value+50, and each next one adds ENCODED[position]-11,
   * with position first read at 92-offset. The result is interned, so repeated calls share one
   * String instance.
   */
  private static String decode(int length, int value, int offset) {
    final byte[] byArray = new byte[++length];
    int index = 0;
    int position = 91 - offset;
    value += 50;
    while (true) {
      position++;
      byArray[index++] = (byte) value;
      if (index == length) return new String(byArray, 0).intern();
      value = value + ENCODED[position] - 11;
    }
  }

  private static final byte[] ENCODED = {
      61, -48, -99, -32, 45, 42, 2, 13, 13, 16, 6, -49, 45, 47, -59, 52, 26, 24, 12, 1,
      17, 10, -32, 45, 42, 2, 13, 13, 16, 6, -49, 31, 58, 11, -56, 52, 26, 24, 12, 1,
      17, 10, 41, -3, 24, -58, 31, 49, 9, 20, 17, -32, 45, 42, 2, 13, 13, 16, 6, -49,
      31, 58, 4, -49, 52, 26, 24, 12, 1, 17, 10, -32, 45, 42, 2, 13, 13, 16, 6, -49,
      31, 58, 11, -56, 46, 39, 0, 30, -3, 20, 14, 6, -32, 45, 42, 2, 13, 13, 16, 6,
      -49, 31, 58, 11, -56, 39, 38, 12, 20, 17, 0, 8, 14, 7, 24
  };
}
