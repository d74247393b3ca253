/*
 * Holds the SDK's shared constants as interface fields, so each one is implicitly public, static
 * and final. They cover keystore and certificate type names, OAuth request parameter names, grant
 * types and error codes, PIN dialog texts and default lengths, push message keys and shared
 * preference names.
 */
package com.mirovel.mobile.sdk.android.library;

/**
 * Every field here is a compile-time constant, so Java copies its value into each class that uses
 * it; after a value changes, those classes must be recompiled to see it.
 */
public interface MirovelConstants {

  String BOUNCY_CASTLE_KEYSTORE = "BKS";
  String X509_CERTIFICATE = "X509";
  String DEFAULT_ENCODING = "UTF-8";
  String PLATFORM = "ANDROID";
  String URI_SUCCESS = "loginsuccess";
  String GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code";
  /**
   * This holds the same string as PARAM_REFRESH_TOKEN, but this one is a grant_type value while
   * that one names a request parameter.
   */
  String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";
  String GRANT_TYPE_ACCESS_TOKEN = "access_token";
  String GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";
  String HEADER_AUTHORIZATION = "Authorization";
  String PARAM_RESPONSE_TYPE = "response_type";
  String PARAM_CLIENT_ID = "client_id";
  String PARAM_REDIRECT_URI = "redirect_uri";
  String PARAM_SCOPE = "scope";
  String PARAM_STATE = "state";
  String PARAM_CODE = "code";
  String PARAM_ERROR = "error";
  String PARAM_GRANT_TYPE = "grant_type";
  String PARAM_TOKEN = "token";
  String PARAM_TOKEN_TYPE_HINT = "token_type_hint";
  String PARAM_REFRESH_TOKEN = "refresh_token";

  /**
   * These values match the standard OAuth 2.0 error codes.
   */
  String ERROR_INVALID_REQUEST = "invalid_request";
  String ERROR_INVALID_CLIENT = "invalid_client";
  String ERROR_INVALID_GRANT = "invalid_grant";
  String ERROR_UNAUTHORIZED_CLIENT = "unauthorized_client";
  String ERROR_UNSUPPORTED_GRANT_TYPE = "unsupported_grant_type";
  String ERROR_INVALID_SCOPE = "invalid_scope";

  String PIN_DIALOG_CHOOSE_PIN = "Choose pin";
  String PIN_DIALOG_VERIFY_PIN = "Verify pin";
  String PIN_DIALOG_ENTER_PIN = "Enter pin";
  String PIN_DIALOG_ENTER_CURRENT_PIN = "Enter current pin";
  String PIN_DIALOG_BLACKLISTED = "Pin is blacklisted";
  String PIN_DIALOG_SEQUENCE = "Pin should not be a sequence";
  String PIN_DIALOG_TOO_SHORT = "Pin was too short, please try again";
  String PIN_DIALOG_PINS_NOT_EQUAL = "Pin was not the same, please try again";
  String PIN_DIALOG_SIMILAR = "Too many similar digits";
  int STATE_PARAM_LENGTH = 32;
  int PIN_DEFAULT_LENGTH = 5;

  String AUTHENTICATION_MSG_CONTENT = "data";
  String PUSH_MSG_CONTENT = "content";
  /**
   * Plain push keys carry an "og_" prefix, while the secured push keys below do not.
   */
  String PUSH_MSG_TRANSACTION_ID = "og_transaction_id";
  String PUSH_MSG_MESSAGE = "og_message";
  String SECURED_PUSH_MSG_TRANSACTION_ID = "transaction_id";
  String SECURED_PUSH_MSG_MESSAGE = "message";
  String SECURED_PUSH_MSG_TYPE = "type";
  String SECURED_PUSH_MSG_TOKEN = "token";

  /**
   * If these serve as SharedPreferences names, changing one leaves data saved under the old name
   * unread.
   */
  String SHARED_PREFERENCES_CLIENT_CREDENTIALS = "mirovelClientCredentials";
  String SHARED_PREFERENCES_CLIENT_CREDENTIALS_CLIENT_ID = "mirovelClientCredentialsClientId";
  String SHARED_PREFERENCES_CLIENT_CREDENTIALS_CLIENT_SECRET = "mirovelClientCredentialsClientSecret";
  String SHARED_PREFERENCES_PGP_KEYS = "mirovelPGPKeys";
  String SHARED_PREFERENCES_PIN_ATTEMPTS = "mirovelPinAttempts";
  String SHARED_PREFERENCES_SECRET_STORE = "mirovelSecretStore";
  String SHARED_PREFERENCES_DEVICE_PROPERTIES = "mirovelDeviceProperties";
  String SHARED_PREFERENCES_DEVICE_ID = "mirovelDeviceId";
  String SHARED_PREFERENCES_OPENID_CONNECT_METADATA = "mirovelOpenIdConnectMetadata";
  String SHARED_PREFERENCES_OPENID_CONNECT_ID_TOKEN = "mirovelOpenIdConnectIdToken";

  /**
   * OpenID Connect requires the "openid" scope for an ID token to be issued.
   */
  String ID_TOKEN_SCOPE = "openid";

}
