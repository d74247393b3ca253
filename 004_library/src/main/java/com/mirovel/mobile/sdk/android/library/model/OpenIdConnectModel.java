/*
 * Validates OpenID Connect id_tokens for this client and persists the related state. Registration
 * data becomes an OpenIdMetadata that is written to preferences and cached in memory. parseIdToken
 * dispatches on the token form and accepts plain tokens only when the registered signature
 * algorithm is "none". Signed tokens are checked against the cached keys whose use is "sig". When
 * no local key verifies, the key set is fetched for the client id, merged into the metadata and
 * saved, and the check runs once more, so the result may reach the handler after parseIdToken has
 * returned. The last accepted token is serialized into the same preferences and can be read back
 * as an OpenIdUser.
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
 * Keeps OpenID Connect metadata, the signing key set and the last id_token in the
 * "mirovelClientCredentials" preferences, and checks id_token signatures against that key set.
 */
public class OpenIdConnectModel {

  static final String TAG = "OpenIdConnectModel";
  private final Context context;
  private final SharedPreferencesStorage storage;
  private final MirovelClientConfigModel configModel;
  /**
   * Set by verifySignatureWithKey to each key it tries; after a pass over the key set it holds the
   * key that verified, or null when none did.
   */
  private JWK key;
  /**
   * In-memory copy of the stored metadata, filled lazily by getMetadata and replaced by
   * storeMetadata so that it matches what was last written.
   */
  private OpenIdMetadata metadata;
  /**
   * Retrofit client for the key-set endpoint declared in JwksClient; the response body arrives as
   * a String, which is then handed to JWKSet.parse.
   */
  private JwksClient jwksClient;

  public OpenIdConnectModel(final MirovelClientConfigModel configModel, final Context context) {
    // Metadata and the id_token live in this preferences file under separate keys, so both survive
    // a restart.
    this.storage = new SharedPreferencesStorage(context, "mirovelClientCredentials");
    this.configModel = configModel;
    this.context = context;
    jwksClient = RetrofitUtils
        .getResourceAsStringRestAdapter(configModel, RetrofitClientProvider.getRetrofitClient())
        .create(JwksClient.class);
  }

  /**
   * Converts a registration response into metadata that has no keys yet; signing keys are only
   * added later, when updateJwks runs after a fetch.
   */
  public void storeMetadata(final DCRResponse dcrResponse) {
    final OpenIdMetadata metadata = new OpenIdMetadataFactory().getMetadata(dcrResponse);
    storeMetadata(metadata);
  }

  private void storeMetadata(final OpenIdMetadata metadata) {
    // Written to storage before the cache is updated, so getMetadata after this call returns the
    // new object without reading storage.
    storage.addToStorage("mirovelOpenIdConnectMetadata", metadata);
    this.metadata = metadata;
  }

  public OpenIdMetadata getMetadata() {
    // Storage is read only on first use; a null result is not cached, so a later call tries
    // storage again.
    if (metadata == null) {
      metadata = storage.loadFromStorage("mirovelOpenIdConnectMetadata", OpenIdMetadata.class);
    }
    return metadata;
  }

  /**
   * Returns the parsed object, or null when the string cannot be parsed or its form is rejected.
   * For a signed token the return value says nothing about the signature: the outcome is reported
   * only through handler, possibly later from the network callback. For example, a JWS signed with
   * a key missing from the cached set is returned at once, and onSuccess or onFailure fires only
   * after the key-set request completes.
   */
  public JOSEObject parseIdToken(final String idToken, final MirovelIdTokenParseHandler handler) {
    try {
      // The handler variant of parse picks a callback from the header: plain (alg "none"), signed,
      // or encrypted.
      return JWSObject.parse(idToken, new JOSEObjectHandler<JOSEObject>() {
        @Override
        public JOSEObject onPlainObject(final PlainObject plainObject) {
          if (isUnsignedIdTokenAllowed()) {
            handler.onSuccess();
            return plainObject;
          }
          Log.d(TAG, "Unsigned id_tokens are not accepted for this client.");
          handler.onFailure();
          return null;
        }

        @Override
        public JOSEObject onJWSObject(final JWSObject jwsObject) {
          verifySignature(jwsObject, handler);
          return jwsObject;
        }

        // Encrypted tokens are always rejected, whatever encryption algorithm the metadata
        // records.
        @Override
        public JOSEObject onJWEObject(final JWEObject jweObject) {
          Log.d(TAG, "Encrypted id_tokens currently not supported.");
          handler.onFailure();
          return null;
        }
      });
    } catch (final ParseException e) {
      // Malformed input reports failure synchronously and yields null.
      handler.onFailure();
      return null;
    }
  }

  private boolean isUnsignedIdTokenAllowed() {
    final OpenIdMetadata metadata = getMetadata();
    // Only the exact string "none" permits unsigned tokens; missing metadata or any other value,
    // including null, denies them.
    return metadata != null && "none".equals(metadata.getIdTokenSignatureAlgorithm());
  }

  /**
   * Two-phase check: the cached keys are tried first, then a single network refresh is followed by
   * one retry. Each path below calls the handler once.
   */
  private void verifySignature(final JWSObject jwsObject, final MirovelIdTokenParseHandler handler) {
    final boolean verified = verifySignatureWithSigningKeys(jwsObject);
    if (verified) {
      handler.onSuccess();
      return;
    }

    // The locally stored keys could not verify the token, so fetch the current key set and retry
    jwksClient.requestJwks(MirovelClientModelProvider.getDCRModel().getOAuthClientCredentials().getClientId(), new Callback<String>() {
      @Override
      public void success(final String s, final Response response) {
        try {
          // updateJwks stores the fetched set before the retry because
          // verifySignatureWithSigningKeys reads keys only from the metadata; if no metadata
          // exists, the set is dropped and the retry fails.
          updateJwks(JWKSet.parse(s));
          final boolean verified = verifySignatureWithSigningKeys(jwsObject);
          if (verified) {
            handler.onSuccess();
          } else {
            handler.onFailure();
          }
        } catch (final ParseException e) {
          Log.d(TAG, "Failed to parse jwks object, ", e);
          handler.onFailure();
        }
      }

      @Override
      public void failure(final RetrofitError error) {
        Log.d(TAG, "Failed to retrieve jwks, ", error);
        handler.onFailure();
      }
    });
  }

  private boolean verifySignatureWithKey(final JWSObject jwsObject, final JWK key) {
    this.key = key;
    if (key == null) {
      return false;
    }

    // Key types other than RSA and EC, and keys that fail conversion, give no verifier and count
    // as not verified.
    final JWSVerifier verifier = buildVerifierForKey(key);
    if (verifier == null) {
      return false;
    }

    try {
      jwsObject.verify(verifier);
      // The state check decides the result; verify moves the object to VERIFIED only when the
      // signature matches this key.
      return JWSObject.State.VERIFIED.equals(jwsObject.getState());
    } catch (final JOSEException e) {
      Log.d(TAG, "Failed to verify id_token signature, ", e);
      return false;
    }
  }

  /**
   * Tries every key in the stored set whose use is "sig", in set order, and stops at the first
   * that verifies. Keys with no use value are skipped. A parse error in the stored set is logged
   * and treated like an empty set.
   */
  private boolean verifySignatureWithSigningKeys(final JWSObject jwsObject) {
    final OpenIdMetadata metadata = getMetadata();
    if (metadata != null && metadata.getKeysString() != null) {
      try {
        for (final JWK key : JWKSet.parse(metadata.getKeysString()).getKeys()) {
          if (KeyUse.SIGNATURE.equals(key.getKeyUse()) && verifySignatureWithKey(jwsObject, key)) {
            return true;
          }
        }
      } catch (final ParseException e) {
        Log.d(TAG, "Failed to parse jwks , ", e);
      }
    }
    // Reached when nothing verified; passing null always returns false and clears the key field.
    return verifySignatureWithKey(jwsObject, null);
  }

  private JWSVerifier buildVerifierForKey(final JWK key) {
    // Dispatches on the JWK kty value; the casts hold because Nimbus parses "RSA" and "EC" keys
    // into RSAKey and ECKey.
    switch (key.getKeyType().getValue()) {
      case "RSA":
        return buildRsaVerifier((RSAKey)key);
      case "EC":
        return buildEcVerifier((ECKey)key);
      default:
        return null;
    }
  }

  private JWSVerifier buildRsaVerifier(final RSAKey key) {
    try {
      final RSAPublicKey publicKey = key.toRSAPublicKey();
      return new RSASSAVerifier(publicKey);
    } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
      Log.d(TAG, "Failed to generate id_token signature verification key, ", e);
      return null;
    }
  }

  private JWSVerifier buildEcVerifier(final ECKey key) {
    try {
      final ECPublicKey ecPublicKey = key.toECPublicKey();
      // The verifier is built from the affine x and y coordinates of the public point W.
      return new ECDSAVerifier(ecPublicKey.getW().getAffineX(), ecPublicKey.getW().getAffineY());
    } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
      Log.d(TAG, "Failed to generate id_token signature verification key, ", e);
      return null;
    }
  }

  /**
   * Returns the first "sig" key of the stored set, or null when there is no metadata, no key
   * string, a parse error, or no such key.
   */
  private JWK retrieveSigningKey() {
    final OpenIdMetadata metadata = getMetadata();

    if (metadata == null) {
      return null;
    }

    final String keysString = metadata.getKeysString();
    if (keysString == null) {
      return null;
    }

    final JWKSet jwkSet;
    try {
      jwkSet = JWKSet.parse(keysString);
    } catch (final ParseException e) {
      Log.d(TAG, "Failed to parse jwks , ", e);
      return null;
    }

    for (final JWK key : jwkSet.getKeys()) {
      if (KeyUse.SIGNATURE.equals(key.getKeyUse())) {
        return key;
      }
    }

    return null;
  }

  /**
   * Builds a new metadata object that keeps every other field and swaps in jwks, then persists it
   * through storeMetadata so that the cache and the preferences agree.
   */
  private void updateJwks(final JWKSet jwks) {
    final OpenIdMetadata metadata = getMetadata();
    if (metadata == null) {
      return;
    }

    storeMetadata(new OpenIdMetadataFactory().updateMetadataWithJwks(metadata, jwks));
  }

  /**
   * Serializes the token to compact form; a null token is passed to storage as null.
   */
  public void storeIdToken(final JOSEObject idToken) {
    if (idToken == null) {
      OpenIdConnectModel.this.storage.addStringToStorage("mirovelOpenIdConnectIdToken", null);
    } else {
      OpenIdConnectModel.this.storage.addStringToStorage("mirovelOpenIdConnectIdToken", idToken.serialize());
    }
  }

  /**
   * Parses the stored string with the generic parser, so plain, signed and encrypted forms each
   * come back as their JOSEObject subtype; parse errors are logged and give null.
   */
  public JOSEObject retrieveIdToken() {
    String idTokenString = this.storage.loadStringFromStorage("mirovelOpenIdConnectIdToken");
    if (idTokenString == null) {
      return null;
    }

    try {
      return JOSEObject.parse(idTokenString);
    } catch (final ParseException e) {
      Log.d(TAG, "Failed to parse id_token object from local storage, ", e);
      return null;
    }
  }

  /**
   * Maps the JSON claims in the token payload onto OpenIdUser with Gson, so only the fields that
   * OpenIdUser declares are filled. Returns null when no token is stored.
   */
  public OpenIdUser retrieveUser() {
    final JOSEObject idToken = retrieveIdToken();
    if (idToken == null) {
      return null;
    }

    final String payload = idToken.getPayload().toString();
    if (payload == null) {
      return null;
    }

    final Gson gson = new Gson();
    return gson.fromJson(payload, OpenIdUser.class);
  }

  /**
   * Retrofit 1 declaration: the void return with a Callback makes the request asynchronous, and
   * client_id fills the path. For example, client id abc requests /oauth/jwk/abc.jwks relative to
   * the adapter's endpoint.
   */
  private interface JwksClient {

    @GET("/oauth/jwk/{client_id}.jwks")
    void requestJwks(@Path("client_id") String clientId, Callback<String> callback);
  }
}
