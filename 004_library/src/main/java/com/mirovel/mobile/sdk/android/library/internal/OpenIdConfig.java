/*
 * Gson model for OpenID Connect provider metadata layered over OAuthClientCredentials. Its fields
 * are filled reflectively from the JSON keys named in the annotations, and its getters expose the
 * issuer, the JWKS URI and the ID-token algorithm settings.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.model.entity.OAuthClientCredentials;
import com.google.gson.annotations.SerializedName;

import java.util.Set;

public final class OpenIdConfig extends OAuthClientCredentials {

    /**
     * Package-private no-arg constructor for Gson that passes null, null and false to the
     * superclass; the fields declared here stay null or zero until Gson fills them.
     */
    OpenIdConfig() {
        super(null, null, false);
    }

    @SerializedName("authorization_endpoint") private String authorizationEndpoint;
    @SerializedName("token_endpoint") private String tokenEndpoint;
    @SerializedName("jwks_uri") private String jwksUri;
    @SerializedName("id_token_signed_response_alg") private String idTokenSignedResponseAlg;
    @SerializedName("id_token_encrypted_response_alg") private String idTokenEncryptedResponseAlg;
    @SerializedName("id_token_encrypted_response_enc") private String idTokenEncryptedResponseEnc;
    @SerializedName("issuer") private String issuer;
    @SerializedName("response_types_supported") private Set<String> responseTypesSupported;
    /**
     * Stays 0 when the key is missing from the JSON, because Gson skips absent keys.
     */
    @SerializedName("client_secret_expires_at") private long clientSecretExpiresAt;

    public final String getIssuer() {
        return issuer;
    }

    public final String getIdTokenSignedResponseAlg() {
        return idTokenSignedResponseAlg;
    }

    public final String getIdTokenEncryptedResponseAlg() {
        return idTokenEncryptedResponseAlg;
    }

    public final String getIdTokenEncryptedResponseEnc() {
        return idTokenEncryptedResponseEnc;
    }

    public final String getJwksUri() {
        return jwksUri;
    }
}
