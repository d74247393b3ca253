/*
 * Keeps a user access token and a client-only token in memory, and gets them from the server's
 * token endpoints through Retrofit asynchronous callbacks. The refresh token can be saved
 * encrypted under a PIN with SecureStorage and read back later. A PIN failure counter lives in a
 * KeyValueStore and caps how many attempts are allowed. The callbacks, the revoke methods, the
 * storage methods and RefreshTokenReadAdapter all replace the shared accessToken field. Because
 * refreshAccessToken reads accessToken's refresh token, that token must be in memory first, either
 * from a grant response or from readRefreshToken through the adapter.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.nimbusds.jose.JOSEObject;
import com.mirovel.mobile.sdk.android.library.handlers.ClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.JwsVerificationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RefreshTokenReadHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RevokeHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.ErrorResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.GrantRequest;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenResponse;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;

import unnamed.CryptoUtils;
import unnamed.HttpClientHolder;
import unnamed.KeyValueStore;
import unnamed.PayloadBuilder;
import unnamed.SecureStorage;
import unnamed.ServiceRegistry;

public final class ClientIdentityStore {

	//----------------------------------------------------------------------------------------------------------------
	//                                                     Constants
	//----------------------------------------------------------------------------------------------------------------

	// Source data for the strings produced by decodeString
	private static final byte[] encodedBytes = { 125, -27, 81, -128, 4, 12, 1, 1, -2, 8, 28, -22, -2, 48, -48, 3, 18,
			-5, 0, -1, 4, -2, -5, 24, -8, 6, 8, 8, -16, 16, -9, -1, 19, -11, 2, -2, -5, 24, -8, 6, 8, 8, -17, 19, -9, 2,
			14, 10, -2, 1, 8, 3, 4, 0, 1, 18, 4, 8, -5, -8, 20, -10, -3, 24, -18, -2, 12, 14, 10, 16, -17, 4, 15, -4, 0,
			12, -14, 24, 4, 8, -1, -6, 6, 7, -6, -3, -2, -5, 24, -8, 6, 8, 8, -5, -8, 20, -10, -3, 17, -49, 4, 15, 30,
			-31, 14, 2, -4, 16, 2, -9, 16, -11, 14, 12, -18, 8, 7, 9, -6, 10, -2, 48, -48, 3, 18, -5, 0, -1, 4 };

	/**
	 * Not final, and it is used only as arithmetic input to decodeString arguments, so changing it
	 * changes every string built from it.
	 */
	private static int xorKey = 119;

	//----------------------------------------------------------------------------------------------------------------
	//                                                     Fields
	//----------------------------------------------------------------------------------------------------------------

	private final MirovelClientConfigModel config;
	
	/**
	 * Parses the ID token that comes with a code grant and stores the parsed object.
	 */
	private final JwsJwksVerifier tokenStore;
	
	/**
	 * Holds the persistent PIN failure count that allowPinAttempt, resetPinFailures and the
	 * invalid-grant branches read.
	 */
	private final KeyValueStore pinStore;
	
	private final Context context;
	
	private final TokenApi tokenApi;
	
	/**
	 * Left package-private so RefreshTokenReadAdapter can put a refresh-only token here; callbacks
	 * on other threads may also replace it.
	 */
	TokenResponse accessToken;
	
	/**
	 * Filled only by fetchClientToken's success callback, and set to null by both revoke methods.
	 */
	private TokenResponse clientAccessToken;

	/**
	 * Last ID token object parsed by tokenStore; it is assigned but not read anywhere else in this
	 * class.
	 */
	private JOSEObject signedToken;
	
	//----------------------------------------------------------------------------------------------------------------
	//                                                  Properties
	//----------------------------------------------------------------------------------------------------------------
	
	public final boolean hasAccessToken() {
		boolean _rv = false;
		if (accessToken != null && accessToken.getAccessToken() != null) {
			_rv = true;
		}
		return _rv;
	}
	
	public final boolean hasClientToken() {
		boolean _rv = false;
		if (clientAccessToken != null && clientAccessToken.getAccessToken() != null) {
			_rv = true;
		}
		return _rv;
	}
	
	public final boolean hasRefreshToken() {
		boolean _rv = false;
		// Besides checking memory, this asks SecureStorage whether encrypted data exists, so it
		// can be true even after storeTokens has removed the refresh token from memory.
		if ((accessToken != null && accessToken.getRefreshToken() != null) ||
				hasStoredData()) {
			_rv = true;
		}
		return _rv;
	}
	
	public final String getAccessToken() {
		String _rv = null;
		if (accessToken != null) {
			_rv = accessToken.getAccessToken();
		}
		return _rv;
	}
	
	public final String getClientAccessToken() {
		String _rv = null;
		if (clientAccessToken != null) {
			_rv = clientAccessToken.getAccessToken();
		}
		return _rv;
	}
	
	//----------------------------------------------------------------------------------------------------------------
	//                                               Class Members
	//----------------------------------------------------------------------------------------------------------------
	
	public ClientIdentityStore(MirovelClientConfigModel configModel, JwsJwksVerifier verifier, Context ctx) {
		config = configModel;
		tokenStore = verifier;
		context = ctx;
		OkClient _client = HttpClientHolder.getClient();
		// The log level is NONE, so Retrofit does not log requests or responses, whose headers and
		// bodies carry client credentials and tokens.
		tokenApi = new RestAdapter.Builder().
				setClient(_client).
				setEndpoint(configModel.getBaseUrl()).
				setLogLevel(RestAdapter.LogLevel.NONE).
				build().create(TokenApi.class);
		// The store name is built by decodeString from table bytes, so every instance opens the
		// same counter store.
		pinStore = new KeyValueStore(ctx, decodeString(encodedBytes[19], encodedBytes[9], encodedBytes[9] << 2));
	}

	public final void fetchTokenWithGrant(GrantRequest fetchOptions, final ClientCredentials credentials, final CodeTokenHandler requestHandler) {
		// The Authorization header is built from the client id and secret; the same construction
		// is repeated in each network method.
		String _authHeader = new PayloadBuilder().setHead(credentials.getClientId()).setTail(credentials.getClientSecret()).build();
		// requestHandler is cast to MirovelTokenRequestHandler in every callback branch, so the
		// object passed in must implement that type or a ClassCastException is thrown on the
		// callback thread.
		tokenApi.requestToken(_authHeader, fetchOptions.getGrantType(), fetchOptions.getCode(), fetchOptions.getRedirectUri(), new Callback<TokenResponse>() {
			@Override
			public void success(TokenResponse token, Response response) {
				// The new token replaces any earlier one before verification, so a caller that
				// checks hasAccessToken during verification already sees it.
				accessToken = token;
				if (accessToken.getIdToken() != null) {
					signedToken = tokenStore.parseJwsObject(accessToken.getIdToken(), new JwsVerificationHandler() {
						@Override
						public void onSuccess() {
							((MirovelTokenRequestHandler) requestHandler).requestSuccess();
							// Whether verification passes or fails, the token is rebuilt with the
							// ID token set to null, keeping type, access, refresh and expiry.
							accessToken = new TokenResponse(accessToken.getTokenType(), accessToken.getAccessToken(), accessToken.getRefreshToken(), accessToken.getExpiresIn(), null);
						}
						
						@Override
						public void onFailure() {
							((MirovelTokenRequestHandler) requestHandler).requestError();
							accessToken = new TokenResponse(accessToken.getTokenType(), accessToken.getAccessToken(), accessToken.getRefreshToken(), accessToken.getExpiresIn(), null);
						}
					});
					// The parsed object is stored straight after parseJwsObject returns, whatever
					// the verification handler reports.
					tokenStore.storeJoseObject(signedToken);
				}
				else {
					((MirovelTokenRequestHandler) requestHandler).requestSuccess();
				}
				
			}

			@Override
			public void failure(RetrofitError error) {
				processErrorResponse(error);
			}
			
			// Maps a failure to one handler call: a 400 with a readable error body is matched
			// against derived error codes, 401 means not authenticated, and any other status, a
			// missing response or a null error gives requestError.
			private void processErrorResponse(RetrofitError error) {
				ErrorResponse _errorResponse;
				MirovelTokenRequestHandler _handler = (MirovelTokenRequestHandler) requestHandler;
				if (error != null && error.getResponse() != null) {
					switch (error.getResponse().getStatus()) {
					case 400:
						_errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
						if (_errorResponse != null) {
							if (decodeString(encodedBytes[29], -encodedBytes[17], 26).equals(_errorResponse.getError())) {
								_handler.requestErrorInvalidRequest();
							}
							else if (decodeString(encodedBytes[2], encodedBytes[15], 26).equals(_errorResponse.getError())) {
								// For the invalid-grant case, the attempts left are the configured
								// maximum minus the stored failures, with 0 used when none are
								// stored; for example, a maximum of 5 and 2 stored failures
								// reports 3.
								int _maxPinAttack = pinStore.getInt(decodeString(xorKey - 5, encodedBytes[6], encodedBytes[6] | 32), 0);
								_handler.requestErrorInvalidGrant(config.getMaxPinFailures() - _maxPinAttack);
							}
							else if (decodeString(63, encodedBytes[117], xorKey & 174).equals(_errorResponse.getError())) {
								_handler.requestErrorUnauthorizedClient();
							}
							else if (decodeString(encodedBytes[102], encodedBytes[15], 26).equals(_errorResponse.getError())) {
								_handler.requestErrorInvalidScope();
							}
							else if (decodeString('*', encodedBytes[5], xorKey & 174).equals(_errorResponse.getError())) {
								_handler.requestErrorInvalidGrantType();
							}
							else {
								_handler.requestError();
							}
						}
						else {
							_handler.requestError();
						}
						break;
					case 401:
						_handler.requestErrorNotAuthenticated();
						break;
					default:
						_handler.requestError();
					}
				}
				else {
					_handler.requestError();
				}
			}
		});
	}

	public final void refreshAccessToken(ClientCredentials credentials, String grantType, final RefreshTokenHandler requestHandler) {
		String _authHeader = new PayloadBuilder().setHead(credentials.getClientId()).setTail(credentials.getClientSecret()).build();
		// accessToken must be non-null here, and its refresh token is sent as the refresh_token
		// field.
		tokenApi.requestToken(_authHeader, grantType, accessToken.getRefreshToken(), new Callback<TokenResponse>() {

			@Override
			public void success(TokenResponse token, Response response) {
				// On success the whole token, including any new refresh token, replaces the old
				// one without ID-token verification.
				accessToken = token;
				((MirovelTokenRequestHandler) requestHandler).requestSuccess();
			}

			@Override
			public void failure(RetrofitError error) {
				processErrorResponse(error);
			}
			
			// Same status and error-code mapping as the code-grant failure path.
			private void processErrorResponse(RetrofitError error) {
				ErrorResponse _errorResponse;
				MirovelTokenRequestHandler _handler = (MirovelTokenRequestHandler) requestHandler;
				if (error != null && error.getResponse() != null) {
					switch (error.getResponse().getStatus()) {
					case 400:
						_errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
						if (_errorResponse != null) {
							if (decodeString(encodedBytes[29], -encodedBytes[17], 26).equals(_errorResponse.getError())) {
								_handler.requestErrorInvalidRequest();
							}
							else if (decodeString(encodedBytes[2], encodedBytes[15], 26).equals(_errorResponse.getError())) {
								int _maxPinAttack = pinStore.getInt(decodeString(xorKey - 5, encodedBytes[6], encodedBytes[6] | 32), 0);
								_handler.requestErrorInvalidGrant(config.getMaxPinFailures() - _maxPinAttack);
							}
							else if (decodeString(63, encodedBytes[117], xorKey & 174).equals(_errorResponse.getError())) {
								_handler.requestErrorUnauthorizedClient();
							}
							else if (decodeString(encodedBytes[102], encodedBytes[15], 26).equals(_errorResponse.getError())) {
								_handler.requestErrorInvalidScope();
							}
							else if (decodeString('*', encodedBytes[5], xorKey & 174).equals(_errorResponse.getError())) {
								_handler.requestErrorInvalidGrantType();
							}
							else {
								_handler.requestError();
							}
						}
						else {
							_handler.requestError();
						}
						break;
					case 401:
						_handler.requestErrorNotAuthenticated();
						break;
					default:
						_handler.requestError();
					}
				}
				else {
					_handler.requestError();
				}
			}
		});
	}

	public final void revokeClientTokens(ClientCredentials credentials, final RevokeHandler requestHandler) {
		// Local data is cleared before the request is sent, so the user token, the encrypted
		// refresh token and the PIN counter are gone even if the revoke call fails.
		clearStoredData();
		clientAccessToken = null;
		String _authHeader = new PayloadBuilder().setHead(credentials.getClientId()).setTail(credentials.getClientSecret()).build();
		tokenApi.requestRevokeClientTokens(_authHeader, new Callback<Response>() {

			@Override
			public void success(Response result, Response response) {
				requestHandler.requestSuccess();
			}

			@Override
			public void failure(RetrofitError arg0) {
				// The local tokens are already cleared, so a failed revoke is still reported as success
				requestHandler.requestSuccess();
			}
		});
	}

	public final void revokeTokens(ClientCredentials credentials, final String tokenTypeHint, final RevokeHandler requestHandler) {
		// The token is captured before the field is rebuilt below, because that rebuild nulls the
		// access token that is sent to the server.
		String token = accessToken != null ? accessToken.getAccessToken() : null;
		// Keeps type and expiry, drops the access and ID tokens, and also drops the refresh token
		// when tokenTypeHint equals a string built by decodeString; accessToken itself must
		// already be non-null.
		accessToken = new TokenResponse(accessToken.getTokenType(), null,
				decodeString(xorKey & 494, encodedBytes[15], encodedBytes[15] | 32).equals(tokenTypeHint) ? null : accessToken.getRefreshToken(), accessToken.getExpiresIn(), null);
		clientAccessToken = null;
		String _authHeader = new PayloadBuilder().setHead(credentials.getClientId()).setTail(credentials.getClientSecret()).build();
		tokenApi.requestRevoke(_authHeader, token, tokenTypeHint, new Callback<Response>() {
			
			@Override
			public void success(Response arg0, Response arg1) {
				requestHandler.requestSuccess();
			}
			
			@Override
			public void failure(RetrofitError arg0) {
				requestHandler.requestError();
			}
		});
	}
	
	/**
	 * Package-private so other classes in this package can wipe local state; if clear throws, the
	 * PIN counter reset is skipped and the exception is only logged.
	 */
	final void clearStoredData() {
		accessToken = null;
		SecureStorage _secureStorage = new SecureStorage(context);
		try {
			_secureStorage.clear();
			resetPinFailures();
		}
		catch (Exception _exception) {
			Log.e(decodeString(93, encodedBytes[18], encodedBytes[18]), _exception.getMessage(), _exception);
		}
	}

	public final void storeTokens(char[] pin, StoreTokensHandler tokenHandler) {
		try {
			SecureStorage _secStorage = new SecureStorage(context);
			// Encrypts the in-memory refresh token under the PIN; if this throws, nothing below
			// runs and the handler gets storageError.
			_secStorage.encrypt(pin, accessToken.getRefreshToken());
			// Once encrypted, the refresh token is removed from memory, so later refreshes need
			// readRefreshToken first.
			accessToken = new TokenResponse(accessToken.getTokenType(), accessToken.getAccessToken(), null,
					accessToken.getExpiresIn(), accessToken.getIdToken());
			// The caller's PIN array is overwritten after use.
			CryptoUtils.wipe(pin);
			// A successful store starts the PIN failure count again at zero.
			resetPinFailures();
			tokenHandler.storageSuccess();
		}
		catch (Exception _exception) {
			Log.e(decodeString(93, encodedBytes[18], encodedBytes[18]), _exception.getMessage(), _exception);
			tokenHandler.storageError();
		}
	}

	public final void readRefreshToken(char[] pin, final RefreshTokenReadHandler readHandler) {
		try {
			SecureStorage _secStorage = new SecureStorage(context);
			// Decryption errors, which may include a wrong PIN, go to readException without
			// touching the failure counter; allowPinAttempt is where attempts are counted.
			readHandler.readSuccess(_secStorage.decrypt(pin));
		}
		catch (Exception _exception) {
			readHandler.readException(_exception);
		}
	}

	private boolean hasStoredData() {
		try {
			SecureStorage _secStorage = new SecureStorage(context);
			return _secStorage.hasKey();
		}
		catch (Exception _exception) {
			Log.e(decodeString(93, encodedBytes[18], encodedBytes[18]), _exception.getMessage(), _exception);
		}
		// Reached only when SecureStorage throws, so a storage error counts as no stored data.
		return false;
	}

	/**
	 * Counts an attempt before it is made: with a maximum of 3 and 2 stored failures it stores 3
	 * and returns true, and the next call sees 3 and returns false until a reset.
	 */
	public final boolean allowPinAttempt() {
		int _pinFailures = pinStore.getInt(decodeString(xorKey - 5, encodedBytes[6], encodedBytes[6] | 32), 0);
		if (_pinFailures >= config.getMaxPinFailures()) {
			return false;
		}
		try {
			pinStore.putInt(decodeString(xorKey - 5, encodedBytes[6], encodedBytes[6] | 32), _pinFailures + 1);
			return true;
		}
		catch (Exception _exception) {
			Log.e(decodeString(93, encodedBytes[18], encodedBytes[18]), _exception.getMessage(), _exception);
		}
		// If the increment cannot be written, the attempt is refused rather than allowed
		// uncounted.
		return false;
	}
	
	private void resetPinFailures() {
		try {
			pinStore.putInt(decodeString(xorKey - 5, encodedBytes[6], encodedBytes[6] | 32), 0);
		}
		catch (Exception _exception) {
			Log.e(decodeString(93, encodedBytes[18], encodedBytes[18]), _exception.getMessage(), _exception);
		}
	}
	
	public final void authorizeClient(final String grantType, final String[] scopes, final MirovelTokenRequestHandler credentialsHandler) {
		// Only when the repository is not yet registered does this wait for a registration
		// callback before fetching. Otherwise it fetches straight away.
		if (!ServiceRegistry.getRepository().isRegistered()) {
			ServiceRegistry.getRepository().addRegistrationListener(new ClientRegistrationHandler() {
				
				@Override
				public void registrationSuccess() {
					fetchClientToken(grantType, scopes, credentialsHandler);
				}
				
				@Override
				public void registrationError() {
					credentialsHandler.requestError();
				}
			});
		}
		else {
			fetchClientToken(grantType, scopes, credentialsHandler);
		}
	}
	
	/**
	 * Credentials come from the registry's repository, not from a parameter, which is why
	 * authorizeClient waits for registration first.
	 */
	private void fetchClientToken(String grantType, String[] scopes, final MirovelTokenRequestHandler credentialsHandler) {
		String _authHeader = new PayloadBuilder().setHead(ServiceRegistry.getRepository().getCredentials().getClientId())
				.setTail(ServiceRegistry.getRepository().getCredentials().getClientSecret()).build();
		// Scopes are sent as one space-separated form field.
		String _scopesParam = ClientConfigFetcher.joinWithSpaces(scopes);
		tokenApi.requestClientToken(_authHeader, grantType, _scopesParam, new Callback<TokenResponse>() {

			@Override
			public void success(TokenResponse clientToken, Response response) {
				// Only the client token is replaced; the user accessToken is left as it is.
				clientAccessToken = clientToken;
				credentialsHandler.requestSuccess();
			}

			@Override
			public void failure(RetrofitError error) {
				processErrorResponse(error);
			}
			
			// Same status and error-code mapping as the other two token requests, but here the
			// handler is used without a cast.
			private void processErrorResponse(RetrofitError error) {
				ErrorResponse _errorResponse;
				MirovelTokenRequestHandler _handler = credentialsHandler;
				if (error != null && error.getResponse() != null) {
					switch (error.getResponse().getStatus()) {
					case 400:
						_errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
						if (_errorResponse != null) {
							if (decodeString(encodedBytes[29], -encodedBytes[17], 26).equals(_errorResponse.getError())) {
								_handler.requestErrorInvalidRequest();
							}
							else if (decodeString(encodedBytes[2], encodedBytes[15], 26).equals(_errorResponse.getError())) {
								int _maxPinAttack = pinStore.getInt(decodeString(xorKey - 5, encodedBytes[6], encodedBytes[6] | 32), 0);
								_handler.requestErrorInvalidGrant(config.getMaxPinFailures() - _maxPinAttack);
							}
							else if (decodeString(63, encodedBytes[117], xorKey & 174).equals(_errorResponse.getError())) {
								_handler.requestErrorUnauthorizedClient();
							}
							else if (decodeString(encodedBytes[102], encodedBytes[15], 26).equals(_errorResponse.getError())) {
								_handler.requestErrorInvalidScope();
							}
							else if (decodeString('*', encodedBytes[5], xorKey & 174).equals(_errorResponse.getError())) {
								_handler.requestErrorInvalidGrantType();
							}
							else {
								_handler.requestError();
							}
						}
						else {
							_handler.requestError();
						}
						break;
					case 401:
						_handler.requestErrorNotAuthenticated();
						break;
					default:
						_handler.requestError();
					}
				}
				else {
					_handler.requestError();
				}
			}
		});
	}

	/**
	 * Retrofit 1 async definitions: each method returns void and delivers its result through the
	 * Callback, which calls success or failure.
	 */
	interface TokenApi {

		@POST("/oauth/token")
		@FormUrlEncoded
		void requestToken(@Header("Authorization") String credentials, @Field("grant_type") String grantType, @Field("code") String code, @Field("redirect_uri") String redirectUri,
				Callback<TokenResponse> callback);
		
		/**
		 * Overload of the code-grant call, sending a refresh_token field instead of code and
		 * redirect_uri.
		 */
		@POST("/oauth/token")
		@FormUrlEncoded
		void requestToken(@Header("Authorization") String credentials, @Field("grant_type") String grantType, @Field("refresh_token") String token, Callback<TokenResponse> callback);
	
		@POST("/oauth/revoke")
		@FormUrlEncoded
		void requestRevoke(@Header("Authorization") String credentials, @Field("token") String token, @Field("token_type_hint") String tokenType, Callback<Response> callback);
		
		/**
		 * This call has no form fields, so the form content type is set by a fixed header.
		 */
		@POST("/oauth/revoke/client")
		@Headers("Content-Type: application/x-www-form-urlencoded; charset=UTF-8")
		void requestRevokeClientTokens(@Header("Authorization") String credentials, Callback<Response> callback);
		
		@POST("/oauth/token")
		@FormUrlEncoded
		void requestClientToken(@Header("Authorization") String credentials, @Field("grant_type") String grantType, @Field("scope") String scope, Callback<TokenResponse> callback);

	}

	// Builds a string of (length + 10) chars, starting at (first + 79) and stepping by the bytes after index + 4
	private static String decodeString(int index, int length, int first) {
		// After this shift and the increment per character, the first step reads bytes[index + 5],
		// and each later step reads the next byte.
		index += 4;
		byte[] bytes = encodedBytes;
		length += 10;
		// For example, first = 20 makes the first character code 99, and the next one is 99 -
		// bytes[index + 5] + 3.
		int current = first + 79;
		int pos = 0;
		byte[] ret = new byte[length];
		while (true) {
			// The cast keeps only the low 8 bits, so a running value outside -128..127 wraps.
			ret[pos++] = (byte) current;
			index++;
			if (pos == length) {
				// The deprecated high-byte constructor with 0 maps each byte to a char from 0 to
				// 255, and intern makes equal results share one instance.
				return new String(ret, 0).intern();
			}
			current = current - bytes[index] + 3;
		}
	}
}
