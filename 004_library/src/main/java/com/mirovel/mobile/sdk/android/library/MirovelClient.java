package com.mirovel.mobile.sdk.android.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.mirovel.mobile.sdk.android.library.exception.MirovelClientNotValidatedException;
import com.mirovel.mobile.sdk.android.library.exception.MirovelConfigNotFoundException;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthenticationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthenticatorFallbackHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelChangePinHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelClientAuthenticationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelDeregisterUserProfileHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelDisconnectHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelFingerprintEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelLogoutHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthenticationEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelURLHandler;
import com.mirovel.mobile.sdk.android.library.internal.ClientInstanceHolder;
import com.mirovel.mobile.sdk.android.library.internal.ClientConfigContext;
import com.mirovel.mobile.sdk.android.library.internal.DialogRegistry;
import com.mirovel.mobile.sdk.android.library.internal.MirovelClientComponentImpl;
import com.mirovel.mobile.sdk.android.library.internal.MirovelClientFacade;
import javax.inject.Inject;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.sharedpreferences.EncryptedSharedPreferencesProvider;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.sharedpreferences.SharedPreferencesAESCryptoUtility;
import com.mirovel.mobile.sdk.android.library.internal.StartupCounter;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.entity.OpenIdUser;
import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogSelector;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithFingerprint;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPin;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCurrentPinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelFingerprintDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelPinValidationDialog;

import java.util.Set;

import retrofit.client.OkClient;

/**
 * Static facade over the SDK. Each instance method hands off to the injected `component`, except
 * the dialog setters and isPushNotificationEnabled, which call static members of MirovelClientFacade.
 */
public class MirovelClient {

  /**
   * Replaced on every successful setupInstance call. Earlier instances keep working but do not
   * share state with the new one.
   */
  private static MirovelClient instance;

  /**
   * Null until the injection at the end of the constructor's graph build assigns it. Every getter
   * and flow method below dereferences it.
   */
  @Inject
  MirovelClientFacade component;

  /**
   * Loads the configuration reflectively and wraps any lookup or instantiation failure in
   * MirovelConfigNotFoundException.
   */
  public static MirovelClient setupInstance(Context context) {
    // Assigned only after the constructor returns. If the constructor throws, the previous
    // instance, possibly null, stays in place.
    instance = new MirovelClient(context, loadConfigModel(context));
    return instance;
  }

  public static MirovelClient setupInstance(Context context, MirovelClientConfigModel configModel) {
    instance = new MirovelClient(context, configModel);
    return instance;
  }

  /**
   * @return previously created instance of MirovelClient. If none, null is returned. setupInstance(Context) must be called first.
   */
  public static MirovelClient getInstance() {
    // Null until setupInstance has completed at least once.
    return instance;
  }

  /**
   * The config class name is the application package name plus a fixed suffix. The class needs an
   * accessible no-argument constructor, otherwise InstantiationException or IllegalAccessException
   * is raised. A class that is not a MirovelClientConfigModel fails the cast with
   * ClassCastException, which is not caught here.
   */
  private static MirovelClientConfigModel loadConfigModel(Context context) {
    try {
      return (MirovelClientConfigModel) Class.forName(context.getPackageName().concat(decodeString((short) 0x21, (short) 0xba, ENCODED_STRINGS[12])).concat(decodeString(ENCODED_STRINGS[12], ENCODED_STRINGS[10], (byte) (ENCODED_STRINGS[151] - 1)))).newInstance();
    } catch (ClassNotFoundException e) {
      throw new MirovelConfigNotFoundException(decodeString(ENCODED_STRINGS[12], (short) ENCODED_STRINGS[12], ENCODED_STRINGS[10]), e);
    } catch (InstantiationException e) {
      throw new MirovelConfigNotFoundException(decodeString(ENCODED_STRINGS[12], (short) (ENCODED_STRINGS[12] | 0x36), ENCODED_STRINGS[81]), e);
    } catch (IllegalAccessException e) {
      throw new MirovelConfigNotFoundException(decodeString(ENCODED_STRINGS[12], (short) (ENCODED_STRINGS[12] | 0x36), ENCODED_STRINGS[81]), e);
    }
  }

  /**
   * Constructor of MirovelClient. It won't hurt if MirovelClient.setupInstance will be called second or more time,
   * but in such case consequent instances will not have contact with original one.
   *
   * @param context
   *        Android context.
   * @param configModel
   *        model which keeps all static values required to configure MirovelClient.
   * @throws SecurityException
   *         when the security check fails; an alert dialog is shown before it is thrown
   */
  private MirovelClient(Context context, MirovelClientConfigModel configModel) throws SecurityException {
    // Everything inside is rethrown unchanged by rethrow, so checked exceptions leave the
    // constructor without being declared or wrapped.
    try {
      final Object internalModule;
      try {
        internalModule = Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.storage.sharedpreferences.SharedPreferencesAESCryptoUtility").getDeclaredConstructor(MirovelClientConfigModel.class, Context.class).newInstance(configModel, context);
      } catch (Throwable e) {
        // Reflective calls wrap the real failure in InvocationTargetException. Throwing the cause
        // lets the original exception reach the caller.
        throw e.getCause();
      }
      // Takes the module built just above. This must happen before the component graph is built at
      // line 114.
      EncryptedSharedPreferencesProvider.init((SharedPreferencesAESCryptoUtility) internalModule);
      try {
        Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.SecurityControls").getMethod("setInstance", Context.class).invoke(null, context);
      } catch (Throwable e) {
        throw e.getCause();
      }
      DialogRegistry.init();
      ClientInstanceHolder.initialize();
      // Builds the component graph from this context and config and injects `component` into this
      // instance. Any instance method used before this point would see a null component.
      MirovelClientComponentImpl.ˊ().contextModule$1492ad09(new ClientConfigContext(context, configModel)).build().ˊ(this);
      final StartupCounter instance = new StartupCounter(context);
      // ˊ() runs only while ˋ() reports less than 3. At 3 or more it is skipped.
      if (3 > instance.ˋ()) {
        instance.ˊ();
      }
      // The inner catch unwraps the reflective wrapper. The outer catch reacts only to
      // SecurityException; any other throwable goes on to line 139 unchanged.
      try {
        try {
          Class.forName("unnamed.PrngHardening").getMethod("installSecureRandomFix").invoke(null);
        } catch (Throwable e) {
          throw e.getCause();
        }
      } catch (SecurityException e) {
        // The alert is built on the context given to the constructor and is shown before the
        // exception is thrown. Its single button only dismisses it.
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(decodeString(ENCODED_STRINGS[18], (short) (ENCODED_STRINGS[18] | 0xb0), ENCODED_STRINGS[5]));
        alertDialogBuilder.setMessage(decodeString(ENCODED_STRINGS[137], (short) (ENCODED_STRINGS[137] | 0x70), (short) 34));
        alertDialogBuilder.setPositiveButton(decodeString(ENCODED_STRINGS[12], (short) (ENCODED_STRINGS[12] | 0xb9), ENCODED_STRINGS[15]), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            dialog.dismiss();
          }
        });
        alertDialogBuilder.show();
        // The original SecurityException is kept as the cause. The instance is never published,
        // because setupInstance's assignment does not run.
        throw new SecurityException(decodeString(ENCODED_STRINGS[40], (short) 158, (short) 27), e);
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * Sets the dialog that will be used to deliver user pin when creating the new pin
   *
   * @param createPinDialog
   *        Custom implementation of dialog that will parse the input and return entered pin to SDK
   */
  public void setCreatePinDialog(MirovelCreatePinDialog createPinDialog) {
    // This is a static call on MirovelClientFacade, not on this instance's component, so it works without
    // `component` being set.
    MirovelClientFacade.ˊ(createPinDialog);
  }

  /**
   * Sets the dialog that will be used to deliver current user pin
   *
   * @param currentPinDialog
   *        Custom implementation of dialog that will parse the input and return entered pin to SDK
   */
  public void setCurrentPinDialog(MirovelCurrentPinDialog currentPinDialog) {
    MirovelClientFacade.ˊ(currentPinDialog);
  }

  /**
   * Sets the dialog that is used to authenticate via fingerprint
   *
   * @param fingerprintDialog
   *        Custom implementation of the fingerprint dialog
   */
  public MirovelAuthenticatorFallbackHandler setFingerprintDialog(MirovelFingerprintDialog fingerprintDialog) {
    // Returns the fallback handler that the component produces for this dialog.
    return component.ˊ(fingerprintDialog);
  }

  /**
   * Sets the dialog that will be asked for confirmation with Fingerprint or pin
   *
   * @param confirmationDialogSelector
   *        selects between {@link com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithFingerprint} and
   *        {@link com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPin}
   */
  public void setConfirmationDialogSelector(ConfirmationDialogSelector confirmationDialogSelector) {
    MirovelClientFacade.ˊ(confirmationDialogSelector);
  }

  /**
   * Sets the dialog that will be asked for confirmation with Pin
   *
   * @param confirmationWithPin
   *        {@link ConfirmationWithPin} dialog
   */
  public void setConfirmationWithPinDialog(ConfirmationWithPin confirmationWithPin) {
    MirovelClientFacade.ˊ(confirmationWithPin);
  }

  /**
   * Sets the dialog that will be used for confirmation with Fingerprint
   *
   * @param confirmationWithFingerprint
   *        {@link ConfirmationWithFingerprint} dialog
   */
  public void setConfirmationWithFingerprintDialog(ConfirmationWithFingerprint confirmationWithFingerprint) {
    MirovelClientFacade.ˊ(confirmationWithFingerprint);
  }

  /**
   * Sets the handler that will be used to handle URLs
   *
   * @param handler
   *        {@link MirovelURLHandler} should be implemented by user
   */
  public void setMirovelURLHandler(MirovelURLHandler handler) {
    // Unlike the dialog setters, this goes through the injected component.
    component.ˊ(handler);
  }

  public MirovelClientConfigModel getConfigModel() {
    return component.ˊ();
  }

  /**
   * @return android context
   */
  public Context getContext() {
    return component.ˋ();
  }

  /**
   * @return OkClient for the usage in the retrofit library
   */
  public OkClient getRetrofitClient() {
    return component.ˎ();
  }

  /**
   * This is the client that constructs the HTTP request for the resource endpoints
   *
   * @return Retrofit OkClient
   */
  public OkClient getResourceRetrofitClient() {
    return component.ᐝ();
  }

  /**
   * This is the client that constructs the HTTP request for the anonymous resource endpoints
   *
   * @return Retrofit OkClient
   */
  public OkClient getAnonymousResourceRetrofitClient() {
    return component.ˏ();
  }

  /**
   * Determine user registration status
   *
   * @return true when the user is registered
   */
  @Deprecated
  public boolean isRegistered() {
    return component.ʻ();
  }

  /**
   * Determine user registration status
   *
   * @param userProfile
   *        user profile, which can be obtained from registered user profiles (MirovelClient.getUserProfiles())
   * @return true when the given user is registered
   */
  public boolean isUserRegistered(UserProfile userProfile) {
    return component.ˊ(userProfile);
  }

  /**
   * Start authorization flow
   *
   * @param scopes
   *        scopes that need to be authorized
   * @param authorizationHandler
   *        callback
   */
  @Deprecated
  public void authorize(final String[] scopes, final MirovelAuthorizationHandler authorizationHandler) {
    component.ˊ(scopes, authorizationHandler);
  }

  /**
   * Start authentication the given user profile.
   *
   * @param userProfile
   *        user profile chosen by client
   * @param authenticationHandler
   *        callback
   */
  public void authenticateUser(final UserProfile userProfile, final MirovelAuthenticationHandler authenticationHandler) {
    component.ˊ(userProfile, authenticationHandler);
  }

  /**
   * Register a user and start authentication flow
   *
   * @param scopes
   *        scopes that need to be authenticated
   * @param authenticationHandler
   *        callback
   */
  public void registerUser(final String[] scopes, final MirovelAuthenticationHandler authenticationHandler) {
    component.ˊ(scopes, authenticationHandler);
  }

  /**
   * This is a method to get the registered in the SDK user profiles
   *
   * @return registered user profiles to be used in other methods
   */
  public Set<UserProfile> getUserProfiles() {
    return component.ʼ();
  }

  /**
   * This method will return a [UserProfile] if a user is authenticated and null if there is no authenticated user.
   *
   * @return authenticated user profile or null
   */
  @Nullable
  public UserProfile getAuthenticatedUserProfile() {
    return component.ʽ();
  }

  /**
   * This method deregisters the given user profile
   *
   * @param userProfile
   *        which must be deregistered
   * @param deregisterUserProfileHandler
   *        callback
   */
  public void deregisterUser(final UserProfile userProfile, final MirovelDeregisterUserProfileHandler deregisterUserProfileHandler) {
    component.ˊ(userProfile, deregisterUserProfileHandler);
  }

  /**
   * This is a method to reauthorize
   *
   * @param scopes
   *        scopes that need to be authorized
   * @param authorizationHandler
   *        callback
   */
  @Deprecated
  public void reauthorize(final String[] scopes, final MirovelAuthorizationHandler authorizationHandler) {
    component.ˋ(scopes, authorizationHandler);
  }

  /**
   * This is a method to reauthenticate the given user profile
   *
   * @param userProfile
   *        user profile chosen by client
   * @param authenticationHandler
   *        callback
   */
  public void reauthenticateUser(final UserProfile userProfile, final MirovelAuthenticationHandler authenticationHandler) {
    component.ˋ(userProfile, authenticationHandler);
  }

  public void authenticateClient(final String[] scopes, final MirovelClientAuthenticationHandler resourceLogin) {
    component.ˊ(scopes, resourceLogin);
  }

  public void handleAuthorizationCallback(final Uri callbackUri) {
    component.ˊ(callbackUri);
  }

  public void logout(final MirovelLogoutHandler mirovelLogoutHandler) {
    component.ˊ(mirovelLogoutHandler);
  }

  /**
   * Disconnect from the client.
   *
   * @param disconnectHandler
   *        that includes onSuccess and onError callbacks
   */
  @Deprecated
  public void disconnect(final MirovelDisconnectHandler disconnectHandler) {
    component.ˊ(disconnectHandler);
  }

  /**
   * Change user pin
   *
   * @param changePinHandler
   *        callback indicating the action status
   */
  public void changePin(final MirovelChangePinHandler changePinHandler) {
    component.ˊ(changePinHandler);
  }

  /**
   * Checks if the given pin is valid
   *
   * @param pin
   *        entered by user to validate
   * @param pinValidationDialog
   *        callback
   *
   * @return true if the pin is valid
   */
  public boolean isPinValid(final char[] pin, final MirovelPinValidationDialog pinValidationDialog) throws MirovelClientNotValidatedException {
    // The pin is passed as a char array, not as a String.
    return component.ˊ(pin, pinValidationDialog);
  }

  /**
   * Returns a value indicating whether the user has push notifications enabled.
   *
   * @param context
   *        Android context
   *
   * @return a value indicating whether the user has push notifications enabled.
   */
  public boolean isPushNotificationEnabled(Context context) {
    // Static call that uses the context argument, not the one given at setup.
    return MirovelClientFacade.ˊ(context);
  }

  /**
   * Enroll the SDK for Mobile Authentication.
   *
   * @param registrationId
   *        push registration id
   * @param scopes
   *        mobile authentication scopes
   * @param handler
   *        callback
   */
  @Deprecated
  public void enrollForMobileAuthentication(final String registrationId, final String[] scopes, final MirovelMobileAuthEnrollmentHandler handler) {
    component.ˊ(registrationId, handler);
  }

  /**
   * Enroll the SDK for Mobile Authentication with authenticated user.
   *
   * @param registrationId
   *        push registration id
   * @param handler
   *        callback
   */
  public void enrollUserForMobileAuthentication(final String registrationId, final MirovelMobileAuthenticationEnrollmentHandler handler) {
    component.ˊ(registrationId, handler);
  }

  /**
   * Handle push notification
   *
   * @param message
   *        push message data
   */
  public void handlePushNotification(Bundle message) {
    component.ˊ(message);
  }

  public OpenIdUser getUser() {
    return component.ι();
  }

  /**
   * @return true if fingerprint authentication is available
   */
  public boolean isFingerprintAuthenticationAvailable() {
    return component.ʾ();
  }

  /**
   * @return true if the user is enrolled for fingerprint authentication
   */
  public boolean isEnrolledForFingerprintAuthentication() {
    return component.ʿ();
  }

  /**
   * Enrolls the user for fingerprint authentication.
   *
   * @param fingerprintEnrollmentHandler
   *        callback info about enrollment success
   */
  public void enrollForFingerprintAuthentication(MirovelFingerprintEnrollmentHandler fingerprintEnrollmentHandler) {
    component.ˊ(fingerprintEnrollmentHandler);
  }

  /** disable user for fingerprint authentication */
  public void disableFingerprintAuthentication() {
    component.ˈ();
  }

  /** get user access token, or null */
  @Nullable
  public String getAccessToken() {
    return component.ͺ();
  }

  /**
   * Encoded byte table read only by decodeString. Each call reads a contiguous run starting at
   * index start + 4.
   */
  private static final byte[] ENCODED_STRINGS = { 90, -53, 86, -91, -32, 8, -3, -3, -6, 4, 37, -45, 0, 7, -4, 1, 25, -35, 10, -2, -8, 75, -68, -10, 10, -19, -1, 82, -88, 21, -19, 82, -79, -2, -6, 83, -71, -10, -7, 6, 9, -32, 8, -3, -3, -6, 4, 37, -45, 0, 7, -4, 1, 25, -35, 10, -2, -8, -32, 8, -3, -3, -6, 4, 37, -45, 0, 7, -4, 1, 25, -35, 10, -2, -8, 75, -69, -12, 9, -15, 4, 70, -78, 83, -74, -5, -4, 3, 6, -9, 7, -10, -7, 83, -48, -32, 8, -3, -3, -6, 4, 37, -42, 2, 3, -10, -7, 48, -45, 0, 7, -4, 1, 25, -35, 10, -2, -8, 75, -74, -6, -7, 14, -14, 11, 4, -3, -3, -31, -14, 77, -79, -2, -6, 83, -68, -16, 12, 3, -20, 14, 68, -84, 13, 1, -19, 2, 12, 68, -84, -2, 18, -20, 14, 68, -84, -2, 1, 8, -6, 6, 69, -28, -9, -4, 6, 0, 67, -85, 4, 78, -66, -16, -1, 3, -14, 88, -84, 13, 1, -19, 2, 8, -12, -6, 88, -71, -4, -16, -29, -52, 20, -3, -12, -5, 10, -7, 0 };

  /**
   * Produces lastIndex + 1 bytes. The first byte is 79 - base, and each following byte is the
   * previous one minus encoded[source] minus 1. For example, base 9 gives a first byte of 70, and
   * a next table byte of 5 makes the second byte 64. A negative lastIndex throws
   * NegativeArraySizeException. Reading past the table end throws ArrayIndexOutOfBoundsException.
   */
  private static String decodeString(final short base, final short start, final short lastIndex) {
    final byte[] array = new byte[lastIndex + 1];
    final byte[] encoded = MirovelClient.ENCODED_STRINGS;
    int index = 0;
    int value = 79 - base;
    int source = start + 4;
    while (true) {
      // The cast keeps only the low 8 bits, so arithmetic that leaves the byte range wraps around.
      array[index] = (byte)value;
      if (index == lastIndex) {
        break;
      }
      ++index;
      value -= encoded[source];
      ++source;
      // This extra decrement is part of the step: each byte differs from the last by
      // encoded[source] + 1.
      --value;
    }
    // With a high byte of 0, each byte becomes one char in the range 0–255; negative bytes map to
    // 128–255. intern() returns the canonical pooled copy.
    return new String(array, 0).intern();
  }

  /** Rethrows any throwable without wrapping it. */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
