/*
 * Final step of device enrollment: handles the server's reply to the acknowledge request. On
 * success it records the enrolled flag that EnrollmentManager.isEnrolled reads, schedules the push
 * heartbeat and only then reports success to the handler. On failure it routes the error through
 * EnrollmentManager's shared parsing and dispatch.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.broadcastreceiver.GCMHeartbeatFixer;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ErrorResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import unnamed.PreferencesStore;
import unnamed.PushRegistration;

final class AcknowledgeCallback implements Callback<Response>
{
	final EnrollmentManager enrollmentManager;
	private final MirovelMobileAuthEnrollmentHandler enrollmentHandler;
	
	AcknowledgeCallback(final EnrollmentManager enrollmentManager, final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
        super();
        this.enrollmentManager = enrollmentManager;
        this.enrollmentHandler = enrollmentHandler;
    }
	
	 @Override
	    public final void success(final Response response, final Response response2) {
	        // The enrolled flag is written only once the server has acknowledged.
	        new PreferencesStore(enrollmentManager.context, EnrollmentManager.decodeString(EnrollmentManager.encodedBytes[111], 46, EnrollmentManager.encodedBytes[111]), false).putBoolean2(EnrollmentManager.decodeString(EnrollmentManager.encodedBytes[56], (byte) (EnrollmentManager.seed & 0xae), (byte) ((byte) (EnrollmentManager.seed & 0xae) | 0x17)), true);
	        // Runs after the flag write, so the device already counts as enrolled when the
	        // heartbeat is scheduled and when enrollmentSuccess fires.
	        GCMHeartbeatFixer.schedule(enrollmentManager.context, new PushRegistration(this.enrollmentManager.context));
	        this.enrollmentHandler.enrollmentSuccess();
	    }

	    public final void failure(final RetrofitError retrofitError) {
	        // A null result means parseEnrollmentError has already called enrollmentError, so
	        // nothing more is reported here.
	        final ErrorResponse parseEnrollmentError = EnrollmentManager.parseEnrollmentError(retrofitError, this.enrollmentHandler);
	        if (parseEnrollmentError != null) {
	            EnrollmentManager.dispatchEnrollmentError(this.enrollmentHandler, parseEnrollmentError);
	        }
	    }
}
