/*
 * Verifies JWS signatures with keys from a JSON Web Key Set that is cached in memory and in a
 * KeyValueStore, and fetches the set over HTTP when local verification fails. parseJwsObject
 * dispatches on the object type. For a JWS it calls findSigningKey and verifySignature, and on
 * failure hands the object to JwksCallback, which merges the downloaded set via persist and
 * retries the same two methods. saveResponse or persist must have stored a configuration first,
 * since both key lookups go through loadCached. storeJoseObject and loadJoseObject keep one
 * serialized JOSE object under a separate storage key.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JOSEObjectHandler;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.PlainObject;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.mirovel.mobile.sdk.android.library.handlers.JwsVerificationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientConfiguration;
import com.mirovel.mobile.sdk.android.library.model.entity.ProviderConfiguration;
import com.mirovel.mobile.sdk.android.library.model.entity.ResponseMapper;

import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Path;

import unnamed.HttpClientHolder;
import unnamed.KeyValueStore;
import unnamed.ServiceRegistry;
import unnamed.StringConverter;

/**
 * Verifies JWS objects against the locally stored JSON Web Key Set, fetching the key set from the server when needed.
 */
public final class JwsJwksVerifier {
  /**
   * Holds the serialized client configuration and the stored JOSE object under two separate keys.
   */
  private final KeyValueStore storage;
  private final Context context;
  private final MirovelClientConfigModel clientConfigModel;
  private JwksApi jwksApi;
  /**
   * In-memory copy of the stored configuration: loadCached fills it lazily and persist overwrites
   * it, so once set it is not re-read from storage.
   */
  private ClientConfiguration cachedJwks;
  /**
   * Set to the key passed to each verifySignature call, including null.
   */
  private JWK lastJwk;

  public JwsJwksVerifier(final MirovelClientConfigModel configModel, final Context context) {
    this.storage = new KeyValueStore(context, decodeString(encodedBytes[149], encodedBytes[8], encodedBytes[8] | 0xaa));
    this.clientConfigModel = configModel;
    this.context = context;

    // Retrofit service used to fetch the JWKS.
    RestAdapter restAdapter = ServiceRegistry.createRestAdapter(
        configModel,
        HttpClientHolder.getClient(),
        new StringConverter()
    );
    // The StringConverter delivers the response body as a raw String, matching the
    // Callback<String> that JwksCallback implements and parses with JWKSet.parse.
    jwksApi = restAdapter.create(JwksApi.class);
  }

  /**
   * Stores the client configuration derived from the given provider configuration.
   */
  public final void saveResponse(final ProviderConfiguration configuration) {
    new ResponseMapper();
    // Replaces both the stored JSON and the in-memory copy with the mapped configuration.
    ClientConfiguration jwksResponse = ResponseMapper.toClientConfiguration(configuration);
    persist(jwksResponse);
  }

  void persist(final ClientConfiguration jwksResponse) {
    // Storage is written before memory; Gson serializes the whole configuration, including the
    // key-set string that findSigningKey later parses.
    storage.putString(decodeString(-encodedBytes[4], encodedBytes[8], encodedBytes[8] | 0x6e), new Gson().toJson(jwksResponse));
    cachedJwks = jwksResponse;
  }

  final ClientConfiguration loadCached() {
    // Storage is read only while the memory copy is null; if nothing is stored, the copy stays
    // null and each call reads storage again.
    if (cachedJwks == null) {
      cachedJwks = storage.getObject(decodeString(-encodedBytes[4], encodedBytes[8], encodedBytes[8] | 0x6e), ClientConfiguration.class);
    }
    return cachedJwks;
  }

  /**
   * Parses the given JOSE object. If it's an un-protected object, verification fails.
   * If it's a signed object (JWS), the locally stored public key is used for verification.
   * If that fails, the key set is fetched from the server and verification is attempted again.
   * Encrypted objects (JWE) fail verification.
   */
  public final JOSEObject parseJwsObject(final String encodedMessage, final JwsCallback oneWaySSLJwsCallback) {
    // A null return means the handler has already received onFailure. A JWSObject return only
    // means the input was a JWS, because the remote retry may still be pending when this method
    // returns.
    try {
      return JWSObject.parse(encodedMessage, new JOSEObjectHandler<JOSEObject>() {
        @Override
        public final JOSEObject onPlainObject(PlainObject plainObject) {
          // Unsigned content cannot be verified.
          ((JwsVerificationHandler) oneWaySSLJwsCallback).onFailure();
          return null;
        }

        @Override
        public final JOSEObject onJWSObject(JWSObject jwsObject) {
          JWK verificationKey = findSigningKey();
          if (verifySignature(jwsObject, verificationKey)) {
            ((JwsVerificationHandler) oneWaySSLJwsCallback).onSuccess();
          }
          else {
            // Local verification failed, so the key set is requested asynchronously. The value
            // from the repository's device manager fills the client_id path segment, and
            // JwksCallback later calls the handler with the retried result.
            jwksApi.requestJwks(ServiceRegistry.getRepository().getDeviceManager().getStorage(), new JwksCallback(JwsJwksVerifier.this, jwsObject, (JwsVerificationHandler) oneWaySSLJwsCallback));
          }
          return jwsObject;
        }

        @Override
        public final JOSEObject onJWEObject(JWEObject jweObject) {
          // Encrypted content is not supported.
          Log.d(
              decodeJweLogString(jweLogBytes[25], jweLogBytes[18], jweLogBytes[18]).intern(),
              decodeJweLogString(jweLogBytes[18], jweLogBytes[25], jweLogBytes[25]).intern()
          );
          ((JwsVerificationHandler) oneWaySSLJwsCallback).onFailure();
          return null;
        }
      });
    }
    catch (ParseException e) {
      // Malformed input never reaches the handler methods above, so failure is reported here
      // directly.
      oneWaySSLJwsCallback.onFailure();
      return null;
    }
  }

  boolean verifySignature(final JWSObject jwsObject, final JWK verificationKey) {
    // Recorded before the null check, so a failed key lookup also overwrites the previous value.
    lastJwk = verificationKey;
    if (verificationKey == null) {
      return false;
    }
    // The header's key id may select a different signature key from the cached set.
    JWK signingKey = selectKey(jwsObject, verificationKey);

    JWSVerifier jwsVerifier = null;
    String keyType = signingKey.getKeyType().getValue();
    // Branches on the key type's hash, then confirms with equals. The first case converts the key
    // as an ECKey and the second as an RSAKey. Any other type, or a conversion that returns null,
    // leaves jwsVerifier null and the method returns false.
    switch (keyType.hashCode()) {
      case 2206:
        if (keyType.equals(decodeString(-encodedBytes[3], encodedBytes[183], 147))) {
          jwsVerifier = toEcVerifier((ECKey) signingKey);
        }
        break;
      case 81440:
        if (keyType.equals(decodeString(53, 29, encodedBytes[53] + 1))) {
          jwsVerifier = toRsaVerifier((RSAKey) signingKey);
        }
        break;
      default:
        break;
    }
    if (jwsVerifier == null) {
      return false;
    }

    try {
      jwsObject.verify(jwsVerifier);
      // verify sets the object's state, and only the VERIFIED state counts as success.
      boolean result = JWSObject.State.VERIFIED.equals(jwsObject.getState());
      return result;
    }
    catch (JOSEException e) {
      // A verifier that cannot handle the algorithm or key throws here; this is logged and treated
      // as a failed signature.
      Log.d(
          decodeString(encodedBytes[156], encodedBytes[149], encodedBytes[8]),
          decodeString(decodeKey & 0x3b, encodedBytes[183] - 1, 146),
          e
      );
      return false;
    }
  }

  private JWK selectKey(final JWSObject jwsObject, final JWK verificationKey) {
    String keyId = jwsObject.getHeader().getKeyID();
    ClientConfiguration cached = loadCached();
    // The given key is kept when the header has no key id, the header already names that key, or
    // no cached set exists. For example, header kid k2 with given key k1 and a cached set holding
    // k2 marked for signature returns k2. If k2 is marked for encryption or declares no use, k1 is
    // returned.
    if (keyId == null || keyId.equals(verificationKey.getKeyID()) || cached == null || cached.getJwkSet() == null) {
      return verificationKey;
    }
    try {
      JWK match = JWKSet.parse(cached.getJwkSet()).getKeyByKeyId(keyId);
      return match != null && KeyUse.SIGNATURE.equals(match.getKeyUse()) ? match : verificationKey;
    }
    catch (ParseException e) {
      return verificationKey;
    }
  }

  private static JWSVerifier toRsaVerifier(final RSAKey verificationKey) {
    try {
      // A conversion failure yields null, which makes verifySignature return false.
      RSAPublicKey publicKey = verificationKey.toRSAPublicKey();
      RSASSAVerifier jwsVerifier = new RSASSAVerifier(publicKey);
      return jwsVerifier;
    }
    catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
      Log.d(
          decodeString(encodedBytes[156], encodedBytes[149], encodedBytes[8]),
          decodeString(encodedBytes[8], encodedBytes[8] | 0x29, encodedBytes[53] - 1),
          e
      );
      return null;
    }
  }

  private static JWSVerifier toEcVerifier(final ECKey verificationKey) {
    try {
      ECPublicKey publicKey = verificationKey.toECPublicKey();
      // The verifier is built from the public point's affine x and y coordinates.
      ECDSAVerifier jwsVerifier = new ECDSAVerifier(
          publicKey.getW().getAffineX(),
          publicKey.getW().getAffineY()
      );
      return jwsVerifier;
    }
    catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
      Log.d(
          decodeString(encodedBytes[156], encodedBytes[149], encodedBytes[8]),
          decodeString(encodedBytes[8], encodedBytes[8] | 0x29, encodedBytes[53] - 1),
          e
      );
      return null;
    }
  }

  final JWK findSigningKey() {
    //Get the locally stored JWKS and extract the usable key suitable for verification
    ClientConfiguration cachedJwks = loadCached();
    if (cachedJwks == null) {
      return null;
    }
    String jwkSetAsString = cachedJwks.getJwkSet();
    if (jwkSetAsString == null) {
      return null;
    }
    JWKSet jwkSet;
    try {
      jwkSet = JWKSet.parse(jwkSetAsString);
    }
    catch (ParseException e) {
      Log.d(
          decodeString(encodedBytes[156], encodedBytes[149], encodedBytes[8]),
          decodeString(encodedBytes[149] + 1, (encodedBytes[149] + 1) | 8, 192),
          e
      );
      return null;
    }
    // Returns the first key in set order whose use is signature, skipping keys with no declared
    // use. A set without such a key yields null, as do a missing cache, a missing set string or an
    // unparsable set.
    for (JWK jwk : jwkSet.getKeys()) {
      if (KeyUse.SIGNATURE.equals(jwk.getKeyUse())) {
        return jwk;
      }
    }
    return null;
  }

  /**
   * Store the given JOSE object serialised in its "Compact" form.
   */
  public final void storeJoseObject(final JOSEObject joseObject) {
    // A null object writes a null string under the same key instead of serializing.
    if (joseObject == null) {
      storage.putString(decodeString(29, encodedBytes[8], encodedBytes[34]), (String) null);
      return;
    }
    // Compact serialization keeps the header, so loadJoseObject can restore the same object type.
    storage.putString(decodeString(29, encodedBytes[8], encodedBytes[34]), joseObject.serialize());
  }

  /**
   * Loads a JOSE object from local storage.
   */
  public final JOSEObject loadJoseObject() {
    String encryptedObject = storage.getString(decodeString(29, encodedBytes[8], encodedBytes[34]));
    if (encryptedObject == null) {
      return null;
    }
    try {
      // JOSEObject.parse picks the plain, JWS or JWE type from the header, so callers must check
      // the returned type.
      return JOSEObject.parse(encryptedObject);
    }
    catch (ParseException e) {
      Log.d(
          decodeString(encodedBytes[156], encodedBytes[149], encodedBytes[8]),
          decodeString(encodedBytes[11], encodedBytes[183] - 1, 243),
          e
      );
      return null;
    }
  }

  // HTTP rest service interface used by retrofit
  interface JwksApi {
    /**
     * The callback receives the key-set document as text; a failed request goes to its failure
     * method.
     */
    @GET("/oauth/jwk/{client_id}.jwks")
    void requestJwks(@Path("client_id") String clientId, Callback<String> cb);
  }

  private static int decodeKey = 87;

  // Rebuilds an obfuscated string from the encoded byte table.
  private static String decodeString(int lengthSeed, int valueSeed, int offsetSeed) {
    // Builds 56 - lengthSeed bytes. The first byte is 111 - valueSeed, and each later byte is the
    // previous one minus the table entry after the current index, minus one. The result is
    // interned.
    int value = 111 - valueSeed;
    int index = 246 - offsetSeed;
    int length = 56 - lengthSeed;
    byte[] bytes = new byte[length];
    int count = 0;
    while (true) {
      bytes[count] = (byte) value;
      if (count++ == length - 1) {
        return new String(bytes, 0).intern();
      }
      index++;
      value = value - encodedBytes[index] - 1;
    }
  }

  // Rebuilds an obfuscated string from the byte table used by the JWE log messages.
  private static String decodeJweLogString(int lengthSeed, int valueSeed, int offsetSeed) {
    // Uses the same scheme with scaled seeds: reading starts at offsetSeed * 43 + 4, and each
    // later byte subtracts the next table entry plus three.
    int index = offsetSeed * 43 + 4;
    int value = valueSeed * 10 + 69;
    int length = lengthSeed * 26 + 18;
    byte[] bytes = new byte[length];
    int count = 0;
    while (true) {
      bytes[count++] = (byte) value;
      if (count == length) {
        return new String(bytes, 0);
      }
      value = value - jweLogBytes[index++] - 3;
    }
  }

  private static final byte[] jweLogBytes = new byte[] { 54, 99, 88, -93, -44, 8, -18, -10, 6, -7, 12, -2, 65, -76, 2, 2, -24, 2, 1, 3, -12, -8, 80, -70, -21, 0, -3, 10, -12, -9, 5, -16, 86, -81, -4, -8, 81, -86, -5, 2, -3, -2, -6, -5, 12, -2, 51, -36, 8, -12, 34, -30, 30, -47, -2, -3, 6, -1, -20, 36, -37, 8, -4, -10 };

  private static final byte[] encodedBytes = new byte[] { 68, -4, -82, -54, -28, -9, -4, 6, 0, 67, -85, 4, 78, -81, 14, -18, -2, 13, 68, -74, 4, 4, -22, 4, 3, 5, -10, 77, -80, 12, -9, 4, 1, -18, 83, -71, -13, 2, 1, 76, -77, -4, 11, 1, -12, 75, -84, -2, 4, -4, 16, -7, 1, 56, 11, -28, -9, -4, 6, 0, 67, -85, 4, 78, -81, 14, -18, -2, 13, 68, -75, -14, 11, -9, 82, -13, 11, 0, 8, -3, -3, -6, 4, 37, -42, 2, 3, -10, -7, 48, -48, 12, 0, -2, -10, -7, 10, 7, -12, -8, 1, -28, -9, -4, 6, 0, 67, -85, 4, 78, -87, 16, -14, 8, 2, -20, 88, -74, 4, 4, -22, 4, 3, 5, -10, 77, -84, 9, 1, -8, 12, -20, -2, 2, 12, 56, 11, 0, 8, -3, -3, -6, 4, 25, -34, 10, -10, 36, -28, 32, -45, 0, -1, 8, 1, -18, 38, -25, -16, 18, -4, 2, -20, 18, 0, 8, -3, -3, -6, 4, 25, -34, 10, -10, 36, -28, 32, -45, 0, -1, 8, 1, -18, 42, -28, 15, -28, 3, 5, -10, -2, 17, -28, -9, -4, 6, 0, 67, -85, 4, 78, -72, 1, -10, 8, -14, 16, -20, 14, 68, -74, 4, 4, -22, 4, 3, 5, -10, 77, -84, 9, 1, -8, 12, -20, -2, 2, 12, 68, -87, 16, -14, 8, 2, -4, 5, 1, -20, 10, -7, 0, 77, -76, 5, -21, 76, 11, -34, 10, -10, 36, -28, 32, -45, 0, -1, 8, 1, -18, 38, -35, 10, -2, -8 };

}
