package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.model.entity.AccessToken;
import javax.inject.Singleton;
import android.support.annotation.NonNull;

import com.nimbusds.jose.JOSEObject;
import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

/**
 * Handles access token for the current logged in user.
 */
@Singleton
public final class SecureSession {

    private static SecureSession instance;

    private AccessToken primary;

    private AccessToken secondary;

    private JOSEObject joseObject;

    public SecureSession() {
        // Each construction replaces the static instance returned by getInstance.
        instance = this;
    }

    /**
     * Get SDKs SecureSession instance.
     * @deprecated Use dependency injection to get hold of SDKs SecureSession instance.
     * @return Current instance of the SecureSession
     */
    @Deprecated
    public static SecureSession getInstance() {
        return instance;
    }

    /**
     * Set primary access token
     */
    public final void setPrimary(final AccessToken accessToken) {
        this.primary = accessToken;
    }

    /**
     * Set secondary access token
     */
    public final void setSecondary(final AccessToken accessToken) {
        this.secondary = accessToken;
    }

    /**
     * Set the JOSE object
     * @param joseObject JOSE object
     */
    public final void setJoseObject(final JOSEObject joseObject) {
        this.joseObject = joseObject;
    }

    /**
     * Set user token
     */
    public final void setToken(final String token) {
        if (primary == null) {
            primary = new AccessToken(null, null, token, null,
                                           0, null, null);
        } else {
            // The token object is rebuilt rather than changed, keeping all other fields of the
            // current primary.
            primary = new AccessToken(primary.getTokenType(), primary.getAccessToken(), token, primary.getSecondaryRefreshToken(),
                                           primary.getExpiresIn(), primary.getIdToken(), primary.getProfileId());
        }
    }

    /**
     * Get primary access token object
     *
     * @return primary AccessToken
     */
    public final AccessToken getPrimary() {
        return primary;
    }

    /**
     * Get access token value
     *
     * @return Access token or null when no access token is present.
     */
    public final String getAccessToken() {
        return primary == null ? null : primary.getAccessToken();
    }

    /**
     * Get user token
     * @return User token or null when no user is present.
     */
    public final String getToken() {
        return primary == null ? null : primary.getRefreshToken();
    }

    /**
     * Get user refresh token
     * @return Refresh token or null when no user is present.
     */
    public final String getRefreshToken() {
        return primary == null ? null : primary.getSecondaryRefreshToken();
    }

    /**
     * Get secondary access token value
     *
     * @return Secondary access token as String (nullable)
     */
    public final String getSecondaryAccessToken() {
        return secondary == null ? null : secondary.getAccessToken();
    }

    /**
     * Check if access token exists.
     *
     * @return true if access token was set
     */
    @Deprecated
    public final boolean hasAccessToken() {
        return primary != null && primary.getAccessToken() != null;
    }

    /**
     * Check if access token exists for user profile.
     *
     * @return true when user profile has active access token, returns false when not.
     */
    public final boolean isAccessTokenFor(@NonNull UserProfile userProfile) {
        // Requires both an access token and a match between the profile id and the one held by the
        // primary token.
        return primary != null && primary.getAccessToken() != null
                && userProfile.getProfileId().equals(primary.getProfileId());
    }

    /**
     * Check if user token exists for user profile.
     *
     * @return true when user profile has active user token, returns false when not.
     */
    public final boolean isTokenFor(@NonNull UserProfile userProfile) {
        // Same profile match as isAccessTokenFor, but checks the user token instead.
        return primary != null && primary.getRefreshToken() != null
                && userProfile.getProfileId().equals(primary.getProfileId());
    }

    /**
     * Check if secondary access token exists.
     *
     * @return true if secondary access token was set
     */
    public final boolean hasSecondaryAccessToken() {
        return secondary != null && secondary.getAccessToken() != null;
    }

    /**
     * Clear user token.
     */
    public final void clearToken() {
        // Nothing to clear without a primary token; otherwise only the user token field is nulled.
        if (primary == null) {
            return;
        }
        primary = new AccessToken(primary.getTokenType(), primary.getAccessToken(), null, primary.getSecondaryRefreshToken(),
                                       primary.getExpiresIn(), primary.getIdToken(), primary.getProfileId());
    }

    /**
     * Clear user refresh token.
     */
    public final void clearRefreshToken() {
        // Keeps every other field and nulls only the refresh token.
        if (primary == null) {
            return;
        }
        primary = new AccessToken(primary.getTokenType(), primary.getAccessToken(), primary.getRefreshToken(), null,
                                       primary.getExpiresIn(), primary.getIdToken(), primary.getProfileId());
    }

    /**
     * Clear the id token.
     */
    public final void clearIdToken() {
        // Keeps every other field and nulls only the id token.
        if (primary == null) {
            return;
        }
        primary = new AccessToken(primary.getTokenType(), primary.getAccessToken(), primary.getRefreshToken(), primary.getSecondaryRefreshToken(),
                                       primary.getExpiresIn(), null, primary.getProfileId());
    }
}
