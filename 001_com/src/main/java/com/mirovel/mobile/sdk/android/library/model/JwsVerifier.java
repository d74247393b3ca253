/*
 * Verifies signed ID tokens against a JSON Web Key set that is cached in preferences and in
 * memory, and also stores the token itself. The key set comes in through saveConfigEntity and is
 * read lazily by getCachedJwks. parseJws sorts tokens by kind. Plain and encrypted tokens fail. A
 * signed token is checked against the cached key that matches its header key id. If that check
 * fails, the key set is fetched again from the JWKS endpoint, merged into the cached settings, and
 * verification is tried one more time. Outcomes reach the caller through handler callbacks, not
 * through the return value. Storage keys and log text are built at run time by the three decode
 * helpers from the byte tables.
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
import com.nimbusds.jose.PlainObject;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.mirovel.mobile.sdk.android.library.handlers.JwtValidationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ResourceRequestHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.IdTokenSettingsMapper;
import com.mirovel.mobile.sdk.android.library.model.entity.IdTokenSettings;
import com.mirovel.mobile.sdk.android.library.model.entity.ProviderConfiguration;

import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;

import unnamed.HttpClientProvider;
import unnamed.PreferencesStore;

public final class JwsVerifier {

    /**
     * A preferences store whose name is produced by decodeString in the constructor; it holds both
     * the key settings and the serialized token.
     */
    private final PreferencesStore storage;
    private final MirovelClientConfigModel config;
    private final Context context;

    /**
     * The in-memory copy of the settings; it stays null until saveJwks runs or getCachedJwks finds
     * a stored value.
     */
    private IdTokenSettings cachedJwks;
    private JwksApi jwksApi;
    /**
     * Set on every verifySignature call, including to null when no key was found.
     */
    private JWK currentKey;

    private static final byte[] ENCODED_STRINGS = {37, -27, 87, -51, -2, 17, -28, -9, -4, 6, 0, 67, -85, 4, 78, -81, 14, -18, -2, 13,
            68, -74, 4, 4, -22, 4, 3, 5, -10, 77, -80, 12, -9, 4, 1, -18, 83, -71, -13, 2, 1, 76, -77, -4, 11, 1, -12,
            75, -84, -2, 4, -4, 16, -7, 1, 56, 11, 0, 8, -3, -3, -6, 4, 37, -42, 2, 3, -10, -7, 48, -48, 12, 0, -2, -10,
            -7, 10, 7, -12, -8, -28, -9, -4, 6, 0, 67, -85, 4, 78, -87, 16, -14, 8, 2, -20, 88, -74, 4, 4, -22, 4, 3, 5,
            -10, 77, -84, 9, 1, -8, 12, -20, -2, 2, 12, 56, 11, -28, -9, -4, 6, 0, 67, -85, 4, 78, -81, 14, -18, -2, 13,
            68, -75, -14, 11, -9, 82, -13, 11, -28, -9, -4, 6, 0, 67, -85, 4, 78, -72, 1, -10, 8, -14, 16, -20, 14, 68,
            -74, 4, 4, -22, 4, 3, 5, -10, 77, -84, 9, 1, -8, 12, -20, -2, 2, 12, 68, -87, 16, -14, 8, 2, -4, 5, 1, -20,
            10, -7, 0, 77, -76, 5, -21, 76, 11, 0, 8, -3, -3, -6, 4, 25, -34, 10, -10, 36, -28, 32, -45, 0, -1, 8, 1,
            -18, 38, -25, -16, 18, -4, 2, -20, 18, 0, 8, -3, -3, -6, 4, 25, -34, 10, -10, 36, -28, 32, -45, 0, -1, 8, 1,
            -18, 42, -28, 15, -28, 3, 5, -10, -34, 10, -10, 36, -28, 32, -45, 0, -1, 8, 1, -18, 38, -35, 10, -2, -8, 1};
    /**
     * Masked with constants to produce position arguments for decodeString.
     */
    private static int encodedMask = 222;

    private static final byte[] HANDLER_STRINGS = {78, -26, 75, -31, 44, -8, 18, 10, -6, 7, -12, 2, -65, 76, -2, -2, 24,
            -2, -1, -3, 12, 8, -80, 70, 21, 0, 3, -10, 12, 9, -5, 16, -86, 81, 4, 8, -81, 86, 5, -2, 3, 2,
            6, 5, -12, 2, -51, 36, -8, 12, -34, 30, -30, 47, 2, 3, -6, 1, 20, -36, 37, -8, 4, 10};

    private static final byte[] CALLBACK_STRINGS = {27, -40, 114, -14, 27, 8, 3, -7, -1, -68, 84, -5, -79, 82, -13, 15, -2, -9, -4, 17,
            -17, -69, 74, 13, -12, 8, -71, -12, 27, 8, 3, -7, -1, -68, 84, -5, -79, 80, -15, 17, 1, -14, -69, 74, 13,
            -12, 8, -83, 79, -13, 8, -5, -2, 17, -72, -12, 33, -11, 9, -37, 27, -33, 44, -1, 0, -9, -2, 17, -39, 34,
            -11, 1, 7};

    public JwsVerifier(final MirovelClientConfigModel config, final Context context) {
        this.storage = new PreferencesStore(context, decodeString(ENCODED_STRINGS[10], ENCODED_STRINGS[205], (short) (encodedMask & 0x3ef)));
        this.config = config;
        this.context = context;
        final RestAdapter jwksAdapter = ResourceRequestHandler.getJwksAdapter(config, HttpClientProvider.getClient());
        this.jwksApi = jwksAdapter.create(JwksApi.class);
    }

    public void saveConfigEntity(final ProviderConfiguration config) {
        IdTokenSettingsMapper idTokenSettingsMapper = new IdTokenSettingsMapper();
        saveJwks(idTokenSettingsMapper.fromProviderConfiguration(config));
    }

    /**
     * Writes to storage before memory, under the same decoded key that getCachedJwks reads, so a
     * later instance can reload what was saved here.
     */
    private void saveJwks(final IdTokenSettings idTokenSettings) {
        storage.putString(decodeString(ENCODED_STRINGS[10], (byte) -ENCODED_STRINGS[6], (short) (encodedMask & 0x167)),
                new Gson().toJson(idTokenSettings));
        this.cachedJwks = idTokenSettings;
    }

    /**
     * Loads lazily from storage. If nothing is stored it returns null and tries storage again on
     * the next call.
     */
    IdTokenSettings getCachedJwks() {
        if (this.cachedJwks == null) {
            this.cachedJwks = storage.getObject(
                    decodeString(ENCODED_STRINGS[10], (byte) -ENCODED_STRINGS[6], (short) (encodedMask & 0x167)), IdTokenSettings.class);
        }
        return this.cachedJwks;
    }

    /**
     * Returns the parsed object at once, while the verification result may arrive later through
     * the handler. A signed token is returned even when verification fails or is still waiting on
     * the network. Plain, encrypted and unparsable tokens return null after handler.onFailure.
     */
    public JOSEObject parseJws(final String idToken, final JwtValidationHandler handler) {
        try {
            return JWSObject.parse(idToken, new JOSEObjectHandler<JOSEObject>() {
                @Override
                public JOSEObject onPlainObject(final PlainObject plainObject) {
                    handler.onFailure();
                    return null;
                }

                @Override
                public JOSEObject onJWSObject(final JWSObject jwsObject) {
                    // First try with the cached keys only. A null header key id matches the first
                    // signature key in the set.
                    if (verifySignature(jwsObject, findSignatureKey(jwsObject.getHeader().getKeyID()))) {
                        handler.onSuccess();
                    }
                    else {
                        // The cached keys did not verify the token, so the key set for this client
                        // is fetched again. The client id comes from the registration manager held
                        // by SdkComponents.
                        jwksApi.requestJwks(SdkComponents.getRegistrationManager().getClientCredentials().getClientId(), new Callback<String>() {
                            @Override
                            public void success(final String s, final Response response) {
                                try {
                                    final JWKSet jwkSet = JWKSet.parse(s);

                                    final IdTokenSettings idTokenSettings = getCachedJwks();
                                    // The new keys are merged only into existing settings. With no
                                    // cached settings the fetched set is dropped, and the retry
                                    // below finds no key and fails.
                                    if (idTokenSettings != null) {
                                        IdTokenSettingsMapper idTokenSettingsMapper = new IdTokenSettingsMapper();
                                        saveJwks(idTokenSettingsMapper.withJwkSet(idTokenSettings, jwkSet));
                                    }

                                    // A single retry; a second mismatch reports failure without
                                    // another fetch.
                                    if (verifySignature(jwsObject, findSignatureKey(jwsObject.getHeader().getKeyID()))) {
                                        handler.onSuccess();
                                    }
                                    else {
                                        handler.onFailure();
                                    }
                                }
                                catch (final ParseException e) {
                                    Log.d(decodeCallbackString(CALLBACK_STRINGS[23], CALLBACK_STRINGS[40], CALLBACK_STRINGS[64]).intern(),
                                            decodeCallbackString((byte) (CALLBACK_STRINGS[72] - 1), CALLBACK_STRINGS[64],
                                                    (byte) -CALLBACK_STRINGS[57]).intern(), e);
                                    // A response body that is not a valid key set counts as a
                                    // verification failure.
                                    handler.onFailure();
                                }
                            }

                            @Override
                            public void failure(final RetrofitError error) {
                                Log.d(decodeCallbackString(CALLBACK_STRINGS[23], CALLBACK_STRINGS[40], CALLBACK_STRINGS[64]).intern(),
                                        decodeCallbackString(CALLBACK_STRINGS[64], CALLBACK_STRINGS[64], CALLBACK_STRINGS[72]).intern(), error);
                                handler.onFailure();
                            }
                        });
                    }
                    // Returned whatever the outcome, including while the refetch is still pending.
                    return jwsObject;
                }

                @Override
                public JOSEObject onJWEObject(final JWEObject jweObject) {
                    Log.d(decodeHandlerString(HANDLER_STRINGS[57], (short) 42, HANDLER_STRINGS[57]).intern(),
                            decodeHandlerString(HANDLER_STRINGS[25], HANDLER_STRINGS[18], HANDLER_STRINGS[25]).intern());
                    // Encrypted tokens are never decrypted here; they always fail.
                    handler.onFailure();
                    return null;
                }
            });
        }
        catch (final ParseException e) {
            handler.onFailure();
            return null;
        }
    }

    /**
     * Chooses a verifier by comparing the key's type string with two decoded names: one selects
     * the RSA verifier and the other the EC verifier. Any other type, a null key, a key that fails
     * to convert, an exception, or a state other than VERIFIED gives false.
     */
    private boolean verifySignature(JWSObject jws, JWK authKey) {
        com.nimbusds.jose.JWSVerifier jwsVerifier = null;
        currentKey = authKey;
        if (authKey == null) {
            return false;
        }

        final String keyType = authKey.getKeyType().getValue();
        if (keyType.equals(decodeString((short) 29, (short) 53, 259))) {
            jwsVerifier = createRsaVerifier((RSAKey) authKey);
        }
        else if (keyType.equals(decodeString(ENCODED_STRINGS[239], (short) 54, ENCODED_STRINGS[10]))) {
            jwsVerifier = createEcVerifier((ECKey) authKey);
        }

        if (jwsVerifier == null) {
            return false;
        }

        try {
            // The boolean result is ignored; the state check below decides the outcome, because a
            // successful verify sets the state to VERIFIED.
            jws.verify(jwsVerifier);
        }
        catch (final JOSEException e) {
            Log.d(decodeString(ENCODED_STRINGS[205], ENCODED_STRINGS[212], ENCODED_STRINGS[5]),
                    decodeString((byte) (ENCODED_STRINGS[239] - 1), (byte) (ENCODED_STRINGS[215] + 1),
                            (short) ((byte) (ENCODED_STRINGS[215] + 1) | 0xa4)), e);
            return false;
        }

        if (!JWSObject.State.VERIFIED.equals(jws.getState())) {
            return false;
        }

        return true;
    }

    /**
     * Returns null when the JWK cannot be turned into a Java RSA public key, and verifySignature
     * treats that null as a failure.
     */
    private static RSASSAVerifier createRsaVerifier(final RSAKey authKey) {
        try {
            final RSAPublicKey rsaPublicKey = authKey.toRSAPublicKey();
            return new RSASSAVerifier(rsaPublicKey);
        }
        catch (NoSuchAlgorithmException e) {
            Log.d(decodeString(ENCODED_STRINGS[205], ENCODED_STRINGS[212], ENCODED_STRINGS[5]),
                    decodeString((byte) (ENCODED_STRINGS[239] - 1), ENCODED_STRINGS[10], (short) (ENCODED_STRINGS[10] | 0x7d)), e);
        }
        catch (InvalidKeySpecException e) {
            Log.d(decodeString(ENCODED_STRINGS[205], ENCODED_STRINGS[212], ENCODED_STRINGS[5]),
                    decodeString((byte) (ENCODED_STRINGS[239] - 1), ENCODED_STRINGS[10], (short) (ENCODED_STRINGS[10] | 0x7d)), e);
        }
        return null;
    }

    private static ECDSAVerifier createEcVerifier(final ECKey authKey) {
        try {
            final ECPublicKey ecPublicKey = authKey.toECPublicKey();
            // The verifier is built from the x and y affine coordinates of the public point rather
            // than from the key object.
            return new ECDSAVerifier(ecPublicKey.getW().getAffineX(), ecPublicKey.getW().getAffineY());
        }
        catch (NoSuchAlgorithmException e) {
            Log.d(decodeString(ENCODED_STRINGS[205], ENCODED_STRINGS[212], ENCODED_STRINGS[5]),
                    decodeString((byte) (ENCODED_STRINGS[239] - 1), ENCODED_STRINGS[10], (short) (ENCODED_STRINGS[10] | 0x7d)), e);
        }
        catch (InvalidKeySpecException e) {
            Log.d(decodeString(ENCODED_STRINGS[205], ENCODED_STRINGS[212], ENCODED_STRINGS[5]),
                    decodeString((byte) (ENCODED_STRINGS[239] - 1), ENCODED_STRINGS[10], (short) (ENCODED_STRINGS[10] | 0x7d)), e);
        }
        return null;
    }

    /**
     * Returns the first key marked for signature use and, when a key id is given, carrying that id,
     * in set order. Keys with no use or another
     * use are skipped. If settings are absent, the JWK JSON is missing or it fails to parse, the
     * result is null.
     */
    JWK findSignatureKey(final String keyId) {
        final IdTokenSettings idTokenSettings = getCachedJwks();
        if (idTokenSettings == null) {
            return null;
        }
        final String jwksJson = idTokenSettings.getJwks();
        if (jwksJson == null) {
            return null;
        }
        final JWKSet jwkSet;
        try {
            // The stored JSON is parsed again on every lookup; the parsed set is not cached.
            jwkSet = JWKSet.parse(jwksJson);
        }
        catch (ParseException e) {
            Log.d(decodeString(ENCODED_STRINGS[205], ENCODED_STRINGS[212], ENCODED_STRINGS[5]),
                    decodeString((byte) (ENCODED_STRINGS[239] - 1), (byte) ((byte) (ENCODED_STRINGS[239] - 1) & 0xf7), 147), e);
            return null;
        }

        for (final JWK key : jwkSet.getKeys()) {
            if (KeyUse.SIGNATURE.equals(key.getKeyUse()) && (keyId == null || keyId.equals(key.getKeyID()))) {
                return key;
            }
        }
        return null;
    }

    /**
     * A null token clears the stored value by writing null under the same key; any other token is
     * stored in its compact serialized form.
     */
    public void saveJoseObject(final JOSEObject idToken1) {
        if (idToken1 == null) {
            storage.putString(decodeString(ENCODED_STRINGS[10], (byte) (ENCODED_STRINGS[10] | 0x1d), (short) (ENCODED_STRINGS[239] + 1)), null);
        }
        else {
            storage.putString(decodeString(ENCODED_STRINGS[10], (byte) (ENCODED_STRINGS[10] | 0x1d), (short) (ENCODED_STRINGS[239] + 1)),
                    idToken1.serialize());
        }
    }

    /**
     * Parses into whichever JOSE type the stored string holds. An unparsable value is logged and
     * gives null, and the stored string is left as it is.
     */
    public JOSEObject loadJoseObject() {
        final String idTokenString = storage.getString(
                decodeString(ENCODED_STRINGS[10], (byte) (ENCODED_STRINGS[10] | 0x1d), (short) (ENCODED_STRINGS[239] + 1)));
        if (idTokenString == null) {
            return null;
        }
        try {
            return JOSEObject.parse(idTokenString);
        }
        catch (ParseException e) {
            Log.d(decodeString(ENCODED_STRINGS[205], ENCODED_STRINGS[212], ENCODED_STRINGS[5]),
                    decodeString((byte) (ENCODED_STRINGS[239] - 1), ENCODED_STRINGS[13], 257), e);
            return null;
        }
    }

    // Rebuilds an obfuscated string from ENCODED_STRINGS.
    private static String decodeString(short start, short lengthOffset, int position) {
        // The output length is 56 - lengthOffset. The first byte is 111 - start. Each later byte
        // is the previous one minus (delta + 1), where the deltas are read from ENCODED_STRINGS
        // starting at index 263 - position. For example, with start 11 the first byte is 100, and
        // a delta of 3 makes the next byte 96.
        int lastIndex = 56 - lengthOffset;
        final byte[] encoded = ENCODED_STRINGS;
        int index = -1;
        int value = 111 - start;
        int offset = 263 - position;
        final byte[] decoded = new byte[lastIndex];
        // Lowering lastIndex lets the loop return right after writing the final byte, so only
        // length - 1 deltas are read.
        lastIndex--;
        while (true) {
            index++;
            decoded[index] = (byte) value;
            if (index == lastIndex) {
                // The String(byte[], int) constructor with a high byte of 0 maps each byte to the
                // char 0–255 with the same low bits, so no charset is involved.
                return new String(decoded, 0).intern();
            }
            final byte delta = encoded[offset];
            offset++;
            value = value + -delta - 1;
        }
    }

    // Rebuilds an obfuscated string from HANDLER_STRINGS.
    private static String decodeHandlerString(int start, short position, int lengthFactor) {
        // The output length is 44 - 26 * lengthFactor, so a factor of 1 gives 18 bytes. The first
        // byte is start * 10 + 69. Each later byte adds the next table entry minus 3, and the
        // entries are read from index position + 5 onward.
        int offset = position;
        int value = start * 10 + 69;
        final byte[] encoded = HANDLER_STRINGS;
        final int length = 44 - lengthFactor * 26;
        int index = 0;
        // Together with the increment at the top of each loop, this makes the first read happen at
        // position + 5.
        offset += 4;
        final byte[] decoded = new byte[length];
        while (true) {
            offset++;
            decoded[index] = (byte) value;
            if (++index == length) {
                return new String(decoded, 0);
            }
            value = value + encoded[offset] - 3;
        }
    }

    // Rebuilds an obfuscated string from CALLBACK_STRINGS.
    private static String decodeCallbackString(int position, byte start, byte lengthOffset) {
        // The output length is lengthOffset + 18. The first byte is start * 9 + 70. Each later
        // byte adds the next table entry unchanged, and the entries are read from index 4 *
        // position + 4. For example, position 1 starts reading at index 8.
        final int length = lengthOffset + 18;
        final byte[] encoded = CALLBACK_STRINGS;
        int index = 0;
        int value = start * 9 + 70;
        int offset = 4 * position + 4;
        final byte[] decoded = new byte[length];
        while (true) {
            decoded[index++] = (byte) value;
            if (index == length) {
                return new String(decoded, 0);
            }
            value = value + encoded[offset];
            offset++;
        }
    }

    /**
     * The body is received as a raw String and parsed by the caller with JWKSet.parse.
     */
    interface JwksApi {
        @GET("/oauth/jwk/{client_id}.jwks")
        void requestJwks(@Path("client_id") String clientId, Callback<String> callback);
    }
}
