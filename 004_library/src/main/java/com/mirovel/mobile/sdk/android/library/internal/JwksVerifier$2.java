/*
 * A Retrofit callback for a JWK-set download, started by JwksVerifier when a signature does not
 * verify against the stored keys. On success it parses the body, stores the keys through
 * JwksVerifier.updateKeys, and then checks the signature again with the key that matches the token
 * header's key id. Each path ends in exactly one handler call: onSuccess on a verified signature,
 * and onFailure on a bad signature, an unparsable body or a network error.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import android.util.Log;

import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.jwk.JWKSet;

import java.text.ParseException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class JwksVerifier$2 implements Callback<String> {
  final JWSObject jwsObject;
  final VerificationCallback handler;
  /**
   * The enclosing verifier, passed in explicitly so the static bridge methods can reach its
   * private state.
   */
  final JwksVerifier outer;

  // Encoded string data, read by decode(int, byte, short).
  private static final byte[] ENCODED = {57, 57, 118, -121, -27, -8, -3, 7, 1, 68, -84, 5, 79, -82, 13, -15, 2, 9, 4, -17,
      17, 69, -74, -13, 12, -8, 71, 12, -27, -8, -3, 7, 1, 68, -84, 5, 79, -80, 15, -17, -1, 14, 69, -74, -13, 12,
      -8, 83, -79, 13, -8, 5, 2, -17, 72, 12};

  JwksVerifier$2(JwksVerifier outer, JWSObject jwsObject, VerificationCallback handler) {
    this.outer = outer;
    this.jwsObject = jwsObject;
    this.handler = handler;
  }

  public final void success(String s, Response response) {
    try {
      JWKSet keys = JWKSet.parse(s);
      // This must run before findSignatureKey, because that method reads keys from the cached
      // token that updateKeys just replaced. With no cached token nothing is stored, the lookup
      // returns null, and the check fails.
      JwksVerifier.updateKeys(outer, keys);

      if (JwksVerifier.verifySignature(outer, jwsObject, outer.findSignatureKey(jwsObject.getHeader().getKeyID()))) {
        handler.onSuccess();
      } else {
        handler.onFailure();
      }

    } catch (ParseException e) {
      // This derives the decode key for the parse-error log message from a table byte.
      final byte key = (byte) (ENCODED[8] - 1);
      Log.d(JwksVerifier.TAG, decode(key, key, key).intern(), e);
      handler.onFailure();
    }
  }

  public final void failure(RetrofitError error) {
    final byte key = ENCODED[8];
    Log.d(JwksVerifier.TAG, decode(key, (byte) (key - 1), ENCODED[8]).intern(), error);
    handler.onFailure();
  }

  // Decodes a string from ENCODED.
  private static String decode(int lengthKey, byte startKey, short offsetKey) {
    // The output length is 29 - 4 * lengthKey, and the first char is 70 - 2 * startKey. offset
    // begins at 27 - 24 * offsetKey and is incremented before each byte is written, so the first
    // delta comes from one past that start. Each next char is the previous one minus that entry.
    int index = 0;
    int value = 70 - 2 * startKey;
    int offset = 27 - offsetKey * 24;
    final int length = 29 - 4 * lengthKey;
    final byte[] out = new byte[length];
    while (true) {
      offset++;
      out[index] = (byte) value;
      if (++index == length) {
        return new String(out, 0);
      }
      value = value - ENCODED[offset];
    }
  }
}
