/*
 * Builds the empty-bodied POST to the base URL's /oauth/client/validate path. The debug-mode and
 * root-detection interceptors send it in place of a caller's request. Both public methods go
 * through getRequest, which stamps the current time and computes a transaction hash from that
 * time, the SecurityControls binary hash and one config value. It adds an Authorization header
 * built from stored client id and secret only when the injected CredentialsManager has
 * credentials.
 */
package com.mirovel.mobile.sdk.android.library.internal.interceptor;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OAuthClientCredentials;
import com.mirovel.mobile.sdk.android.library.internal.security.SecurityControls;
import com.mirovel.mobile.sdk.android.library.internal.CipherUtils;
import com.mirovel.mobile.sdk.android.library.internal.CredentialsManager;
import com.mirovel.mobile.sdk.android.library.internal.utils.AuthenticationHeaderBuilder;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.Date;

import javax.inject.Inject;

import org.spongycastle.util.Arrays;

public class InterceptorHelper {

  /**
   * Selector passed to prepareTransaction: IDENTIFIER hashes the app identifier, VERSION the app
   * version.
   */
  private static final int IDENTIFIER = 1;
  private static final int VERSION = 2;

  @Inject
  CredentialsManager oAuthCredentialsService;

  public Request getIdentifierRequest() {
    return getRequest(IDENTIFIER);
  }

  public Request getVersionRequest() {
    return getRequest(VERSION);
  }

  /**
   * The same time string goes into both the X-Mirovel-App-Time header and the transaction hash, so
   * the two must stay paired.
   */
  private Request getRequest(int type) {
    MirovelClientConfigModel configModel = MirovelClient.getInstance().getConfigModel();
    // Milliseconds since the epoch as a decimal string; for example, a getTime() of 1234 gives
    // "1234".
    String time = String.valueOf(new Date().getTime());
    String transaction = prepareTransaction(type, configModel, time);

    final Request.Builder builder = new Request.Builder()
        .url(configModel.getBaseUrl() + "/oauth/client/validate")
        .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        .addHeader("X-Mirovel-App-Platform", configModel.getAppPlatform())
        .addHeader("X-Mirovel-App-Identifier", configModel.getAppIdentifier())
        .addHeader("X-Mirovel-App-Version", configModel.getAppVersion())
        .addHeader("X-Mirovel-App-Time", time)
        .addHeader("X-Mirovel-App-Transaction", transaction)
        .post(RequestBody.create(null, new byte[] {}));

    // Without stored credentials the request goes out with no Authorization header at all.
    if (oAuthCredentialsService.hasCredentials()) {
      final OAuthClientCredentials oAuthClientCredentials = oAuthCredentialsService.getCredentials();
      final String authorizationHeader = new AuthenticationHeaderBuilder()
          .withUsername(oAuthClientCredentials.getClientId())
          .withPassword(oAuthClientCredentials.getClientSecret())
          .build();
      builder.addHeader("Authorization", authorizationHeader);
    }

    return builder.build();
  }

  private static String prepareTransaction(int type, MirovelClientConfigModel configModel, String time) {
    byte[] configValue;

    // From the public methods only 1 and 2 reach here; any other value would select the platform
    // string.
    switch (type) {
      case IDENTIFIER:
        configValue = configModel.getAppIdentifier().getBytes();
        break;
      case VERSION:
        configValue = configModel.getAppVersion().getBytes();
        break;
      default:
        configValue = configModel.getAppPlatform().getBytes();
    }

    // Byte order is time, then binary hash, then config value, each via the platform default
    // charset. For example, time "1234", binary hash "ab" and identifier "app" hash the bytes of
    // "1234abapp".
    byte[] data = Arrays.concatenate(time.getBytes(), SecurityControls.getInstance().getBinaryHash().getBytes(), configValue);
    final String transaction = CipherUtils.hash(data);

    // Both buffers are passed to CipherUtils.wipe only after the hash string has been computed
    // from them.
    CipherUtils.wipe(data);
    CipherUtils.wipe(configValue);
    return transaction;
  }
}
