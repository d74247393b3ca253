package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.model.entity.OAuthClientCredentials;
import com.mirovel.mobile.sdk.android.library.utils.AuthenticationHeaderBuilder;

import javax.inject.Singleton;

import retrofit.Callback;
import retrofit.client.Response;

/**
 * Sends the three enrollment steps for mobile authentication, each authorized by the client's
 * credentials.
 */
@Singleton
public final class EnrollmentService {
    /**
     * Sent as the platform value with every initEnrollment call.
     */
    private static final String PLATFORM = "ANDROID";

    private final EnrollmentApi api;

    public EnrollmentService(final EnrollmentApi api) {
        this.api = api;
    }

    public void initEnrollment(final OAuthClientCredentials client, final String accessToken, final String pushToken,
                               final Callback<EnrollmentResponse> callback) {
        // The header carries the client's credentials; the access token goes in as a separate
        // argument.
        api.initEnrollment(header(client), accessToken, pushToken, PLATFORM, callback);
    }

    public void sendPublicKey(final OAuthClientCredentials client, final String identifier, final String publicKey,
                              final Callback<EnrollmentResponse> callback) {
        api.sendPublicKey(header(client), identifier, publicKey, callback);
    }

    public void acknowledgeEnrollment(final OAuthClientCredentials client, final String identifier,
                                      final Callback<Response> callback) {
        api.acknowledgeEnrollment(header(client), identifier, callback);
    }

    /**
     * Built anew for each call from the client's id and secret. A null client throws
     * NullPointerException here, before any request is sent.
     */
    private static String header(final OAuthClientCredentials client) {
        return new AuthenticationHeaderBuilder().withUsername(client.getClientId()).withPassword(client.getClientSecret()).build();
    }
}
