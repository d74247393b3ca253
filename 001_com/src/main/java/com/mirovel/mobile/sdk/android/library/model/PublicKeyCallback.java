/*
 * Handles the reply to the public key upload, the middle step of enrollment. On success it saves
 * the server's public key and the locally generated key pair, as JSON, in one preferences store.
 * It then sends the acknowledge request with the identifier from the init handshake and hands the
 * result to AcknowledgeCallback. Failures use EnrollmentManager's shared parsing and dispatch.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientSettings;
import com.mirovel.mobile.sdk.android.library.model.entity.ErrorResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import unnamed.PgpKeyPairData;
import unnamed.PreferencesStore;
import unnamed.TokenHeaderBuilder;

/**
 * Handles the public key upload reply: it stores the keys, then sends the
 * acknowledge call.
 */
final class PublicKeyCallback implements Callback<ClientSettings>
{
	final EnrollmentManager enrollmentManager;
	final PgpKeyPairData keyPair;
	/**
	 * The handshake from the init reply. Its identifier, not anything in this step's reply, is
	 * sent with the acknowledge request.
	 */
	final ClientSettings encryptionHandshake;

	private final MirovelMobileAuthEnrollmentHandler enrollmentHandler;

	PublicKeyCallback(final EnrollmentManager enrollmentManager, final PgpKeyPairData keyPair, final ClientSettings encryptionHandshake, final MirovelMobileAuthEnrollmentHandler enrollmentHandler)
	{
		super();
		this.enrollmentManager = enrollmentManager;
		this.keyPair = keyPair;
		this.encryptionHandshake = encryptionHandshake;
		this.enrollmentHandler = enrollmentHandler;
	}

	@Override
	public final void success(final ClientSettings clientSettings, final Response response)
	{
		final PreferencesStore preferencesStore = new PreferencesStore(enrollmentManager.context, EnrollmentManager.decodeString(EnrollmentManager.encodedBytes[6], 46, (short)92));
		// Both writes finish before the acknowledge call, so the keys are already stored when the
		// server confirms enrollment.
		preferencesStore.putString2(decodeString(encodedData[5], (byte) -encodedData[27], encodedData[5]).intern(), clientSettings.getPublicKey());
		preferencesStore.putString2(decodeString(encodedData[6], (byte) -encodedData[6], encodedData[6]).intern(), new Gson().toJson(keyPair));
		final ClientCredentials clientCredentials = enrollmentManager.clientCredentialsProvider.getClientCredentials();
		enrollmentManager.api.acknowledgeEnrollment(new TokenHeaderBuilder().setClientId(clientCredentials.getClientId()).setSecret(clientCredentials.getClientSecret()).build(), encryptionHandshake.getIdentifier(), new AcknowledgeCallback(enrollmentManager, enrollmentHandler));
	}

	@Override
	public final void failure(final RetrofitError retrofitError)
	{
		final ErrorResponse parseEnrollmentError = EnrollmentManager.parseEnrollmentError(retrofitError, enrollmentHandler);
		if (parseEnrollmentError != null) {
            EnrollmentManager.dispatchEnrollmentError(enrollmentHandler, parseEnrollmentError);
        }
	}

	// Decodes an obfuscated string from this class's byte table
	static private String decodeString(final byte b, final byte b2, final int n2) {
		// The result has 17 - 2b characters, so b must be at most 8; for b = 3 that is 11
		// characters. The first character is 115 - 16 * n2. Each later one subtracts encodedData
		// at the next index, starting at b2 + 5, and then subtracts 3.
		final int n4 = 17 - 2 * b;
		final byte[] array = new byte[n4];
		int n3 = 0;
		int n5 = 115 - (n2 << 4);
		int n6 = b2 + 4;
		while (true) {
			array[n3] = (byte)n5;
			++n6;
			if (n3 == n4 - 1) {
				return new String(array, 0);
			}
			n5 = n5 - encodedData[n6] - 3;
			++n3;
		}
	}

	private final static byte[] encodedData = new byte[] {117, -98, 69, 79, -12, 0, 1, -12, -9, 18, -15, 3, -23, 23, -20, 12, -11, -12, 11, -16, -7, 14, -16, 16, -20, -8, 16, -13, 0, 3, 1, -15, 3, -23};
	private static int seed = 4;
}
