/*
 * Constants shared across the SDK: the keystore type, the encoding, OAuth 2.0 grant types, request
 * and response parameter names, standard OAuth error codes, push payload keys, and
 * SharedPreferences file and key names. Fields declared in an interface are implicitly public
 * static final, so any class can refer to them as MirovelConstants.NAME or by implementing the
 * interface.
 */
package com.mirovel.mobile.sdk.android.library;

public interface MirovelConstants {

  /**
   * Keystore type string to pass when a KeyStore instance is requested.
   */
  String BOUNCY_CASTLE_KEYSTORE = "BKS"; // BouncyCastle
  String DEFAULT_ENCODING = "UTF-8";
  String URI_SUCCESS = "loginsuccess";
  /**
   * Holds the same string as PARAM_REFRESH_TOKEN, so a comparison against either constant matches
   * the same input.
   */
  String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";
  String GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code";
  String GRANT_TYPE_ACCESS_TOKEN = "access_token";
  String GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";
  String PLATFORM = "ANDROID";
  String X509_CERTIFICATE = "X509";
  String HEADER_AUTHORIZATION = "Authorization";

  /**
   * Query parameter names for an authorization request.
   */
  String PARAM_RESPONSE_TYPE = "response_type";
  String PARAM_CLIENT_ID = "client_id";
  String PARAM_REDIRECT_URI = "redirect_uri";
  String PARAM_SCOPE = "scope";
  String PARAM_STATE = "state";

  /**
   * Parameter names read back from the authorization response: either a code or an error.
   */
  String PARAM_CODE = "code";
  String PARAM_ERROR = "error";

  /**
   * Form parameter names for token and token-revocation requests.
   */
  String PARAM_GRANT_TYPE = "grant_type";
  String PARAM_TOKEN = "token";
  String PARAM_TOKEN_TYPE_HINT = "token_type_hint";
  String PARAM_REFRESH_TOKEN = "refresh_token";

  int STATE_PARAM_LENGTH = 32;
  /**
   * MirovelPinDialogValidator rejects any PIN shorter than this. It also skips the similar-digit
   * check when the policy's maximum is not below this value.
   */
  int PIN_DEFAULT_LENGTH = 5;

  /**
   * Standard OAuth 2.0 error codes that a token endpoint can return.
   */
  String ERROR_INVALID_REQUEST = "invalid_request";
  String ERROR_INVALID_CLIENT = "invalid_client";
  String ERROR_INVALID_GRANT = "invalid_grant";
  String ERROR_UNAUTHORIZED_CLIENT = "unauthorized_client";
  String ERROR_UNSUPPORTED_GRANT_TYPE = "unsupported_grant_type";
  String ERROR_INVALID_SCOPE = "invalid_scope";

  String AUTHENTICATION_MSG_CONTENT = "data";

  // Push messaging
  String PUSH_MSG_CONTENT = "content";
  String PUSH_MSG_TRANSACTION_ID = "og_transaction_id";
  String PUSH_MSG_MESSAGE = "og_message";

  // Secured Push messaging
  String SECURED_PUSH_MSG_TRANSACTION_ID = "transaction_id";
  String SECURED_PUSH_MSG_MESSAGE = "message";
  String SECURED_PUSH_MSG_TYPE = "type";
  String SECURED_PUSH_MSG_TOKEN = "token";

  // Shared preferences names
  String SHARED_PREFERENCES_CLIENT_CREDENTIALS = "mirovelClientCredentials";
  String SHARED_PREFERENCES_CLIENT_CREDENTIALS_CLIENT_ID = "mirovelClientCredentialsClientId";
  String SHARED_PREFERENCES_CLIENT_CREDENTIALS_CLIENT_SECRET = "mirovelClientCredentialsClientSecret";

  String SHARED_PREFERENCES_PGP_KEYS = "mirovelPGPKeys";
  String SHARED_PREFERENCES_PIN_ATTEMPTS = "mirovelPinAttempts";
  String SHARED_PREFERENCES_SECRET_STORE = "mirovelSecretStore";
  String SHARED_PREFERENCES_DEVICE_PROPERTIES = "mirovelDeviceProperties";
  String SHARED_PREFERENCES_DEVICE_ID = "mirovelDeviceId";

  // OpenID Connect
  String SHARED_PREFERENCES_OPENID_CONNECT_METADATA = "mirovelOpenIdConnectMetadata";
  String SHARED_PREFERENCES_OPENID_CONNECT_ID_TOKEN = "mirovelOpenIdConnectIdToken";
  /**
   * Scope value that asks the server for an OpenID Connect ID token.
   */
  String ID_TOKEN_SCOPE = "openid";
}
