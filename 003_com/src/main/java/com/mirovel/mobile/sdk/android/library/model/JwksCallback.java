/*
 * Handles the asynchronous key-set download that JwsJwksVerifier starts when a signature fails
 * against the cached keys. On success it parses the key set, merges it into the cached client
 * configuration through ResponseMapper, persists the result, then retries verification with the
 * verifier's signing-key lookup and reports the outcome to the handler. Parse errors and request
 * failures are logged and reported as failure.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.util.Log;

import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.jwk.JWKSet;
import com.mirovel.mobile.sdk.android.library.handlers.JwsVerificationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientConfiguration;
import com.mirovel.mobile.sdk.android.library.model.entity.ResponseMapper;

import java.text.ParseException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class JwksCallback implements Callback<String> {
  final JWSObject jwsObject;
  final JwsJwksVerifier jwsJwksVerifier;
  final JwsVerificationHandler jwsVerificationHandler;

  JwksCallback(final JwsJwksVerifier jwsJwksVerifier, final JWSObject jwsObject, final JwsVerificationHandler jwsVerificationHandler) {
    this.jwsJwksVerifier = jwsJwksVerifier;
    this.jwsObject = jwsObject;
    this.jwsVerificationHandler = jwsVerificationHandler;
  }

  @Override
  public final void success(final String jwksAsString, final Response response) {
    JWKSet newJwkSet;
    try {
      newJwkSet = JWKSet.parse(jwksAsString);
      ClientConfiguration jwksResponse = jwsJwksVerifier.loadCached();
      // When nothing is cached, the fetched set is not stored anywhere, so findSigningKey below
      // returns null and the handler gets onFailure.
      if (jwksResponse != null) {
        new ResponseMapper();
        jwksResponse = ResponseMapper.withJwkSet(jwksResponse, newJwkSet);
        // Persisting before the retry matters because findSigningKey reads the cache, so it now
        // sees the new keys.
        jwsJwksVerifier.persist(jwksResponse);
      }
      // verifySignature may still pick a different signature key from the new set, using the
      // header's key id.
      boolean verification = jwsJwksVerifier.verifySignature(jwsObject, jwsJwksVerifier.findSigningKey());
      if (verification) {
        jwsVerificationHandler.onSuccess();
      }
      else {
        jwsVerificationHandler.onFailure();
      }
    }
    catch (ParseException e) {
      // Only a malformed key set lands here, and the handler still receives failure, so the caller
      // gets an answer on this path too.
      Log.d(
          decodeString(encodedBytes[65], encodedBytes[40], encodedBytes[8]).intern(),
          decodeString(45, encodedBytes[33], encodedBytes[40]).intern(),
          e
      );
      jwsVerificationHandler.onFailure();
    }
  }

  @Override
  public final void failure(final RetrofitError error) {
    Log.d(
        decodeString(encodedBytes[65], encodedBytes[40], encodedBytes[8]).intern(),
        decodeString(encodedBytes[40], encodedBytes[7], encodedBytes[40]).intern(),
        error
    );
    jwsVerificationHandler.onFailure();
  }

  private static int decodeKey = 105;

  // Rebuilds an obfuscated string from the encoded byte table.
  private static String decodeString(int offsetSeed, int lengthSeed, int valueSeed) {
    int index = 48 - offsetSeed;
    int length = lengthSeed + 18;
    int value = valueSeed * 9 + 70;
    byte[] bytes = new byte[length];
    int count = 0;
    // Writes the current value as the next byte and stops once length bytes are filled; otherwise
    // it steps the index forward and subtracts that table entry.
    while (true) {
      index++;
      bytes[count] = (byte) value;
      if (count == length - 1) {
        return new String(bytes, 0);
      }
      count++;
      value = value - encodedBytes[index];
    }
  }

  private static final byte[] encodedBytes = new byte[] { 20, 50, -83, 85, -27, -8, -3, 7, 1, 68, -84, 5, 79, -80, 15, -17, -1, 14, 69, -74, -13, 12, -8, 83, -79, 13, -8, 5, 2, -17, 72, 12, -33, 11, -9, 37, -27, 33, -44, 1, 0, 9, 2, -17, 39, -34, 11, -1, -7, -27, -8, -3, 7, 1, 68, -84, 5, 79, -82, 13, -15, 2, 9, 4, -17, 17, 69, -74, -13, 12, -8, 71, 12 };


}
