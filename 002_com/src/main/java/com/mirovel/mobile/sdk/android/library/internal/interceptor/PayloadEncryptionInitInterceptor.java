/*
 * Decides per call whether a request goes out plain or through payload encryption. Once the stored
 * setting is enabled, every call goes to a newly built PayloadEncryptionInterceptor. Until then
 * the request is sent plain. If the server answers with status 400 and error code "6000", the
 * setting is switched on and the same call is repeated encrypted. The enabled state lives in
 * PayloadEncryptionSettingStorage, so it carries over to later calls.
 */
package com.mirovel.mobile.sdk.android.library.internal.interceptor;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.ServerRequestError;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.PayloadEncryptionSettingStorage;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

public class PayloadEncryptionInitInterceptor implements Interceptor {

  private final MirovelClientConfigModel configModel;
  private final PayloadEncryptionSettingStorage encryptionSettingStorage;
  private final Gson gson = new Gson();

  public PayloadEncryptionInitInterceptor(MirovelClientConfigModel configModel, PayloadEncryptionSettingStorage encryptionSettingStorage) {
    this.configModel = configModel;
    this.encryptionSettingStorage = encryptionSettingStorage;
  }

  @Override
  public Response intercept(Interceptor.Chain chain) throws IOException {
    if (encryptionSettingStorage.isEnabled()) {
      return directFlowToPayloadEncryptionInterceptor(chain);
    }

    Response response = chain.proceed(chain.request());
    return handleResponse(response, chain);
  }

  private Response handleResponse(Response response, Interceptor.Chain chain) throws IOException {
    final MediaType responseContentType = response.body().contentType();
    // string() consumes the body, which is why a new body is built from this buffered text before
    // the response is returned.
    final String responseBodyString = response.body().string();
    final int responseCode = response.code();

    if (shouldEnforcePayloadEncryption(responseCode, responseBodyString)) {
      encryptionSettingStorage.enable();
      // The plain response is discarded and the chain proceeds a second time, now encrypted.
      return directFlowToPayloadEncryptionInterceptor(chain);
    }

    final ResponseBody body = ResponseBody.create(responseContentType, responseBodyString);
    return response.newBuilder().body(body).build();
  }

  private Response directFlowToPayloadEncryptionInterceptor(Interceptor.Chain chain) throws IOException {
    // A new instance per call, so its handshake attempt counter starts at zero each time.
    return new PayloadEncryptionInterceptor(configModel).intercept(chain);
  }

  private boolean shouldEnforcePayloadEncryption(int responseCode, String responseBody) {
    boolean shouldEnforcePE = false;
    try {
      if (responseCode == 400) {
        ServerRequestError serverError = gson.fromJson(responseBody, ServerRequestError.class);
        // Compared as a string; any other code, or a null one, leaves the call plain.
        shouldEnforcePE = "6000".equals(serverError.getErrorCode());
      } else {
        shouldEnforcePE = false;
      }
    } catch (Exception e) {
      shouldEnforcePE = false;
    } catch (Throwable e) {
      // any other failure keeps the value determined so far
    }

    return shouldEnforcePE;
  }

}
