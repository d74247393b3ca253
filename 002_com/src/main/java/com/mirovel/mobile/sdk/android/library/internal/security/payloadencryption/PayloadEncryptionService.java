/*
 * Wraps requests and responses for the encrypted message-exchange endpoint. encryptRequest turns
 * the whole request into a string and encrypts it with a key derived from the stored session key
 * and session id. It then posts the ciphertext with the session id and the Base64 IV in headers.
 * decryptResponse reverses this, rebuilding a Response from the decrypted string and the original
 * request. Both methods fail with GeneralSecurityException until a handshake has set the session
 * key.
 */
package com.mirovel.mobile.sdk.android.library.internal.security.payloadencryption;

import com.mirovel.mobile.sdk.android.library.internal.model.MirovelClientModelProvider;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption.EncryptedMessage;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption.MessageBodyFactory;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

/**
 * Service responsible for preparing encrypted communication exchange with server.
 */
public class PayloadEncryptionService {

  private final String baseUrl;
  private final PayloadCryptor payloadCryptor;
  private final PayloadEncryptionKeyFactory keyFactory;
  private final MessageBodyFactory messageBodyFactory;

  public PayloadEncryptionService(String baseUrl) {
    this.baseUrl = baseUrl;
    this.payloadCryptor = new PayloadCryptor();
    this.keyFactory = new PayloadEncryptionKeyFactory();
    this.messageBodyFactory = new MessageBodyFactory();

  }

  /**
   * Whatever stringifyRequest captures travels only inside the ciphertext, and the outgoing
   * request always targets the message-exchange path.
   */
  public Request encryptRequest(Request unencryptedRequest) throws GeneralSecurityException, IOException {
    final String stringifiedRequest = messageBodyFactory.stringifyRequest(unencryptedRequest);
    final EncryptedMessage encryptedMessage = payloadCryptor.encrypt(stringifiedRequest, buildSecretKey());
    return buildEncryptedRequest(encryptedMessage);
  }

  public Response decryptResponse(Response encryptedResponse, Request initialRequest)
      throws IOException, GeneralSecurityException {
    // The whole response body is read into memory as ciphertext; AES-GCM decryption checks its tag
    // and throws a GeneralSecurityException on a wrong key or altered bytes.
    final byte[] encrypted = encryptedResponse.body().bytes();
    // The IV travels in the X-Mirovel-Iv response header, while the body holds only the
    // ciphertext.
    final String decrypted = payloadCryptor.decrypt(EncryptedMessage.from(encrypted, encryptedResponse.header("X-Mirovel-Iv")),
        buildSecretKey());
    return messageBodyFactory.createResponseFromString(decrypted, initialRequest);
  }

  /**
   * The key is derived again on every call rather than cached, with the session key chars as
   * password and the session id as salt, so a change to either one changes the key.
   */
  private SecretKey buildSecretKey() throws GeneralSecurityException {
    if (MirovelClientModelProvider.getPayloadEncryptionModel().isSessionKeyNotSet()) {
      throw new GeneralSecurityException("Unable to create secret key");
    }
    return keyFactory.createKeyFor(MirovelClientModelProvider.getPayloadEncryptionModel().getSessionKeyChars(),
        MirovelClientModelProvider.getPayloadEncryptionModel().getSessionId());
  }

  /**
   * The session id and the Base64 IV go in headers because the body carries only the raw
   * ciphertext, sent with type application/encrypted.
   */
  private Request buildEncryptedRequest(EncryptedMessage encryptedMessage) {
    return new Request.Builder()
        .url(baseUrl + "/secp/v1/message-exchange")
        .addHeader("X-Mirovel-Session-Id", MirovelClientModelProvider.getPayloadEncryptionModel().getSessionId())
        .addHeader("X-Mirovel-Iv", encryptedMessage.getIvAsBase64())
        .post(RequestBody.create(MediaType.parse("application/encrypted"), encryptedMessage.getBody()))
        .build();
  }
}
