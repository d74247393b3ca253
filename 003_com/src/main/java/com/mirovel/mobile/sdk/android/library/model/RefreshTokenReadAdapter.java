/*
 * Bridges SecureStorage's refresh-token read back to a TokenReadCallback. After decryption, it
 * puts a token object holding only the refresh token into the owning store, so a later
 * refreshAccessToken has a refresh token to send, and then it notifies the callback.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.RefreshTokenReadHandler;
import com.mirovel.mobile.sdk.android.library.handlers.TokenReadCallback;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenResponse;

final class RefreshTokenReadAdapter implements RefreshTokenReadHandler {

	//----------------------------------------------------------------------------------------------------------------
	//                                                     Fields
	//----------------------------------------------------------------------------------------------------------------

	final TokenReadCallback callback;

	final ClientIdentityStore owner;
	
	//----------------------------------------------------------------------------------------------------------------
	//                                               Class Members
	//----------------------------------------------------------------------------------------------------------------

	RefreshTokenReadAdapter(ClientIdentityStore ownerStore, TokenReadCallback handler) {
		owner = ownerStore;
		callback = handler;
	}

	@Override
	public void readSuccess(String refreshToken) {
		// Replaces the owner's whole token, so any access token in memory is dropped and only the
		// refresh token remains.
		owner.accessToken = new TokenResponse(null, null, refreshToken, 0, null);
		callback.readSuccess();
	}

	@Override
	public void readException(Exception exception) {
		callback.readException(exception);
	}
}
