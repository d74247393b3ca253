/*
 * Handles the reply to the enrollment init request, the first server step of enrollment. On
 * success it builds the client authorization header and generates a fresh key ring. It uploads the
 * key ring's public key under the handshake identifier and passes the key ring and handshake on to
 * PublicKeyCallback for the next step. On an UNAUTHORIZED error it authorizes again and restarts
 * enroll with the same arguments; other errors go through EnrollmentManager's shared parsing and
 * dispatch.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.util.Base64;

import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitHandler;
import com.mirovel.mobile.sdk.android.library.handlers.EnrollmentAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientSettings;
import com.mirovel.mobile.sdk.android.library.model.entity.EnrollmentErrorCode;
import com.mirovel.mobile.sdk.android.library.model.entity.ErrorResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import unnamed.PgpKeyGenerator;
import unnamed.PgpKeyPairData;
import unnamed.TokenHeaderBuilder;

final class EnrollmentInitCallback implements Callback<ClientSettings>
{
	/**
	 * The constructor arguments are kept so that a failed init can call enroll again with exactly
	 * the same push token, scopes and handlers.
	 */
	final String pushToken;
	private final MirovelMobileAuthEnrollmentHandler enrollmentHandler;
	final EnrollmentManager enrollmentManager;
	final String[] scopes;
	final AuthorizationInitHandler initAuthorizationHandler;
	
	EnrollmentInitCallback(final EnrollmentManager enrollmentManager, final MirovelMobileAuthEnrollmentHandler enrollmentHandler,final String[] scopes, final String pushToken, final AuthorizationInitHandler initAuthorizationHandler) {
        super();
        this.enrollmentManager = enrollmentManager;
        this.enrollmentHandler = enrollmentHandler;
        this.scopes = scopes;
        this.pushToken = pushToken;
        this.initAuthorizationHandler = initAuthorizationHandler;
    }
	
	public final void success(final ClientSettings encryptionHandshake, final Response response) {
        final ClientCredentials clientCredectials = this.enrollmentManager.clientCredentialsProvider.getClientCredentials();
        final String build =  new TokenHeaderBuilder().setClientId(clientCredectials.getClientId()).setSecret(clientCredectials.getClientSecret()).build();
        // A new key ring is generated on every successful init reply, with the client secret's
        // characters as the second argument to the generator.
        final PgpKeyPairData generateKeyRing = PgpKeyGenerator.generateKeyRing( EnrollmentManager.decodeString(EnrollmentManager.encodedBytes[11], EnrollmentManager.encodedBytes[37], (byte) ( EnrollmentManager.seed & 0xb4)), clientCredectials.getClientSecret().toCharArray());
        // Flags 10 are Base64.URL_SAFE (8) plus Base64.NO_WRAP (2): the URL-safe alphabet on a
        // single line, which fits in one form field.
        final String encodeToString = Base64.encodeToString(generateKeyRing.getPublicKeyBytes(), 10);
        // The handshake identifier ties this upload to the init call; the key ring goes to
        // PublicKeyCallback, which stores it only after the server accepts the key.
        this.enrollmentManager.api.requestPublicKey(build, encryptionHandshake.getIdentifier(), encodeToString, new PublicKeyCallback(this.enrollmentManager, generateKeyRing, encryptionHandshake, this.enrollmentHandler));
    }

    public final void failure(final RetrofitError retrofitError) {
        final ErrorResponse parseEnrollmentError = EnrollmentManager.parseEnrollmentError(retrofitError, this.enrollmentHandler);
        if (parseEnrollmentError != null) {
            // Only UNAUTHORIZED triggers recovery: authorize runs with the original scopes, and on
            // success enroll starts over from its registration check. The return keeps the error
            // from also being dispatched to the handler.
            if (EnrollmentErrorCode.UNAUTHORIZED.getCode().equals(parseEnrollmentError.getErrorCode())) {
                this.enrollmentManager.authorizationManager.authorize(this.scopes, new EnrollmentAuthorizationHandler(this.enrollmentHandler) {
                    @Override
                    public final void authorizationSuccess() {
                        EnrollmentInitCallback.this.enrollmentManager.enroll(EnrollmentInitCallback.this.pushToken, EnrollmentInitCallback.this.scopes, EnrollmentInitCallback.this.enrollmentHandler, EnrollmentInitCallback.this.initAuthorizationHandler);
                    }
                }, this.initAuthorizationHandler);
                return;
            }
            EnrollmentManager.dispatchEnrollmentError(this.enrollmentHandler, parseEnrollmentError);
        }
    }
}
