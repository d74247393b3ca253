/*
 * Verifies signed id_tokens against a JSON Web Key set held in cached provider metadata, and
 * persists both the tokens and the metadata. When the cached keys don't verify a token, it fetches
 * the key set from the server once and retries. Metadata is built from a registration response,
 * written to shared preferences and kept in a field that getMetadata lazily reloads; key lookup,
 * key updates and verification all read through that getter. parseIdToken reports its outcome
 * through the handler, possibly later on a network callback. Stored tokens round-trip as
 * serialized strings, and their payload decodes into a user object.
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
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.PlainObject;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelIdTokenParseHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.DCRResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.OpenIdMetadata;
import com.mirovel.mobile.sdk.android.library.model.entity.OpenIdMetadataFactory;
import com.mirovel.mobile.sdk.android.library.model.entity.OpenIdUser;
import com.mirovel.mobile.sdk.android.library.utils.RetrofitUtils;
import com.mirovel.mobile.sdk.android.library.utils.SharedPreferencesStorage;
import com.mirovel.mobile.sdk.android.library.utils.infinum.RetrofitClientProvider;

import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;

/**
 * Verifies and stores OpenID Connect id_tokens, caching provider metadata in memory and in shared
 * preferences under the "mirovelClientCredentials" store.
 */
public class OpenIdConnectModel {

  static final String TAG = "OpenIdConnectModel";

  @SuppressWarnings("FieldCanBeLocal")
  private final Context context;
  private final MirovelClientConfigModel configModel;
  private final SharedPreferencesStorage storage;
  private JwksClient jwksClient;
  /**
   * In-memory copy of the stored metadata, null until storeMetadata runs or getMetadata loads it.
   */
  private OpenIdMetadata metadata;
  /**
   * Holds the key from the most recent verification attempt, null when no matching key was found.
   */
  private JWK key;

  public OpenIdConnectModel(MirovelClientConfigModel configModel, Context context) {
    // The same store holds both the metadata and the serialized id_token, under separate keys.
    this.storage = new SharedPreferencesStorage(context, "mirovelClientCredentials");
    this.configModel = configModel;
    this.context = context;
    // The callback of this client receives the key set body as a String, which success() parses
    // with JWKSet.parse.
    this.jwksClient = RetrofitUtils.getResourceAsStringRestAdapter(configModel, RetrofitClientProvider.getRetrofitClient()).create(JwksClient.class);
  }

  /**
   * Converts the DCRResponse into metadata through the factory and replaces both the stored and
   * the cached copy.
   */
  public void storeMetadata(DCRResponse dcrResponse) {
    OpenIdMetadata metadata = new OpenIdMetadataFactory().getMetadata(dcrResponse);
    storeMetadata(metadata);
  }

  private void storeMetadata(OpenIdMetadata metadata) {
    // Persisting under the key that getMetadata reads lets a new instance of this model see the
    // same metadata.
    storage.addToStorage("mirovelOpenIdConnectMetadata", metadata);
    this.metadata = metadata;
  }

  public OpenIdMetadata getMetadata() {
    // Storage is read only while the field is null, so if the load yields null the next call reads
    // storage again.
    if (this.metadata == null) {
      this.metadata = storage.loadFromStorage("mirovelOpenIdConnectMetadata", OpenIdMetadata.class);
    }
    return this.metadata;
  }

  /**
   * The handler form of parse dispatches by token type. Only the signed branch can reach
   * onSuccess; plain and encrypted tokens and malformed strings call onFailure and return null. A
   * signed token is returned at once even when verification finishes later in a network callback,
   * so callers should wait for the handler rather than trust the returned object.
   */
  public JOSEObject parseIdToken(String idToken, final MirovelIdTokenParseHandler handler) {
    try {
      return JWSObject.parse(idToken, new JOSEObjectHandler<JOSEObject>() {
        @Override
        public JOSEObject onPlainObject(PlainObject plainObject) {
          Log.d(TAG, "Unsigned id_tokens are not supported.");
          handler.onFailure();
          return null;
        }

        @Override
        public JOSEObject onJWSObject(JWSObject jwsObject) {
          // The object is returned whatever the verification result; the outcome reaches only the
          // handler.
          verifySignature(jwsObject, handler);
          return jwsObject;
        }

        @Override
        public JOSEObject onJWEObject(JWEObject jweObject) {
          Log.d(TAG, "Encrypted id_tokens currently not supported.");
          handler.onFailure();
          return null;
        }
      });
    } catch (ParseException e) {
      // A string that is not a valid compact token ends here, reports failure and falls through to
      // return null.
      handler.onFailure();
    }
    return null;
  }

  /**
   * Tries the cached key matching the header's kid first; a null kid matches any signature key. On
   * failure it fetches the key set for the registered client id, merges it into metadata and
   * retries once with the same kid. Example: a token signed with a rotated key whose kid is absent
   * from the cache fails the first pass, the fetch stores the new set, and the second lookup finds
   * the key. The handler is called synchronously on a cache hit and asynchronously otherwise.
   */
  private void verifySignature(final JWSObject jwsObject, final MirovelIdTokenParseHandler handler) {
    final boolean verified = verifySignatureWithKey(jwsObject, retrieveSigningKey(jwsObject.getHeader().getKeyID()));
    if (verified) {
      handler.onSuccess();
    } else {
      jwksClient.requestJwks(MirovelClientModelProvider.getDCRModel().getClientCredentialsOptionallyEncrypted().getClientId(), new Callback<String>() {
        @Override
        public void success(String jwks, Response response) {
          try {
            // updateJwks stores the fetched set before the second lookup, so the retry reads the
            // fresh keys. With no metadata, updateJwks does nothing and the retry ends in
            // onFailure.
            updateJwks(JWKSet.parse(jwks));
            final boolean verified = verifySignatureWithKey(jwsObject, retrieveSigningKey(jwsObject.getHeader().getKeyID()));
            if (verified) { handler.onSuccess(); } else { handler.onFailure(); }
          } catch (ParseException e) {
            Log.d(TAG, "Failed to parse jwks object, ", e);
            handler.onFailure();
          }
        }

        @Override
        public void failure(RetrofitError error) {
          Log.d(TAG, "Failed to retrieve jwks, ", error);
          handler.onFailure();
        }
      });
    }
  }

  /**
   * Returns true only when a verifier could be built and the library marks the object VERIFIED. A
   * null key, an unsupported key type, a key conversion error and a JOSEException all give false.
   */
  private boolean verifySignatureWithKey(JWSObject jwsObject, JWK key) {
    this.key = key;

    if (key == null) { return false; }

    JWSVerifier verifier = buildVerifierForKey(key);

    if (verifier == null) { return false; }

    try {
      jwsObject.verify(verifier);

      // A successful verify() sets the object's state to VERIFIED, so this check stands in for its
      // boolean result.
      if (!JWSObject.State.VERIFIED.equals(jwsObject.getState())) {
        return false;
      }

      return true;
    } catch (JOSEException e) {
      Log.d(TAG, "Failed to verify id_token signature, ", e);

      return false;
    }
  }

  /**
   * Picks the verifier by the key's kty. RSA keys get an RSA signature verifier and EC keys an
   * ECDSA verifier; other types such as oct return null, which verification treats as failure.
   */
  private JWSVerifier buildVerifierForKey(JWK key) {
    switch (key.getKeyType().getValue()) {
      case("RSA"):
        return buildRsaVerifier((RSAKey) key);
      case("EC"):
        return buildEcVerifier((ECKey) key);
      default:
        return null;
    }
  }

  private JWSVerifier buildRsaVerifier(RSAKey key) {
    try {
      RSAPublicKey publicKey = key.toRSAPublicKey();
      return new RSASSAVerifier(publicKey);
    } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
      Log.d(TAG, "Failed to generate id_token signature verification key, ", e);
      return null;
    }
  }

  private JWSVerifier buildEcVerifier(ECKey key) {
    try {
      ECPublicKey ecPublicKey = key.toECPublicKey();

      // The ECDSA verifier is built from the public point's affine x and y coordinates.
      return new ECDSAVerifier(ecPublicKey.getW().getAffineX(), ecPublicKey.getW().getAffineY());
    } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
      Log.d(TAG, "Failed to generate id_token signature verification key, ", e);
      return null;
    }
  }

  /**
   * Returns the first key in the stored set marked for signature use and, when a key id is given,
   * carrying that id; keys with no "use" value are
   * skipped. Returns null when metadata, its key string or a parsable set is missing.
   */
  private JWK retrieveSigningKey() {
    // Delegates with a null key id, which matches any kid.
    return retrieveSigningKey(null);
  }

  /**
   * Reparses the key set string on each call, so a set stored by updateJwks is seen on the next
   * lookup. Example: for keys [use enc kid a, use sig kid a, use sig kid b] and keyId "b", the
   * first is skipped for its use, the second for its kid, and the third is returned.
   */
  private JWK retrieveSigningKey(String keyId) {
    OpenIdMetadata metadata = getMetadata();

    if (metadata == null) { return null; }

    String keysString = metadata.getKeysString();

    if (keysString == null) { return null; }

    JWKSet jwkSet;

    try {
      jwkSet = JWKSet.parse(keysString);
    } catch (ParseException e) {
      Log.d(TAG, "Failed to parse jwks , ", e);
      return null;
    }

    for (JWK key : jwkSet.getKeys()) {
      if (KeyUse.SIGNATURE.equals(key.getKeyUse()) && (keyId == null || keyId.equals(key.getKeyID()))) {
        return key;
      }
    }

    return null;
  }

  /**
   * The factory replaces the keys in the current metadata and the result is persisted; with no
   * metadata the fetched set is dropped.
   */
  private void updateJwks(JWKSet jwks) {
    OpenIdMetadata metadata = getMetadata();

    if (metadata == null) { return; }

    storeMetadata(new OpenIdMetadataFactory().updateMetadataWithJwks(metadata, jwks));
  }

  public void storeIdToken(JOSEObject idToken) {
    if (idToken == null) {
      // Stores null in place of a serialized token; retrieveIdToken returns null whenever the
      // loaded string is null.
      storage.addStringToStorage("mirovelOpenIdConnectIdToken", null);
    } else {
      storage.addStringToStorage("mirovelOpenIdConnectIdToken", idToken.serialize());
    }
  }

  public JOSEObject retrieveIdToken() {
    String idTokenString = storage.loadStringFromStorage("mirovelOpenIdConnectIdToken");
    if (idTokenString == null) {
      return null;
    }
    try {
      // The generic parse yields a plain, signed or encrypted object according to the stored
      // header, and no signature check is repeated here.
      return JOSEObject.parse(idTokenString);
    } catch (ParseException e) {
      Log.d(TAG, "Failed to parse id_token object from local storage, ", e);
      return null;
    }
  }

  /**
   * Decodes the stored token's payload JSON into OpenIdUser with Gson, without verifying the token
   * again; a missing token or payload gives null.
   */
  public OpenIdUser retrieveUser() {
    JOSEObject idToken = retrieveIdToken();
    if (idToken == null) { return null; }

    Payload payload = idToken.getPayload();

    if (payload == null) { return null; }

    Gson gson = new Gson();

    return gson.fromJson(payload.toString(), OpenIdUser.class);
  }

  /**
   * Retrofit service whose path is built from the client id under the configured server; results
   * arrive asynchronously on the Callback.
   */
  private interface JwksClient {
    @GET("/oauth/jwk/{client_id}.jwks")
    public void requestJwks(@Path("client_id") String clientId, Callback<String> jwksCallback);
  }

}
