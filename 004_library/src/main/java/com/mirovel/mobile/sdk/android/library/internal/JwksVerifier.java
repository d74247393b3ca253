/*
 * Checks JWS signatures against a JWK set that is kept inside stored OpenID metadata, and
 * re-downloads the set when a check fails. parseAndVerify routes signed tokens to
 * verifyOrRefreshKeys. That method tries the stored key first, and otherwise calls the JwkApi
 * service, whose callback JwksVerifier$2 stores the new set and checks again. Metadata and one
 * serialized JOSE object persist in shared-preferences storage under keys and a file name built by
 * decode, with the metadata also cached in memory.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.security.SecurityControls;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.entity.OpenIdMetadata;
import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;
import android.content.Context;
import android.util.Log;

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
import com.mirovel.mobile.sdk.android.library.helpers.TypedBodyConverter;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.util.List;

import retrofit.RestAdapter;

public class JwksVerifier {
  static final String TAG = JwksVerifier.class.getSimpleName();

  private final CredentialsManager provider;
  private final SharedPreferencesStorage storage;
  /**
   * A Retrofit proxy built in the constructor and used only for key-set downloads.
   */
  private JwkApi service;
  /**
   * The in-memory copy of the persisted metadata. It is filled lazily and updated by each store.
   */
  private OpenIdMetadata cachedToken;
  /**
   * Records the key of the most recent signature attempt, including null when no key matched.
   */
  private JWK lastKey;

  // Encoded string data, read by decode(int, int, int).
  private static final byte[] ENCODED = {38, -52, -58, -8, 2, -17, 28, 9, 4, -6, 0, -67, 85, -4, -78, 81, -14, 18, 2, -13,
      -68, 74, -4, -4, 22, -4, -3, -5, 10, -77, 80, -12, 9, -4, -1, 18, -83, 71, 13, -2, -1, -76, 77, 4, -11, -1,
      12, -75, 84, 2, -4, 4, -16, 7, -1, -56, -11, 0, -8, 3, 3, 6, -4, -37, 42, -2, -3, 10, 7, -48, 48, -12, 0, 2,
      10, 7, -10, -7, 12, 8, 28, 9, 4, -6, 0, -67, 85, -4, -78, 87, -16, 14, -8, -2, 20, -88, 74, -4, -4, 22, -4,
      -3, -5, 10, -77, 84, -9, -1, 8, -12, 20, 2, -2, -12, -56, -11, 28, 9, 4, -6, 0, -67, 85, -4, -78, 81, -14,
      18, 2, -13, -68, 75, 14, -11, 9, -82, 13, -11, 28, 9, 4, -6, 0, -67, 85, -4, -78, 72, -1, 10, -8, 14, -16,
      20, -14, -68, 74, -4, -4, 22, -4, -3, -5, 10, -77, 84, -9, -1, 8, -12, 20, 2, -2, -12, -68, 87, -16, 14, -8,
      -2, 4, -5, -1, 20, -10, 7, 0, -77, 76, -5, 21, -76, -11, 0, -8, 3, 3, 6, -4, -25, 34, -10, 10, -36, 28, -32,
      45, 0, 1, -8, -1, 18, -38, 25, 16, -18, 4, -2, 20, -18, 0, -8, 3, 3, 6, -4, -25, 34, -10, 10, -36, 28, -32,
      45, 0, 1, -8, -1, 18, -42, 28, -15, 28, -3, -5, 10, -1};

  // Encoded string data, read by decodeHandlerMessage(int, int, int).
  private static final byte[] HANDLER_ENCODED = {118, -19, -5, 124, -44, 8, -18, -10, 6, -7, 12, -2, 65, -76, 2, 2, -24,
      2, 1, 3, -12, -8, 80, -70, -21, 0, -3, 10, -12, -9, 5, -16, 86, -81, -4, -8, 81, -86, -5, 2, -3,
      -2, -6, -5, 12, -2, 51};

  @Marked
  public JwksVerifier(final Context context, final MirovelClientConfigModel config, final RetrofitClientProvider httpClientFactory, final CredentialsManager provider) {
    this.provider = provider;
    // The storage file name comes from decode, so it is fixed for every instance.
    storage = new SharedPreferencesStorage(context, decode(53, (byte) -ENCODED[205], (byte) ENCODED[10]));
    service = new RestAdapter.Builder()
        .setClient(httpClientFactory.getClient())
        .setLogLevel(SecurityControls.getInstance().isRetrofitLogEnabled() ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
        .setRequestInterceptor(new UserAgentInterceptor(config))
        .setEndpoint(config.getBaseUrl())
        .setConverter(new TypedBodyConverter())
        .build()
        .create(JwkApi.class);
  }

  public final void store(final OpenIdConfig openIdConfig) {
    store(OAuthTokenFactory.create(openIdConfig));
  }

  /**
   * Writes to the same decoded key that loadCachedToken reads, and refreshes the memory copy so
   * later lookups skip storage.
   */
  private void store(final OpenIdMetadata token) {
    storage.addToStorage(decode(189, ENCODED[6], ENCODED[10]), token);
    cachedToken = token;
  }

  final OpenIdMetadata loadCachedToken() {
    // When storage holds nothing, the field stays null and storage is asked again on the next
    // call.
    if (cachedToken == null) {
      cachedToken = storage.loadFromStorage(decode(189, ENCODED[6], ENCODED[10]), OpenIdMetadata.class);
    }
    return cachedToken;
  }

  /**
   * The return value is the parsed JWS object, or null for plain or encrypted tokens and for parse
   * errors. It is never a verification result. That result arrives only through the handler,
   * possibly later from a network callback.
   */
  public final JOSEObject parseAndVerify(final String token, final VerificationCallback handler) {
    try {
      return JWSObject.parse(token, new JOSEObjectHandler<JOSEObject>() {
        public JOSEObject onPlainObject(PlainObject plainObject) {
          ((VerificationCallback) handler).onFailure();
          return null;
        }

        public JOSEObject onJWSObject(JWSObject jwsObject) {
          verifyOrRefreshKeys(jwsObject, (VerificationCallback) handler);
          return jwsObject;
        }

        public JOSEObject onJWEObject(JWEObject jweObject) {
          final byte key = HANDLER_ENCODED[25];
          // Encrypted tokens cannot be signature-checked here, so they are logged and reported as
          // failures.
          Log.d(TAG, decodeHandlerMessage(key, key, key).intern());
          ((VerificationCallback) handler).onFailure();
          return null;
        }
      });
    } catch (ParseException e) {
      handler.onFailure();
    }

    return null;
  }

  // Verifies with the stored key; when that fails, fetches the key set again and retries there.
  private void verifyOrRefreshKeys(final JWSObject jwsObject, final VerificationCallback handler) {
    if (verifySignature(jwsObject, findSignatureKey(jwsObject.getHeader().getKeyID()))) {
      handler.onSuccess();
      return;
    }
    // Any failed check, whether there was no matching key or a bad signature, leads to a download
    // keyed by the client id from the credentials manager. The outcome then comes from
    // JwksVerifier$2.
    service.getJwks(provider.getCredentials().getClientId(), new JwksVerifier$2(this, jwsObject, handler));
  }

  // Stores the fetched key set with the cached token; used by JwksVerifier$2.
  static void updateKeys(final JwksVerifier verifier, final JWKSet keys) {
    final OpenIdMetadata cachedToken = verifier.loadCachedToken();
    // When no metadata is cached, the fetched keys are discarded rather than stored alone.
    if (cachedToken != null) {
      verifier.store(OAuthTokenFactory.withJwkSet(cachedToken, keys));
    }
  }

  // Gives JwksVerifier$2 access to the private signature check.
  static boolean verifySignature(final JwksVerifier verifier, final JWSObject jwsObject, final JWK key) {
    return verifier.verifySignature(jwsObject, key);
  }

  private boolean verifySignature(JWSObject jwsObject, JWK key) {
    // This is assigned before the null check, so a missing key also overwrites the previous value.
    lastKey = key;
    if (key == null)
      return false;
    JWSVerifier verifier = null;
    final String keyType = key.getKeyType().getValue();
    final short rsaBase = ENCODED[10];
    // The key type string is compared with two decoded names, and each selects a verifier builder:
    // the first casts to RSAKey, the second to ECKey. Any other type leaves the verifier null.
    if (keyType.equals(decode(rsaBase, (byte) (rsaBase | 0x35), (byte) (ENCODED[6] + 1)))) {
      verifier = toRsaVerifier((RSAKey) key);
    } else if (keyType.equals(decode(242, 54, ENCODED[64]))) {
      verifier = toEcVerifier((ECKey) key);
    }

    if (verifier == null) {
      return false;
    }

    try {
      jwsObject.verify(verifier);
      // verify may return without throwing, so success is judged by the object's state becoming
      // VERIFIED.
      return JWSObject.State.VERIFIED.equals(jwsObject.getState());
    } catch (JOSEException e) {
      final short base = ENCODED[188];
      Log.d(TAG, decode(base, (byte) (base >>> 2), (byte) (ENCODED[64] - 1)), e);
    }
    return false;
  }

  private static RSASSAVerifier toRsaVerifier(RSAKey key) {
    try {
      // Conversion errors are logged and turned into null, which verifySignature treats as a
      // failed check.
      RSAPublicKey publicKey = key.toRSAPublicKey();
      return new RSASSAVerifier(publicKey);
    } catch (NoSuchAlgorithmException e) {
      final byte base = ENCODED[10];
      Log.d(TAG, decode(134, base, (byte) (base | 0x29)), e);
    } catch (InvalidKeySpecException e) {
      final byte base = ENCODED[10];
      Log.d(TAG, decode(134, base, (byte) (base | 0x29)), e);
    }
    return null;
  }

  private static ECDSAVerifier toEcVerifier(ECKey key) {
    try {
      ECPublicKey publicKey = key.toECPublicKey();
      // The ECDSA verifier is built from the affine X and Y coordinates of the public point.
      return new ECDSAVerifier(publicKey.getW().getAffineX(), publicKey.getW().getAffineY());
    } catch (NoSuchAlgorithmException e) {
      final byte base = ENCODED[10];
      Log.d(TAG, decode(134, base, (byte) (base | 0x29)), e);
    } catch (InvalidKeySpecException e) {
      final byte base = ENCODED[10];
      Log.d(TAG, decode(134, base, (byte) (base | 0x29)), e);
    }
    return null;
  }

  /**
   * Returns the first key whose use is signature and, when a key id is given, that carries it. Keys
   * with no use set are skipped, and null means no token, no key set, a parse error or no match.
   */
  final JWK findSignatureKey(final String keyId) {
    final OpenIdMetadata profile = loadCachedToken();
    if (profile == null) {
      return null;
    }

    // The stored key-set string is parsed again on every lookup. Nothing parsed is cached.
    final String jwkSet = profile.getKeysString();
    if (jwkSet == null) {
      return null;
    }

    final JWKSet parsed;
    try {
      parsed = JWKSet.parse(jwkSet);
    } catch (ParseException e) {
      final byte base = (byte) (ENCODED[200] - 1);
      Log.d(TAG, decode(112, base, (byte) (base | 8)), e);
      return null;
    }
    final List<JWK> keys = parsed.getKeys();

    for (final JWK candidate : keys) {
      // Candidates are scanned in key-set order. With a null keyId, the first signature key wins
      // whatever its id.
      if (KeyUse.SIGNATURE.equals(candidate.getKeyUse()) && (keyId == null || keyId.equals(candidate.getKeyID()))) {
        return candidate;
      }
    }
    return null;
  }

  public final void saveJoseObject(final JOSEObject joseObject) {
    if (joseObject == null) {
      // Passing null stores a null string under the same key, which makes loadJoseObject return
      // null afterwards.
      storage.addStringToStorage(decode(216, (byte) (ENCODED[6] + 1), ENCODED[10]), (String) null);
    } else {
      // Stores the compact serialization, which JOSEObject.parse can read back in loadJoseObject.
      storage.addStringToStorage(decode(216, (byte) (ENCODED[6] + 1), ENCODED[10]), joseObject.serialize());
    }
  }

  public final JOSEObject loadJoseObject() {
    final String data = storage.loadStringFromStorage(decode(216, (byte) (ENCODED[6] + 1), ENCODED[10]));
    if (data == null) {
      return null;
    }

    try {
      // JOSEObject.parse picks the concrete type from the header, so this may return a plain,
      // signed or encrypted object.
      return JOSEObject.parse(data);
    } catch (ParseException e) {
      Log.d(TAG, decode(ENCODED[4], ENCODED[8], (byte) (ENCODED[64] - 1)), e);
      return null;
    }
  }

  // Decodes a string from ENCODED.
  private static String decode(int offset, int lengthKey, int startKey) {
    // offset is moved forward by 4 before reading, so decode(216, ...) takes deltas from
    // ENCODED[220] onward. The length is 56 - lengthKey, and the first char is 111 - startKey.
    // Each next char is the previous one plus the delta minus 1. The result is interned.
    int index = 0;
    int value = 111 - startKey;
    offset += 4;
    int last = 56 - lengthKey;
    final byte[] out = new byte[last];
    last--;
    while (true) {
      out[index] = (byte) value;
      if (index == last) {
        return new String(out, 0).intern();
      }
      index++;
      final byte delta = ENCODED[offset];
      offset++;
      value = value + delta - 1;
    }
  }

  // Decodes a string from HANDLER_ENCODED.
  private static String decodeHandlerMessage(int startKey, int offsetKey, int lengthKey) {
    // offset begins at 3 - 2 * offsetKey and is incremented before each write. The length is 44 -
    // 4 * lengthKey, and the first char is 69 - 3 * startKey. Each next char is the previous one
    // minus the delta minus 3. Unlike decode, this does not intern, so its caller does.
    int offset = 3 - 2 * offsetKey;
    final int length = 44 - 4 * lengthKey;
    int index = 0;
    int value = 69 - 3 * startKey;
    final byte[] out = new byte[length];
    final int last = length - 1;
    while (true) {
      offset++;
      out[index] = (byte) value;
      if (index == last) {
        return new String(out, 0);
      }
      value = value - HANDLER_ENCODED[offset] - 3;
      index++;
    }
  }
}
