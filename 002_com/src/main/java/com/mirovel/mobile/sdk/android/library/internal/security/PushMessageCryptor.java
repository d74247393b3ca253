/*
 * Turns a profile's push transactions into TransactionMessage objects and its answers into
 * encrypted strings, using PGP with keys held in the profile's createThirdStorage storage. The
 * first element of the stored key pair is the profile's private key, unlocked with the password
 * from SharedPreferencesAESCryptoUtility. The server's public key comes from the stored enrollment
 * response. canHandlePushMessage only checks that a key pair exists, so callers can test it before
 * decrypting.
 */
package com.mirovel.mobile.sdk.android.library.internal.security;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mirovel.mobile.sdk.android.library.internal.ByteArrayPair;
import com.mirovel.mobile.sdk.android.library.internal.EnrollmentResponse;
import com.mirovel.mobile.sdk.android.library.internal.PgpEncryptor;
import com.mirovel.mobile.sdk.android.library.internal.ProfileStorageFactory;
import com.mirovel.mobile.sdk.android.library.internal.TokenPayload;
import com.mirovel.mobile.sdk.android.library.internal.TransactionMessage;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.sharedpreferences.SharedPreferencesAESCryptoUtility;
import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;
import com.mirovel.mobile.sdk.android.library.security.pgp.exception.MirovelPgpException;
import com.mirovel.mobile.sdk.android.library.security.pgp.util.PGPEncryptionUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decrypts a profile's push transactions with the key pair made at its enrollment, and encrypts
 * the answers for the server.
 */
public class PushMessageCryptor {

  private final ProfileStorageFactory storage;
  private final SharedPreferencesAESCryptoUtility securityModule;

  public PushMessageCryptor(final ProfileStorageFactory storage, final SharedPreferencesAESCryptoUtility securityModule) {
    this.storage = storage;
    this.securityModule = securityModule;
  }

  public boolean canHandlePushMessage(final UserProfile userProfile) {
    return getPrivateKey(userProfile) != null;
  }

  /**
   * The answer signed with the profile's key and encrypted for the server (Base64, URL-safe).
   */
  public String encryptField(final UserProfile userProfile, final TokenPayload answer) throws MirovelPgpException {
    // Gson serializes the answer to JSON, and getBytes then uses the platform default charset,
    // which is UTF-8 on Android.
    final byte[] encryptedData = PgpEncryptor.encrypt(new Gson().toJson(answer).getBytes(), getServerPublicKey(userProfile),
        getPrivateKey(userProfile), securityModule.getEncryptionPassword());
    // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP keeps the result on one line.
    return Base64.encodeToString(encryptedData, Base64.URL_SAFE | Base64.NO_WRAP);
  }

  public TransactionMessage decryptAuthenticationMessage(final UserProfile userProfile, final String responseString) {
    try {
      final JSONObject responseObject = new JSONObject(responseString);
      // Expects a JSON object whose data member holds standard Base64, unlike the URL-safe
      // alphabet used for outgoing answers.
      final String base64EncodedContent = responseObject.getString("data");
      final byte[] encryptedContent = Base64.decode(base64EncodedContent, Base64.DEFAULT);
      final byte[] decryptedContent = PGPEncryptionUtil.decryptData(encryptedContent, getPrivateKey(userProfile),
          securityModule.getEncryptionPassword());
      final String decryptedJsonBody = new String(decryptedContent);
      return new Gson().fromJson(decryptedJsonBody, TransactionMessage.class);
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

  private byte[] getPrivateKey(final UserProfile userProfile) {
    // Reads storage again on each call; a missing key pair gives null, which canHandlePushMessage
    // reports as false.
    final ByteArrayPair keyPair = storage.createThirdStorage(userProfile).getKeyPair();
    if (keyPair == null) {
      return null;
    }
    else {
      return keyPair.getFirst();
    }
  }

  private byte[] getServerPublicKey(final UserProfile userProfile) {
    // Expects an enrollment response to be stored for the profile; its public key is decoded as
    // URL-safe Base64 without line wrapping.
    final EnrollmentResponse enrollment = storage.createThirdStorage(userProfile).getEnrollmentResponse();
    return Base64.decode(enrollment.getPublicKey(), Base64.URL_SAFE | Base64.NO_WRAP);
  }
}
