/*
 * Drives device enrollment against the server's enrollment endpoints and holds the helpers that
 * the step callbacks share. enroll makes sure the client is registered, authorizing first if it is
 * not, and then posts the init request. EnrollmentInitCallback, PublicKeyCallback and
 * AcknowledgeCallback then chain the key upload and the acknowledge call. A failed step ends in a
 * single handler error callback, except UNAUTHORIZED at init, which restarts enrollment.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Base64;

import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitHandler;
import com.mirovel.mobile.sdk.android.library.handlers.EnrollmentAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ResourceRequestHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientSettings;
import com.mirovel.mobile.sdk.android.library.model.entity.EnrollmentErrorCode;
import com.mirovel.mobile.sdk.android.library.model.entity.ErrorResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;

import unnamed.HttpClientProvider;
import unnamed.PgpKeyPairData;
import unnamed.PreferencesStore;
import unnamed.TokenHeaderBuilder;

public final class EnrollmentManager {
    /**
     * Static, so callers can check enrollment with only a Context. It uses the same store-name and
     * key arguments as the write in AcknowledgeCallback, and the two must stay in step.
     */
    public static boolean isEnrolled(Context context) {
        // Reads the flag that AcknowledgeCallback sets once the server has acknowledged.
        return new PreferencesStore(context, decodeString(encodedBytes[111], 46, encodedBytes[111]), false).getBoolean(decodeString(encodedBytes[56], (byte) (seed & 0xae), (byte) ((byte) (seed & 0xae) | 0x17)));
    }

    /**
     * Package-private, like most fields here, so the step callbacks can send their requests
     * through this Retrofit proxy.
     */
    final EnrollmentApi api;
    final ClientRegistrationManager clientCredentialsProvider;
    final Context context;
    private final AuthTokenManager tokenProvider;
    final AuthorizationManager authorizationManager;
    
    public EnrollmentManager(final MirovelClientConfigModel configModel, final ClientRegistrationManager clientCredentialsProvider, final AuthTokenManager tokenProvider, final AuthorizationManager authorizationManager, final Context context) {
        super();
        this.clientCredentialsProvider = clientCredentialsProvider;
        this.tokenProvider = tokenProvider;
        this.authorizationManager = authorizationManager;
        this.context = context;
        this.api = ResourceRequestHandler.getRestAdapter(configModel, HttpClientProvider.getClient()).create(EnrollmentApi.class);
    }
    
    public final void enroll(final String pushToken, final String[] scopes, final MirovelMobileAuthEnrollmentHandler enrollmentHandler, final AuthorizationInitHandler initAuthorizationHandler) {
        // Registration is required before init. When it is missing, authorize runs first, and its
        // success handler calls enroll again with the same arguments, which rechecks registration.
        if (this.authorizationManager.isRegistered()) {
            final ClientCredentials clientCredentials = this.clientCredentialsProvider.getClientCredentials();
            // The Authorization header comes from the client id and secret, the access token from
            // AuthTokenManager, and the platform field from decodeString; the reply goes to
            // EnrollmentInitCallback.
            this.api.initEnrollment(new TokenHeaderBuilder().setClientId(clientCredentials.getClientId()).setSecret(clientCredentials.getClientSecret()).build(), this.tokenProvider.getAccessToken(), pushToken, decodeString((byte) (encodedBytes[20] - 1), (byte) (encodedBytes[20] - 1), (byte) ((byte) (encodedBytes[20] - 1) | 0x69)), new EnrollmentInitCallback(this, enrollmentHandler, scopes, pushToken, initAuthorizationHandler));
            return;
        }
        this.authorizationManager.authorize(scopes, new EnrollmentAuthorizationHandler(enrollmentHandler) {
            @Override
            public final void authorizationSuccess() {
                EnrollmentManager.this.enroll(pushToken, scopes, enrollmentHandler, initAuthorizationHandler);
            }
        }, initAuthorizationHandler);
    }
    
    /**
     * Returns the parsed server error body, or returns null after it has already called
     * enrollmentError. Callers must stop on null so the handler is not notified twice.
     */
    static ErrorResponse parseEnrollmentError(final RetrofitError retrofitError, final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
        // A missing response means no HTTP reply arrived. A status above 409, for example 500, is
        // treated as a generic failure, while statuses up to 409, such as 401, have their bodies
        // parsed.
        if (retrofitError.getResponse() == null || retrofitError.getResponse().getStatus() > 409) {
            enrollmentHandler.enrollmentError();
            return null;
        }
        try {
            return (ErrorResponse) retrofitError.getBodyAs(ErrorResponse.class);
        }
        catch (RuntimeException ex) {
            enrollmentHandler.enrollmentError();
            return null;
        }
    }
    
    static void dispatchEnrollmentError(final MirovelMobileAuthEnrollmentHandler enrollmentHandler, final ErrorResponse errorResponse) {
        // Maps each known code to its own handler callback. UNKNOWN, a null code, or any code not
        // matched below falls through to enrollmentError.
        if (!EnrollmentErrorCode.UNKNOWN.getCode().equals(errorResponse.getErrorCode())) {
            if (EnrollmentErrorCode.INVALID_REQUEST.getCode().equals(errorResponse.getErrorCode())) {
                enrollmentHandler.enrollmentInvalidRequest();
                return;
            }
            if (EnrollmentErrorCode.INVALID_CLIENT_CREDENTIALS.getCode().equals(errorResponse.getErrorCode())) {
                enrollmentHandler.enrollmentInvalidClientCredentials();
                return;
            }
            if (EnrollmentErrorCode.DEVICE_ALREADY_ENROLLED.getCode().equals(errorResponse.getErrorCode())) {
                enrollmentHandler.enrollmentDeviceAlreadyEnrolled();
                return;
            }
            if (EnrollmentErrorCode.USER_ALREADY_ENROLLED.getCode().equals(errorResponse.getErrorCode())) {
                enrollmentHandler.enrollmentUserAlreadyEnrolled();
                return;
            }
        }
        enrollmentHandler.enrollmentError();
    }

    /**
     * Reads an object from the preferences store that PublicKeyCallback also opens with the same
     * name arguments, and deserializes it as PgpKeyPairData.
     */
    public final PgpKeyPairData getStoredKeyPair() {
        return new PreferencesStore(this.context, decodeString(encodedBytes[6], 46, (short) 92)).getObject(decodeString(encodedBytes[23], 34, encodedBytes[29]), PgpKeyPairData.class);
    }

    public final byte[] getDecodedKey() {
        // The stored string is decoded with the same URL_SAFE | NO_WRAP flags (10) that are used
        // when the key is encoded for upload.
        return Base64.decode(new PreferencesStore(this.context, decodeString(encodedBytes[6], 46, (short) 92)).getString(decodeString(encodedBytes[95], 50, (short) 32)), 10);
    }

    // Decodes an obfuscated string from the byte table
    static String decodeString(final byte b, final int n, final short n2) {
        // Builds b + 7 characters. The first is 65 + n; each later one is the previous value minus
        // encodedBytes at the next index, starting at n2 + 5, plus 3. For b = 3 the result has 10
        // characters and reads 9 table entries. b must be at least -6, because the first character
        // is always written.
        int n3 = 0;
        final int n4 = b + 7;
        final byte[] array = new byte[n4];

        int d = 65 + n;
        int n5 = 4 + n2;
        while (true) {
            array[n3] = (byte)d;
            if (++n3 == n4) {
                break;
            }
            d = d - EnrollmentManager.encodedBytes[++n5] + 3;
        }
        // With a high byte of 0, each byte becomes the char of the same unsigned value, and
        // interning lets equal decoded names share one instance.
        return new String(array, 0).intern();
    }
    
    static interface EnrollmentApi
    {
        @POST("/oauth/enrollment/init")
        @FormUrlEncoded
        void initEnrollment(@Header("Authorization") String s, @Field("access_token") String s2, @Field("push_token") String s3, @Field("platform") String s4, Callback<ClientSettings> p3);
        
        @POST("/oauth/enrollment/publickey")
        @FormUrlEncoded
        void requestPublicKey(@Header("Authorization") String s, @Field("identifier") String s2, @Field("app_public_key") String s3, Callback<ClientSettings> p3);
        
        @POST("/oauth/enrollment/acknowledge")
        @FormUrlEncoded
        void acknowledgeEnrollment(@Header("Authorization") String s, @Field("identifier") String s2, Callback<Response> p3);
    }

    /**
     * Each entry is the step between consecutive characters of a decoded string, so changing any
     * entry changes every string whose index range covers it.
     */
    final static byte[] encodedBytes = new byte[]{108, 96, 5, 16, -6, 6, 7, -6, -3, 24, -9, 9, -17, 29, -14, 18, -5, -6, 4, 12, 1, 1, -2, 8, 37, 7, -7, 11, -38, -1, 6, 6, 3, 2, 11, -6, -3, 17, -10, -1, 20, -10, 22, -14, -2, 22, -7, 6, 9, 7, -9, 9, -17, 2, 21, -27, 23, 9, -17, -3, 25, 8, 2, -6, -3, 14, -8, -2, -7, 23, -14, -2, 5, 14, 12, 1, -17, 4, 15, 6, -6, -3, 14, 9, 5, -16, 14, -3, 4, 18, -3, -6, 16, 2, -7, 10, 4, 4, 12, 1, 1, -2, 8, 28, 12, -6, 8, -23, -17, 9, -10, 13, -11, 6, 9, 8};
	/**
	 * Callers mask this value with constants to build decodeString arguments, so changing it
	 * changes those strings.
	 */
	static int seed = 121;
}
