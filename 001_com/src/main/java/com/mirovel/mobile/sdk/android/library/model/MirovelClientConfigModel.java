/*
 * Read-only settings the SDK components take when they are built: app identity and version, server
 * and resource URLs, the OAuth client secret, the PIN failure limit, certificate pinning data, the
 * HTTP timeout and flags for ID tokens, cookies and PIN confirmation.
 */
package com.mirovel.mobile.sdk.android.library.model;

public interface MirovelClientConfigModel {

  public String getAppIdentifier();

  public String getAppPlatform();

  public String getAppScheme();

  public String getAppVersion();

  public String getBaseUrl();

  /**
   * @return oauth 2 client secret
   */
  String getAppSecret();

  /**
   * AuthTokenManager compares the stored failure count with this and wipes stored tokens once the
   * count reaches it.
   */
  public int getMaxPinFailures();

  String getResourceBaseUrl();

  int getCertificatePinningKeyStore();

  String getKeyStoreHash();

  String getDeviceName();

  boolean shouldGetIdToken();

  boolean shouldStoreCookies();

  boolean shouldConfirmNewPin();

  int getHttpClientTimeout();
}
