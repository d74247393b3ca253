package com.mirovel.mobile.sdk.android.library.model;

/**
 * This model (configModel) is used to setup certain behaviour of the SDK.
 */
public interface MirovelClientConfigModel {

  /**
   * @return base uri address used by the SDK
   */
  String getBaseUrl();

  /**
   * @return uri address of the resource server, used as endpoint by the resource helpers
   */
  String getResourceBaseUrl();

  String getAppIdentifier();

  String getAppPlatform();

  String getAppVersion();

  /**
   * @return oauth 2 client secret
   */
  String getAppSecret();

  String getAppScheme();

  /**
   * Maximum number of times user is allowed to fail PIN provision.
   */
  int getMaxPinFailures();

  boolean shouldDirectlyShowPushMessage();

  /**
   * Value from R.raw must be given here.
   */
  int getCertificatePinningKeyStore();

  /**
   * Hash of the keyStore used for certificate pinning.
   */
  String getKeyStoreHash();

  boolean shouldGetIdToken();

  boolean shouldConfirmNewPin();

  String getDeviceName();
}
