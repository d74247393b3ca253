/*
 * Holds fixed string and int values for the SDK: platform and keystore type names, OAuth-style
 * request parameter names, grant_type values, error strings, push message field and type names,
 * shared-preference names, HTTP header names and endpoint paths. Fields declared in an interface
 * are implicitly public static final, and since all of them are compile-time constants their
 * values are inlined into every class that reads them, so changing one takes effect only after
 * those classes are recompiled.
 */
package com.mirovel.mobile.sdk.android.library.internal;

public interface MirovelConstants {

	String PLATFORM = "ANDROID";
	/**
	 * BKS is the Bouncy Castle keystore type string accepted by KeyStore.getInstance on Android.
	 */
	String BOUNCY_CASTLE_KEYSTORE = "BKS";
	String URI_SUCCESS = "loginsuccess";
	/**
	 * Written as X509 without a hyphen; it must match exactly the type name passed to the
	 * certificate API that receives it.
	 */
	String X509_CERTIFICATE = "X509";

	/**
	 * A charset name in the form accepted by String.getBytes(String) and URLEncoder.encode.
	 */
	String DEFAULT_ENCODING = "UTF-8";

	//protocol specific parameters
	String PARAM_RESPONSE_TYPE = "response_type";
	/**
	 * These are the standard OAuth 2.0 parameter names, so their spelling must not change or an
	 * OAuth server would not recognise them.
	 */
	String PARAM_CLIENT_ID = "client_id";
	String PARAM_REDIRECT_URI = "redirect_uri";
	String PARAM_SCOPE = "scope";
	String PARAM_STATE = "state";
	String PARAM_CODE = "code";
	String PARAM_ERROR = "error";
	String PARAM_GRANT_TYPE = "grant_type";
	String PARAM_TOKEN = "token";
	String PARAM_TOKEN_TYPE_HINT = "token_type_hint";
	/**
	 * Same text as GRANT_TYPE_REFRESH_TOKEN; one names the request parameter, the other is a
	 * grant_type value.
	 */
	String PARAM_REFRESH_TOKEN = "refresh_token";

	// possible grant_types
	String GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code";
	String GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";
	String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";
	String GRANT_TYPE_ACCESS_TOKEN = "access_token";
	/**
	 * Unlike the other grant types this is an absolute URN, the form OAuth 2.0 uses for extension
	 * grant types.
	 */
	String GRANT_TYPE_FINGERPRINT_REFRESH_TOKEN = "urn:mirovel.com:oauth2:grant_type:fingerprint";

	// protocol specific errors
	String ERROR_INVALID_REQUEST = "invalid_request";
	String ERROR_INVALID_APPLICATION = "invalid_app_platform_or_version";
	String ERROR_INVALID_RESPONSE = "invalid_response";
	String ERROR_INVALID_CLIENT = "invalid_client";
	String ERROR_INVALID_GRANT = "invalid_grant";
	String ERROR_UNAUTHORIZED_CLIENT = "unauthorized_client";
	String ERROR_UNSUPPORTED_GRANT_TYPE = "unsupported_grant_type";
	String ERROR_UNSUPPORTED_OS = "unsupported_os_version";
	String ERROR_INVALID_SCOPE = "invalid_scope";
	/**
	 * Unlike the other error entries this is numeric text, kept as a String rather than an int.
	 */
	String ERROR_CODE_PAYLOAD_ENCRYPTION_REQUIRED = "6000";

	int STATE_PARAM_LENGTH = 24;

	int PIN_DEFAULT_LENGTH = 5;

	String AUTHENTICATION_MSG_CONTENT = "data";

	// OG fields
	String PUSH_MSG_CONTENT = "content";
	/**
	 * The og_ prefix separates these field names from the unprefixed secured field names below.
	 */
	String PUSH_MSG_TRANSACTION_ID = "og_transaction_id";
	String PUSH_MSG_MESSAGE = "og_message";
	// secured fields
	String SECURED_PUSH_MSG_TRANSACTION_ID = "transaction_id";
	String SECURED_PUSH_MSG_MESSAGE = "message";
	String SECURED_PUSH_MSG_TYPE = "type";
	/**
	 * Same text as PARAM_TOKEN, so the two cannot be told apart by value.
	 */
	String SECURED_PUSH_MSG_TOKEN = "token";
	// secured types
	String SECURED_PUSH_MSG_TYPE_PUSH = "PUSH";
	String SECURED_PUSH_MSG_TYPE_PUSH_WITH_PIN = "PUSH_WITH_PIN";
	String SECURED_PUSH_MSG_TYPE_PUSH_WITH_FINGERPRINT = "PUSH_WITH_FINGERPRINT";

	// shared preferences
	String SHARED_PREFERENCES_CLIENT_CREDENTIALS = "mirovelClientCredentials";
	String SHARED_PREFERENCES_CLIENT_CREDENTIALS_CLIENT_ID = "mirovelClientCredentialsClientId";
	String SHARED_PREFERENCES_CLIENT_CREDENTIALS_CLIENT_SECRET = "mirovelClientCredentialsClientSecret";
	String SHARED_PREFERENCES_CLIENT_CREDENTIALS_CLIENT_SECRET_ENCRYPTED = "mirovelClientCredentialsClientSecretEncrypted";

	String SHARED_PREFERENCES_PGP_KEYS = "mirovelPGPKeys";

	String SHARED_PREFERENCES_PIN_ATTEMPTS = "mirovelPinAttempts";
	String SHARED_PREFERENCES_PUSH_WITH_PIN_ATTEMPTS = "mirovelPushWithPinAttempts";

	String SHARED_PREFERENCES_FINGERPRINT_ATTEMPTS = "mirovelFingerprintAttempts";
	String SHARED_PREFERENCES_PUSH_WITH_FINGERPRINT_ATTEMPTS = "mirovelPushWithFingerprintAttempts";

	String SHARED_PREFERENCES_SECRET_STORE = "mirovelSecretStore";
	String SHARED_PREFERENCES_OPENID_CONNECT_METADATA = "mirovelOpenIdConnectMetadata";
	String SHARED_PREFERENCES_OPENID_CONNECT_ID_TOKEN = "mirovelOpenIdConnectIdToken";
	String SHARED_PREFERENCES_PAYLOAD_ENCRYPTION = "mirovelPayloadEncryption";
	String SHARED_PREFERENCES_PAYLOAD_ENCRYPTION_ENABLED = "mirovelPayloadEncryptionEnabled";

	String SHARED_PREFERENCES_GCM_ENROLLMENT = "mirovelGCMEnrollment";

	String ID_TOKEN_SCOPE = "openid";

	// HTTP request headers
	String HEADER_AUTHORIZATION = "Authorization";
	String HEADER_USER_AGENT = "User-Agent";

	/**
	 * HTTP header names are case-insensitive, so these match a server's headers regardless of the
	 * capitals used here.
	 */
	String HEADER_APP_PLATFORM = "X-Mirovel-App-Platform";
	String HEADER_APP_IDENTIFIER = "X-Mirovel-App-Identifier";
	String HEADER_APP_VERSION = "X-Mirovel-App-Version";
	String HEADER_APP_TIME = "X-Mirovel-App-Time";
	String HEADER_APP_TRANSACTION = "X-Mirovel-App-Transaction";
	String HEADER_OS_VERSION = "X-Mirovel-Os-Version";

	String HEADER_SESSION_ID = "X-Mirovel-Session-Id";
	String HEADER_INITIAL_VECTOR = "X-Mirovel-Iv";
	String HEADER_CONTENT_TYPE = "Content-Type";

	// related endpoints
	String HANDSHAKE_INIT_URL = "/secp/v1/handshake/init";
	String HANDSHAKE_FINISH_URL = "/secp/v1/handshake/finish";
	String PAYLOAD_ENCRYPTION_MESSAGE_EXCHANGE_URI = "/secp/v1/message-exchange";

	// request content type indicating encrypted content
	String CONTENT_TYPE_APPLICATION_ENCRYPTED = "application/encrypted";

	/**
	 * Spelled finger_print with an underscore, unlike FINGERPRINT in the push types and
	 * fingerprint in the grant URN, so any comparison must use this exact string.
	 */
	String TOKEN_TYPE_FINGERPRINT = "finger_print";
}
