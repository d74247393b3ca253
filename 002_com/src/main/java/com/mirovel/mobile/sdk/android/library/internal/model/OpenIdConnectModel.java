/*
 * Stores OpenID Connect provider metadata, including its JSON key set, in shared-preferences
 * storage behind an in-memory cache, and checks id_token signatures against those keys.
 * parseIdToken rejects unsigned and encrypted tokens. For a signed token it picks a signature key
 * by the header key id, builds an RSA or EC verifier and reports the outcome through the handler.
 * If that first check fails, it fetches the current key set for the client id, saves it into the
 * metadata and retries once inside the network callback. Tokens can also be serialized to storage
 * and read back to map their payload claims onto a user object.
 */
package com.mirovel.mobile.sdk.android.library.internal.model;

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
import com.mirovel.mobile.sdk.android.library.internal.handlers.IdTokenParseHandler;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.DCRResponse;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OpenIdMetadata;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OpenIdMetadataFactory;
import com.mirovel.mobile.sdk.android.library.internal.retrofit.JwksClient;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;
import com.mirovel.mobile.sdk.android.library.internal.utils.RetrofitUtils;
import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.entity.OpenIdUser;

import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OpenIdConnectModel {

  static final String TAG = OpenIdConnectModel.class.getSimpleName();

  private final SharedPreferencesStorage storage;
  private final OAuthCredentialsService oAuthCredentialsService;
  /**
   * Cache for getMetadata; stays null until something is stored, and a storage miss leaves it
   * null, so the next call reads storage again.
   */
  private OpenIdMetadata metadata;
  /**
   * Records the key most recently passed to verifySignatureWithKey, including null when no
   * matching key was found.
   */
  private JWK key;
  private JwksClient jwksClient;

  @Inject
  public OpenIdConnectModel(final Context context, final MirovelClientConfigModel configModel,
                            final RetrofitClientProvider retrofitClientProvider, final OAuthCredentialsService oAuthCredentialsService) {
    this.oAuthCredentialsService = oAuthCredentialsService;
    // The metadata and the id_token are kept under separate keys in this one preferences store.
    this.storage = new SharedPreferencesStorage(context, "mirovelClientCredentials");

    // Used only to re-download the key set after a failed signature check.
    jwksClient = RetrofitUtils.getJwksAdapter(configModel, retrofitClientProvider.getClient()).create(JwksClient.class);
  }

  /**
   * Converts the registration response through the factory, then persists it and replaces the
   * cached copy.
   */
  public void storeMetadata(final DCRResponse dcrResponse) {
    final OpenIdMetadata metadata = new OpenIdMetadataFactory().getMetadata(dcrResponse);
    storeMetadata(metadata);
  }

  private void storeMetadata(final OpenIdMetadata metadata) {
    // Writing to storage as well as the field lets a new instance recover the same metadata
    // through getMetadata.
    this.storage.addToStorage("mirovelOpenIdConnectMetadata", metadata);
    this.metadata = metadata;
  }

  public OpenIdMetadata getMetadata() {
    if(this.metadata == null) {
      this.metadata = this.storage.loadFromStorage("mirovelOpenIdConnectMetadata", OpenIdMetadata.class);
    }

    return this.metadata;
  }

  /**
   * For a signed token this returns the JWSObject even though the handler may not have been called
   * yet, because a retry waits on a network callback. Callers must therefore take the verdict from
   * the handler, not from a non-null result. Plain, encrypted and unparseable tokens call
   * onFailure and return null.
   */
  public JOSEObject parseIdToken(final String idTokenString, final IdTokenParseHandler handler) {
    try {
      return JOSEObject.parse(idTokenString, new JOSEObjectHandler<JOSEObject>() {
        @Override
        public JOSEObject onPlainObject(PlainObject plainObject) {
          Log.d(TAG, "Unsigned id_tokens are not accepted.");
          handler.onFailure();
          return null;
        }

        @Override
        public JOSEObject onJWSObject(JWSObject jwsObject) {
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
    } catch (final ParseException e) {
      // After reporting the failure, control falls through to the shared null return.
      handler.onFailure();
    }

    return null;
  }

  private void verifySignature(final JWSObject jwsObject, final IdTokenParseHandler handler) {
    // First attempt uses the keys already held in metadata; a header without a key id matches the
    // first signature key.
    final boolean verified = verifySignatureWithKey(jwsObject, retrieveSigningKey(jwsObject.getHeader().getKeyID()));
    if(verified) {
      handler.onSuccess();
    } else {
      // The stored keys may be outdated; fetch the current set and try again
      jwksClient.requestJwks(oAuthCredentialsService.getClientCredentialsOptionallyEncrypted().getClientId(), new Callback<String>() {
            @Override
            public void success(String jwks, Response response) {
              try {
                // The new set must be stored before the retry, because retrieveSigningKey reads
                // keys only from metadata. If no metadata exists, updateJwks does nothing and the
                // retry finds no key, so it fails.
                updateJwks(JWKSet.parse(jwks));

                final boolean verified = verifySignatureWithKey(jwsObject, retrieveSigningKey(jwsObject.getHeader().getKeyID()));
                if (verified) {
                  handler.onSuccess();
                } else {
                  // Only one refetch happens per token; a second mismatch is final.
                  handler.onFailure();
                }
              } catch (final ParseException e) {
                Log.d(TAG, "Failed to parse jwks object, ", e);
                handler.onFailure();
              }
            }

            @Override
            public void failure(RetrofitError error) {
              Log.d(TAG, "Failed to retrieve jwks, ", error);
              handler.onFailure();
            }
          }
      );
    }
  }

  /**
   * Succeeds only when a key exists, its type yields a verifier, verify does not throw and the
   * object's state is VERIFIED.
   */
  private boolean verifySignatureWithKey(final JWSObject jwsObject, final JWK key) {
    this.key = key;

    if(key == null) {
      return false;
    }

    JWSVerifier verifier = buildVerifierForKey(key);
    if(verifier == null) {
      return false;
    }

    try {
      jwsObject.verify(verifier);

      if(!JWSObject.State.VERIFIED.equals(jwsObject.getState())) {
        return false;
      }
    } catch (JOSEException e) {
      Log.d(TAG, "Failed to verify id_token signature, ", e);
      return false;
    }

    return true;
  }

  private JWSVerifier buildVerifierForKey(final JWK key) {
    // The casts depend on keys of type "RSA" and "EC" being parsed as RSAKey and ECKey. Any other
    // type, such as a symmetric key, gets no verifier, so verification returns false.
    switch(key.getKeyType().getValue()) {
      case "RSA":
        return buildRsaVerifier((RSAKey) key);

      case "EC":
        return buildEcVerifier((ECKey) key);

      default:
        return null;
    }
  }

  private JWSVerifier buildRsaVerifier(final RSAKey key) {
    try {
      // Key conversion errors are logged and produce null, which verifySignatureWithKey treats as
      // a failed check.
      RSAPublicKey publicKey = key.toRSAPublicKey();
      return new RSASSAVerifier(publicKey);
    } catch (NoSuchAlgorithmException e) {
      Log.d(TAG, "Failed to generate id_token signature verification key, ", e);
    } catch (InvalidKeySpecException e) {
      Log.d(TAG, "Failed to generate id_token signature verification key, ", e);
    }

    return null;
  }

  private JWSVerifier buildEcVerifier(final ECKey key) {
    try {
      ECPublicKey public_key = key.toECPublicKey();
      // The ECDSA verifier is built from the x and y affine coordinates of the public point.
      return new ECDSAVerifier(public_key.getW().getAffineX(), public_key.getW().getAffineY());
    } catch (NoSuchAlgorithmException e) {
      Log.d(TAG, "Failed to generate id_token signature verification key, ", e);
    } catch (InvalidKeySpecException e) {
      Log.d(TAG, "Failed to generate id_token signature verification key, ", e);
    }

    return null;
  }

  private JWK retrieveSigningKey() {
    return retrieveSigningKey(null);
  }

  private JWK retrieveSigningKey(final String keyId) {
    final OpenIdMetadata metadata = getMetadata();

    if(metadata == null) {
      return null;
    }

    // The key set is held as a JSON string and parsed again on every lookup.
    String jwks = metadata.getKeysString();
    if(jwks == null) {
      return null;
    }

    JWKSet jwkSet;
    try {
      jwkSet = JWKSet.parse(jwks);
    } catch (ParseException e) {
      Log.d(TAG, "Failed to parse jwks , ", e);
      return null;
    }

    for(JWK key: jwkSet.getKeys()) {
      // A key must declare use "sig" to match, so keys without a use value are skipped. Example:
      // with {kid a, use sig} and {kid b, use enc}, key id "b" yields null while a null key id
      // yields key a.
      if(KeyUse.SIGNATURE.equals(key.getKeyUse()) && (keyId == null || keyId.equals(key.getKeyID()))) {
        return key;
      }
    }

    return null;
  }

  private void updateJwks(final JWKSet jwks) {
    final OpenIdMetadata metadata = getMetadata();

    if(metadata == null) {
      return;
    }

    // The factory merges the new keys into the current metadata, and the result replaces both the
    // stored and cached copies.
    this.storeMetadata(new OpenIdMetadataFactory().updateMetadataWithJwks(metadata, jwks));
  }

  public void storeIdToken(final JOSEObject idToken) {
    // Passing null stores a null string, which retrieveIdToken then reads back as no token.
    if(idToken == null) {
      this.storage.addStringToStorage("mirovelOpenIdConnectIdToken", null);
    } else {
      // Stored in compact serialized form so JOSEObject.parse can rebuild it.
      this.storage.addStringToStorage("mirovelOpenIdConnectIdToken", idToken.serialize());
    }
  }

  public JOSEObject retrieveIdToken() {
    String idTokenString = this.storage.loadStringFromStorage("mirovelOpenIdConnectIdToken");
    if(idTokenString == null) {
      return null;
    }

    try {
      // Only parses; the signature is not checked again here.
      return JOSEObject.parse(idTokenString);
    } catch (ParseException e) {
      Log.d(TAG, "Failed to parse id_token object from local storage, ", e);
      return null;
    }
  }

  public OpenIdUser retrieveUser() {
    JOSEObject idToken = this.retrieveIdToken();

    if(idToken == null) {
      return null;
    }

    // A token without a payload yields no user.
    Payload payload = idToken.getPayload();
    if (payload == null) {
      return null;
    }

    Gson gson = new Gson();
    // The payload JSON claims are mapped onto OpenIdUser fields by Gson.
    return gson.fromJson(payload.toString(), OpenIdUser.class);
  }
}
