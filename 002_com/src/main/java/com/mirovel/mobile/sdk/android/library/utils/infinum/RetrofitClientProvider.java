/*
 * Holds one process-wide OkClient, built on the first setInstance call from the client config.
 * Building installs a new default CookieManager, picks a timeout, optionally adds
 * DebugModeInterceptor and pins the configured key store. Later setInstance calls are ignored.
 * getRetrofitClient throws NullPointerException until setInstance has run.
 */
package com.mirovel.mobile.sdk.android.library.utils.infinum;

import android.content.res.Resources;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.utils.DebugModeInterceptor;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import retrofit.client.OkClient;

public class RetrofitClientProvider {

  private final OkClient retrofitClient;

  private static RetrofitClientProvider instance;

  private RetrofitClientProvider(final Resources resources, final MirovelClientConfigModel mirovelClientConfigModel) {
    // This must run before setCookieStore(CookieHandler.getDefault()) below, so the client
    // receives this new manager and not an earlier default.
    configureCookieHandling(mirovelClientConfigModel);
    final int timeout = determineTimeout(mirovelClientConfigModel);

    final RetrofitClientBuilder clientBuilder = new RetrofitClientBuilder();
    try {
      if (mirovelClientConfigModel.debugDetectionEnabled()) {
        clientBuilder.addInterceptor(new DebugModeInterceptor());
      }

      retrofitClient = clientBuilder.setConnectionTimeout(timeout).setReadTimeout(timeout).setCookieStore(CookieHandler.getDefault())
          .pinCertificates(resources, mirovelClientConfigModel.getCertificatePinningKeyStore(), mirovelClientConfigModel.getKeyStoreHash()).build();
    } catch (final Exception e) {
      // Every failure, including the SecurityException from the tamper check, becomes a
      // SecurityException. Construction therefore either yields a pinned client or fails.
      throw new SecurityException("Failed to pin certificate", e);
    }
  }

  private int determineTimeout(final MirovelClientConfigModel mirovelClientConfigModel) {
    // A zero or negative configured value falls back to 60000 ms, while 30000, for example, stays
    // 30000. The result is used for both the connect and the read timeout.
    return mirovelClientConfigModel.getHttpClientTimeout() <= 0 ? 60000 : mirovelClientConfigModel.getHttpClientTimeout();
  }

  private void configureCookieHandling(final MirovelClientConfigModel mirovelClientConfigModel) {
    final CookieManager cookieManager = new CookieManager();
    CookieHandler.setDefault(cookieManager);
    if (mirovelClientConfigModel.shouldStoreCookies()) {
      cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    } else {
      // Besides refusing new cookies, this clears any cookies already held in the new manager's
      // store.
      cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_NONE);
      if (cookieManager.getCookieStore() != null) {
        cookieManager.getCookieStore().removeAll();
      }
    }

  }

  private OkClient getClient() {
    return retrofitClient;
  }

  public static void setInstance(final Resources resources, final MirovelClientConfigModel mirovelClientConfigModel) {
    if (instance == null) {
      instance = new RetrofitClientProvider(resources, mirovelClientConfigModel);
    }
  }

  public static OkClient getRetrofitClient() {
    return instance.getClient();
  }
}
