package com.mirovel.example;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

/**
 * The example app's settings for the SDK; the URLs point at the stand-in sign-in and resource servers.
 */
public class ExampleConfig implements MirovelClientConfigModel {
    /** SHA-256 of res/raw/pinning.bks, the key store that holds the test CA's certificate. */
    static final String KEY_STORE_HASH = "a4338cbd83e1322f6f267e9732e01f9080edb9c1ecf8f67a136de39e749bafed";

    private final String baseUrl;
    private final String resourceBaseUrl;

    public ExampleConfig(final String baseUrl, final String resourceBaseUrl) {
        this.baseUrl = baseUrl;
        this.resourceBaseUrl = resourceBaseUrl;
    }

    @Override public String getAppIdentifier() { return "MirovelExample"; }
    @Override public String getAppPlatform() { return "android"; }
    @Override public String getAppScheme() { return "mirovelexample"; }
    @Override public String getAppVersion() { return "1.0.0"; }
    @Override public String getBaseUrl() { return baseUrl; }
    @Override public String getAppSecret() { return "example-app-secret"; }
    /**
     * A user gets three PIN failures.
     */
    @Override public int getMaxPinFailures() { return 3; }
    @Override public String getResourceBaseUrl() { return resourceBaseUrl; }
    @Override public int getCertificatePinningKeyStore() { return R.raw.pinning; }
    @Override public String getKeyStoreHash() { return KEY_STORE_HASH; }
    @Override public String getDeviceName() { return "Example device"; }
    @Override public boolean shouldGetIdToken() { return true; }
    @Override public boolean shouldStoreCookies() { return false; }
    @Override public boolean shouldConfirmNewPin() { return false; }
    @Override public int getHttpClientTimeout() { return 10000; }
}
