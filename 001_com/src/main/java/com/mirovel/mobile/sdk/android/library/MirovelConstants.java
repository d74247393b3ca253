/*
 * Collects the shared string and integer constants of the SDK: keystore type and encoding names,
 * OAuth parameter names, grant types and error codes, push message keys, SharedPreferences keys,
 * HTTP header names and payload encryption paths. Fields of an interface are implicitly public,
 * static and final, so every value here is a fixed constant readable by name from any class.
 */
package com.mirovel.mobile.sdk.android.library;

/**
 * Because the members live in an interface, a class that implements it can use the names without
 * the MirovelConstants prefix.
 */
public interface MirovelConstants {

    /**
     * Keystore type and default encoding
     */
    String BOUNCY_CASTLE_KEYSTORE = "BKS";
    /**
     * "UTF-8" is a charset name that every Java platform must support, so String and Charset
     * lookups with it do not fail on an unknown encoding.
     */
    String DEFAULT_ENCODING = "UTF-8";

    /**
     * Platform from where the flow was invoked, android
     */
    String PLATFORM = "ANDROID";

    /**
     * Success handling
     */
    String URI_SUCCESS = "loginsuccess";

    /**
     * Grant types
     */
    String GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code";
    String GRANT_TYPE_ACCESS_TOKEN = "access_token";
    /**
     * authorization_code, client_credentials and refresh_token are the standard OAuth 2.0
     * grant_type values.
     */
    String GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";
    String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";

    /**
     * OAuth transmission values
     */
    String PARAM_RESPONSE_TYPE = "response_type";
    String PARAM_CLIENT_ID = "client_id";
    String PARAM_REDIRECT_URI = "redirect_uri";
    String PARAM_SCOPE = "scope";
    String PARAM_STATE = "state";
    String PARAM_CODE = "code";
    String PARAM_ERROR = "error";
    String PARAM_GRANT_TYPE = "grant_type";
    String PARAM_TOKEN = "token";
    /**
     * token and token_type_hint are the parameters of an OAuth 2.0 token revocation request.
     */
    String PARAM_TOKEN_TYPE_HINT = "token_type_hint";
    String PARAM_REFRESH_TOKEN = "refresh_token";

    /**
     * X509 standard keystore representation definition
     */
    String X509_CERTIFICATE = "X509";

    //Error codes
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
     * Unlike the other codes, this one is a numeric string, so it must be matched with equals and
     * not parsed as an int.
     */
    String ERROR_CODE_PAYLOAD_ENCRYPTION_REQUIRED = "6000";

    /**
     * Lengths constants
     */
    int STATE_PARAM_LENGTH = 24;
    int PIN_DEFAULT_LENGTH = 5;

    /**
     * GCM Push message fields
     */
    String AUTHENTICATION_MSG_CONTENT = "data";
    String PUSH_MSG_CONTENT = "content";
    String PUSH_MSG_TRANSACTION_ID = "og_transaction_id";
    String PUSH_MSG_MESSAGE = "og_message";

    /**
     * The secured keys name the same fields without the og_ prefix, so a reader has to pick the
     * key set that matches the kind of message.
     */
    String SECURED_PUSH_MSG_TRANSACTION_ID = "transaction_id";
    String SECURED_PUSH_MSG_MESSAGE = "message";
    String SECURED_PUSH_MSG_TYPE = "type";
    String SECURED_PUSH_MSG_TOKEN = "token";

    /**
     * SharedPreference storage
     */
    String SHARED_PREFERENCES_CLIENT_CREDENTIALS = "mirovelClientCredentials";
    String SHARED_PREFERENCES_CLIENT_CREDENTIALS_CLIENT_ID = "mirovelClientCredentialsClientId";
    String SHARED_PREFERENCES_CLIENT_CREDENTIALS_CLIENT_SECRET = "mirovelClientCredentialsClientSecret";
    String SHARED_PREFERENCES_CLIENT_CREDENTIALS_CLIENT_SECRET_ENCRYPTED = "mirovelClientCredentialsClientSecretEncrypted";
    String SHARED_PREFERENCES_PGP_KEYS = "mirovelPGPKeys";
    String SHARED_PREFERENCES_PIN_ATTEMPTS = "mirovelPinAttempts";
    String SHARED_PREFERENCES_SECRET_STORE = "mirovelSecretStore";
    String SHARED_PREFERENCES_OPENID_CONNECT_METADATA = "mirovelOpenIdConnectMetadata";
    String SHARED_PREFERENCES_OPENID_CONNECT_ID_TOKEN = "mirovelOpenIdConnectIdToken";
    String SHARED_PREFERENCES_PAYLOAD_ENCRYPTION = "mirovelPayloadEncryption";
    String SHARED_PREFERENCES_PAYLOAD_ENCRYPTION_ENABLED = "mirovelPayloadEncryptionEnabled";
    String SHARED_PREFERENCES_GCM_ENROLLMENT = "mirovelGCMEnrollment";

    /**
     * openid is the OpenID Connect scope that asks the server for an ID token.
     */
    String ID_TOKEN_SCOPE = "openid";

    /**
     * HTTP headers
     */
    String HEADER_AUTHORIZATION = "Authorization";
    String HEADER_USER_AGENT = "User-Agent";
    String HEADER_APP_PLATFORM = "X-Mirovel-App-Platform";
    String HEADER_APP_IDENTIFIER = "X-Mirovel-App-Identifier";
    String HEADER_APP_VERSION = "X-Mirovel-App-Version";
    String HEADER_APP_TIME = "X-Mirovel-App-Time";
    String HEADER_APP_TRANSACTION = "X-Mirovel-App-Transaction";
    String HEADER_OS_VERSION = "X-Mirovel-Os-Version";
    String HEADER_SESSION_ID = "X-Mirovel-Session-Id";
    String HEADER_INITIAL_VECTOR = "X-Mirovel-Iv";
    String HEADER_CONTENT_TYPE = "Content-Type";

    /**
     * Payload Encryption
     */
    String HANDSHAKE_INIT_URL = "/secp/v1/handshake/init";
    String HANDSHAKE_FINISH_URL = "/secp/v1/handshake/finish";
    String PAYLOAD_ENCRYPTION_MESSAGE_EXCHANGE_URI = "/secp/v1/message-exchange";
    String CONTENT_TYPE_APPLICATION_ENCRYPTED = "application/encrypted";
}
