/*
 * Runs device enrollment as a chain of three asynchronous requests: init with the user's access
 * token and push token, then upload of a freshly generated public key under the identifier that
 * init returned, then acknowledgement of that identifier. Each stage starts the next one from its
 * success callback. Each failure is mapped by its server error code to one method of the handler
 * kept in the enrollmentHandler field. After the last success a flag is set, the heartbeat
 * receiver is enabled and the handler gets enrollmentSuccess.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import android.content.Context;
import android.util.Base64;

import com.mirovel.mobile.sdk.android.library.internal.model.entity.AuthRequestErrorType;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OAuthClientCredentials;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthenticationEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.internal.broadcastreceiver.GCMHeartbeatFixer;
import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class EnrollmentManager {
  /**
   * Byte table read only by decodeString, starting at index 4*seed+4; its last entry also supplies
   * the seed used in enroll.
   */
  static final byte[] ENCODED_DATA = new byte[] {72, 103, -98,
    -19, 3, 22, -26, 24, 10, -16, -2, 26, 9, 3, -5, -2, 15, -7, -1};

  /**
   * Initiating a device enrollment.
   * Important! - Before executing this call, the current user profile has to be authenticated,
   * otherwise the handler receives enrollmentNotAuthenticated.
   *
   * @param gcmToken push token sent with the enrollment request
   */
  public final void enroll(final String gcmToken, final MirovelMobileAuthenticationEnrollmentHandler enrollmentHandler) {
    // Alias that lets the nested anonymous callbacks reach this manager's fields.
    final EnrollmentManager enrollmentManager = this;
    // Callbacks report through this field, not the parameter, so a later enroll call redirects the
    // results of any chain still running to the newer handler.
    this.enrollmentHandler = enrollmentHandler;
    final UserProfile userProfile = userProfileStore.getUserProfile();
    // Both a current profile and an access token belonging to it are required; otherwise the else
    // branch reports enrollmentNotAuthenticated without sending any request.
    if (userProfile != null &&
      userAuthenticationChecker.isAccessTokenFor(userProfile)) {
      OAuthClientCredentials appClient = clientProvider.getCredentials();
      requestExecutor.initEnrollment(appClient, userAuthenticationChecker.getAccessToken(), gcmToken,
        new Callback<EnrollmentResponse>() {
          @Override
          public final void success(final EnrollmentResponse enrollmentResponse, final Response response) {
            // Credentials are read again when the callback runs, so the public-key request uses
            // whatever the provider returns at that moment.
            OAuthClientCredentials appClient = enrollmentManager.clientProvider.getCredentials();
            // The seed is the table's last entry plus one, cast to byte.
            final String decodedString = decodeString((byte) (ENCODED_DATA[18] + 1));
            String clientSecret;
            try {
              // Reflectively calls getEncryptionPassword on platformInfo and turns the returned
              // char array into a String, which becomes the passphrase for key generation.
              clientSecret = new String((char[]) Class.
                forName("com.mirovel.mobile.sdk.android.library.internal.security.storage.sharedpreferences.SharedPreferencesAESCryptoUtility").
                getMethod("getEncryptionPassword").invoke(enrollmentManager.platformInfo));
            } catch (Throwable t) {
              // Reflection wraps what the invoked method throws, so its cause is rethrown
              // unchecked and escapes this success callback.
              throw sneakyThrowCause(t);
            }
            // The second array of the returned pair is the part uploaded as the public key; the
            // whole pair is stored later.
            final ByteArrayPair keyPair = PgpSecretKeyGenerator.ˊ(decodedString, clientSecret.toCharArray());
            // Flags 10 are NO_WRAP (2) plus URL_SAFE (8): no line breaks, and '-' and '_' replace
            // '+' and '/'.
            String keyPairString = Base64.encodeToString(keyPair.getSecond(), 10);
            requestExecutor.sendPublicKey(appClient, enrollmentResponse.getIdentifier(), keyPairString, new Callback<EnrollmentResponse>() {
              @Override
              public final void success(final EnrollmentResponse publicKeyResponse, final Response response) {
                // User storage is updated before acknowledgement. If the acknowledge call fails, it
                // stays updated while the handler gets an error; the flag is set only on success.
                // Stored under the profile captured when enroll was called, even if the current
                // profile changed in the meantime.
                final MobileAuthenticationEnrollment userStorageEntry = enrollmentManager.userStorage.createThirdStorage(userProfile);
                userStorageEntry.setKeyPair(keyPair);
                userStorageEntry.setEnrollmentResponse(publicKeyResponse);

                // The identifier comes from the init response, not from the public-key response.
                final String identifier = enrollmentResponse.getIdentifier();
                Callback<Response> storeIdentityCallback = new Callback<Response>() {
                  @Override
                  public final void success(final Response response, final Response response_2) {
                    // GCMHeartbeatFixer.enable checks a FlagStorage flag and returns early without
                    // it, so the flag is set before the heartbeat is enabled.
                    enrollmentManager.applicationSettings.setFlag();
                    GCMHeartbeatFixer.enable(enrollmentManager.context, new NetworkStateIndicator(enrollmentManager.context));
                    enrollmentManager.enrollmentHandler.enrollmentSuccess();
                  }

                  @Override
                  public final void failure(final RetrofitError retrofitError) {
                    // A null result covers a missing HTTP response, a status above 409, or a body
                    // that could not be converted; each of these gives the generic
                    // enrollmentError.
                    final OauthRequestError errorResponse = getErrorResponse(retrofitError);
                    if (errorResponse == null) {
                      enrollmentManager.enrollmentHandler.enrollmentError();
                      return;
                    }

                    // Known codes map one-to-one to handler methods. A null or unknown code fails
                    // every equals test and ends in enrollmentError.
                    final String errorCode = errorResponse.getError();
                    if (AuthRequestErrorType.ENROLLMENT_NOT_AVAILABLE.getValue()
                      .equals(errorCode)) {
                      enrollmentManager.enrollmentHandler.enrollmentNotAvailable();
                    } else if (AuthRequestErrorType.INVALID_ENROLLMENT_REQUEST.getValue()
                      .equals(errorCode)) {
                      enrollmentManager.enrollmentHandler.enrollmentInvalidRequest();
                    } else if (AuthRequestErrorType.INVALID_CLIENT_CRED.getValue()
                      .equals(errorCode)) {
                      enrollmentManager.enrollmentHandler.enrollmentInvalidClientCredentials();
                    } else if (AuthRequestErrorType.DEVICE_ALREADY_ENROLLED.getValue()
                      .equals(errorCode)) {
                      enrollmentManager.enrollmentHandler.enrollmentDeviceAlreadyEnrolled();
                    } else if (AuthRequestErrorType.USER_ALREADY_ENROLLED.getValue()
                      .equals(errorCode)) {
                      enrollmentManager.enrollmentHandler.enrollmentUserAlreadyEnrolled();
                    } else if (AuthRequestErrorType.INVALID_ACCESS_TOKEN.getValue()
                      .equals(errorCode)) {
                      enrollmentManager.enrollmentHandler.enrollmentNotAuthenticated();
                    } else {
                      enrollmentManager.enrollmentHandler.enrollmentError();
                    }
                  }
                };
                // The acknowledgement uses the init identifier and freshly read credentials.
                enrollmentManager.requestExecutor.acknowledgeEnrollment(enrollmentManager.clientProvider.getCredentials(), identifier, storeIdentityCallback);
              }

              @Override
              public final void failure(final RetrofitError retrofitError) {
                // Public-key failures use the same code-to-handler mapping as the other two
                // stages.
                final OauthRequestError errorResponse = getErrorResponse(retrofitError);
                if (errorResponse == null) {
                  enrollmentManager.enrollmentHandler.enrollmentError();
                  return;
                }

                final String errorCode = errorResponse.getError();
                if (AuthRequestErrorType.ENROLLMENT_NOT_AVAILABLE.getValue()
                  .equals(errorCode)) {
                  enrollmentManager.enrollmentHandler.enrollmentNotAvailable();
                } else if (AuthRequestErrorType.INVALID_ENROLLMENT_REQUEST.getValue()
                  .equals(errorCode)) {
                  enrollmentManager.enrollmentHandler.enrollmentInvalidRequest();
                } else if (AuthRequestErrorType.INVALID_CLIENT_CRED.getValue()
                  .equals(errorCode)) {
                  enrollmentManager.enrollmentHandler.enrollmentInvalidClientCredentials();
                } else if (AuthRequestErrorType.DEVICE_ALREADY_ENROLLED.getValue()
                  .equals(errorCode)) {
                  enrollmentManager.enrollmentHandler.enrollmentDeviceAlreadyEnrolled();
                } else if (AuthRequestErrorType.USER_ALREADY_ENROLLED.getValue()
                  .equals(errorCode)) {
                  enrollmentManager.enrollmentHandler.enrollmentUserAlreadyEnrolled();
                } else if (AuthRequestErrorType.INVALID_ACCESS_TOKEN.getValue()
                  .equals(errorCode)) {
                  enrollmentManager.enrollmentHandler.enrollmentNotAuthenticated();
                } else {
                  enrollmentManager.enrollmentHandler.enrollmentError();
                }
              }
            });
          }

          @Override
          public final void failure(final RetrofitError retrofitError) {
            // Init failures use the same mapping; no key is generated and nothing is stored.
            final OauthRequestError errorResponse = getErrorResponse(retrofitError);
            if (errorResponse == null) {
              enrollmentManager.enrollmentHandler.enrollmentError();
              return;
            }

            final String errorCode = errorResponse.getError();
            if (AuthRequestErrorType.ENROLLMENT_NOT_AVAILABLE.getValue()
              .equals(errorCode)) {
              enrollmentManager.enrollmentHandler.enrollmentNotAvailable();
            } else if (AuthRequestErrorType.INVALID_ENROLLMENT_REQUEST.getValue()
              .equals(errorCode)) {
              enrollmentManager.enrollmentHandler.enrollmentInvalidRequest();
            } else if (AuthRequestErrorType.INVALID_CLIENT_CRED.getValue()
              .equals(errorCode)) {
              enrollmentManager.enrollmentHandler.enrollmentInvalidClientCredentials();
            } else if (AuthRequestErrorType.DEVICE_ALREADY_ENROLLED.getValue()
              .equals(errorCode)) {
              enrollmentManager.enrollmentHandler.enrollmentDeviceAlreadyEnrolled();
            } else if (AuthRequestErrorType.USER_ALREADY_ENROLLED.getValue()
              .equals(errorCode)) {
              enrollmentManager.enrollmentHandler.enrollmentUserAlreadyEnrolled();
            } else if (AuthRequestErrorType.INVALID_ACCESS_TOKEN.getValue()
              .equals(errorCode)) {
              enrollmentManager.enrollmentHandler.enrollmentNotAuthenticated();
            } else {
              enrollmentManager.enrollmentHandler.enrollmentError();
            }
          }
        });
    } else {
      // The caller's handler gets this callback directly, before any request is made.
      enrollmentHandler.enrollmentNotAuthenticated();
    }
  }

  /**
   * Set on each enroll call and read by every callback in the chain.
   */
  MirovelMobileAuthenticationEnrollmentHandler enrollmentHandler;
  private final SecureSession userAuthenticationChecker;
  private final UserProfileStore userProfileStore;
  final CredentialsManager clientProvider;
  final EnrollmentService requestExecutor;
  final Context context;
  final ProfileStorageFactory userStorage;
  /**
   * Target of the reflective getEncryptionPassword call, so it must be an instance of the class
   * named there or invoke throws.
   */
  final Object platformInfo;
  final FlagStorage applicationSettings;

  @Inject
  public EnrollmentManager(final Context context, final SecureSession userAuthenticationChecker,
                           final UserProfileStore userProfileStore, final CredentialsManager clientProvider,
                           final EnrollmentService requestExecutor, final Object platformInfo,
                           final ProfileStorageFactory userStorage, final FlagStorage applicationSettings) {
    // Keeps the application context, which outlives any Activity passed in.
    this.context = context.getApplicationContext();
    this.userAuthenticationChecker = userAuthenticationChecker;
    this.clientProvider = clientProvider;
    this.requestExecutor = requestExecutor;
    this.userStorage = userStorage;
    this.platformInfo = platformInfo;
    this.userProfileStore = userProfileStore;
    this.applicationSettings = applicationSettings;
  }

  /**
   * Converts an error body into OauthRequestError only for statuses up to 409. For example, a 400
   * or a 409 is parsed, while a 500 or a network failure with no response returns null, as does a
   * body whose conversion throws.
   */
  static OauthRequestError getErrorResponse(final RetrofitError retrofitError) {
    final Response response = retrofitError.getResponse();
    if (response == null || response.getStatus() > 409) {
      return null;
    }

    try {
      return (OauthRequestError) retrofitError.getBodyAs(OauthRequestError.class);
    } catch (RuntimeException e) {
      return null;
    }
  }

  // Rebuilds an obfuscated string from ENCODED_DATA
  private static String decodeString(final byte seed) {
    // With seed s the result has 2s+16 bytes: the first byte is 2s+82, and each following byte is
    // the previous one minus the table entry at the next index (from 4s+4 on) plus 4.
    int b = 2 * seed + 82;
    final byte[] data = new byte[2 * seed + 16];
    int index = 4 * seed + 4;
    int a = 0;

    while (true) {
      data[a] = (byte) b;
      if (a == data.length - 1) {
        // The String(byte[], int) constructor uses the high byte 0, so each byte becomes the char
        // with the same low 8 bits; intern returns the canonical instance.
        return new String(data, 0).intern();
      }
      a++;
      b = b - ENCODED_DATA[index++] + 4;
    }
  }

  /**
   * The cast to the erased type parameter is unchecked, so any Throwable, checked ones included,
   * is thrown without being declared.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }

  private static RuntimeException sneakyThrowCause(Throwable t) {
    // Throws the cause of the reflection wrapper, not the wrapper itself.
    throw sneakyThrow(t.getCause());
  }
}
