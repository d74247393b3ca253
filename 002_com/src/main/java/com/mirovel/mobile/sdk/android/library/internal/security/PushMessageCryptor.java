package com.mirovel.mobile.sdk.android.library.internal.security;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mirovel.mobile.sdk.android.library.security.pgp.exception.MirovelPgpException;
import com.mirovel.mobile.sdk.android.library.internal.model.EnrollmentModel;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.MobileAuthenticationRequest;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OAuthClientCredentials;
import com.mirovel.mobile.sdk.android.library.internal.security.pgp.model.RSAKeyPair;
import com.mirovel.mobile.sdk.android.library.internal.security.pgp.util.PGPEncryptionUtil;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.TokenCryptoUtility;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encrypts outgoing fields with the server PGP key and decrypts push payloads with the client
 * private key, using the client secret as passphrase.
 */
public class PushMessageCryptor {
  private final EnrollmentModel enrollmentModel;
  private final OAuthCredentialsService oAuthCredentialsService;

  public PushMessageCryptor(final EnrollmentModel enrollmentModel, final OAuthCredentialsService oAuthCredentialsService) {
    this.enrollmentModel = enrollmentModel;
    this.oAuthCredentialsService = oAuthCredentialsService;
  }

  /**
   * Both the enrolled key pair and client secret are needed; missing either means decrypting would
   * fail.
   */
  public boolean canHandlePushMessage() {
    if (getPrivateKey() == null) {
      return false;
    }
    if (getClientSecret() == null) {
      return false;
    }
    return true;
  }

  /**
   * Field must be hex; output is URL-safe Base64 without line breaks so it fits a form field.
   */
  public String encryptField(final String field) throws MirovelPgpException {
    final byte[] serverPublicKey = getServerPublicKey();
    final byte[] encryptedData = PGPEncryptionUtil.encryptData(TokenCryptoUtility.parseHexBinary(field), serverPublicKey, false);
    return Base64.encodeToString(encryptedData, Base64.URL_SAFE | Base64.NO_WRAP);
  }

  public MobileAuthenticationRequest decryptAuthenticationMessage(final String pushMessage) {
    return decryptAuthenticationMessage(pushMessage, getPrivateKey(), getClientSecret());
  }

  /**
   * Expects JSON with a Base64 "data" member holding the PGP message; any parse or PGP failure
   * yields null instead of throwing.
   */
  private MobileAuthenticationRequest decryptAuthenticationMessage(final String responseString, final byte[] privateKey, final String appTokenSecret) {
    try {
      final JSONObject responseObject = new JSONObject(responseString);
      final String base64EncodedContent = responseObject.getString("data");
      final byte[] encryptedContent = Base64.decode(base64EncodedContent, Base64.DEFAULT);
      // A null appTokenSecret throws NullPointerException here, so callers should check
      // canHandlePushMessage first.
      final byte[] decryptedContent = PGPEncryptionUtil.decryptData(encryptedContent, privateKey, appTokenSecret.toCharArray());

      // Decoded with the platform default charset.
      final String decryptedJsonBody = new String(decryptedContent);
      return new Gson().fromJson(decryptedJsonBody, MobileAuthenticationRequest.class);
    }
    catch (JSONException ignored) {
      return null;
    }
    catch (JsonParseException ignored) {
      return null;
    }
    catch (MirovelPgpException ignored) {
      return null;
    }
  }

  private byte[] getPrivateKey() {
    final RSAKeyPair keyPair = enrollmentModel.getClientKeyPair();
    if (keyPair == null) {
      return null;
    }
    else {
      return keyPair.getPrivateKey();
    }
  }

  private byte[] getServerPublicKey() {
    return enrollmentModel.getServerPublicKey();
  }

  private String getClientSecret() {
    final OAuthClientCredentials clientCredentials = oAuthCredentialsService.getClientCredentialsOptionallyEncrypted();
    if (clientCredentials == null) {
      return null;
    }
    return clientCredentials.getClientSecret();
  }
}
