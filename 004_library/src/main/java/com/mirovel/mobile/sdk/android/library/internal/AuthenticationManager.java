/*
 * Signs a user in and manages what follows: it registers or validates the app's client,
 * authenticates an existing profile with a PIN or fingerprint, and runs an authorization-code
 * request for a new profile. It also changes the PIN, enrolls or disables fingerprint, logs out
 * and deregisters. Most operations are chains of asynchronous callbacks: validate or register the
 * client, read a token stored under the PIN or fingerprint into the session, exchange it through
 * the token service, then store the returned token again and report to the caller's handler. The
 * current profile, pending handler, scopes, state value and fallback flag are shared fields.
 * Starting a new flow while one is pending changes what the older flow's field-reading callbacks
 * use.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelInitAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.utils.AuthorizationRequestUriBuilder;
import com.mirovel.mobile.sdk.android.library.model.entity.AuthorizationGrant;
import com.mirovel.mobile.sdk.android.library.internal.handlers.ValidateClientHandler;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OAuthClientCredentials;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.exception.WrongFingerprintException;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.AuthorizationAttemptsStorage;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.AccessToken;
import javax.inject.Inject;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthenticationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthenticatorFallbackHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelClientAuthenticationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelDeregisterUserProfileHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelFingerprintEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelLogoutHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelFingerprintDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Built by injection; one instance carries the state of whichever authentication flow was started
 * last.
 */
public final class AuthenticationManager {

  /**
   * Table that decode walks to build strings. Several call sites also pass single entries of it as
   * decode's position, first value or length, so changing one entry can change more than one
   * derived string.
   */
  static final byte[] ENCODED = {10, 96, -85, 78, -15, 8, -4, -4, 8, -12, 2, 2, -16, -3, 0, -6, 10, -4, -15, 10, -17, 8, 6, -24, 2, 1, 3, -12, -6, -8, 4, -1, -16, 16, -20, -5, 6, -8, -9, -8, -11, 18, -14, 0, 2, 2, -22, 10, -15, -7, 13, -17, -4, -8, -11, 18, -14, 0, 2, 2, -23, 13, -15, -4, 8, -6, 5, -5, -8, -8, -5, 15, -3, -5, -17, -3, -23, -2, 9, -10, -6, 6, -20, 22, -22, 8, -9, -2, 12, -7, -15, 8, -4, 0, 1, 49, -56, -2, 6, -5, -5, -8, 2, 56, -56, -15, -1, 48, -56, 11, -23, -2, 9, 51, -11, -48, -14, 14, -16, -9, 18, -24, -8, 6, 8, 40, -47, -6, -8, 4, -1, -16, -1, -5, 6, -8, -9, 8, -3, -4, 16, -22, 12};
  /**
   * Non-final base that call sites add to, subtract from or mask to form decode arguments.
   * Changing it at runtime changes the strings those calls produce.
   */
  static int decodeSeed = 47;
  /**
   * Builds a string of length + 3 bytes. The first byte is value + 58, and each later byte is the
   * previous one minus the table entry at the next position (starting at index + 4) minus 3. For
   * value 0 and length 0 the bytes are 58, then 58 minus entry[index+4] minus 3, then that minus
   * entry[index+5] minus 3. It reads length + 2 table entries, so index + 4 + length + 1 must stay
   * inside the table or an ArrayIndexOutOfBoundsException is thrown.
   */
  private static String decode(final short index, final byte value, int length) {
    int current = value;
    int position = index;
    int count = 0;
    final byte[] encoded = ENCODED;
    current += 58;
    length += 3;
    position += 4;
    // After allocation, length is turned into the last valid index, so the loop stops right after
    // writing that byte.
    final byte[] result = new byte[length];
    length--;
    while (true) {
      // The cast keeps only the low 8 bits, so subtraction below zero wraps around instead of
      // failing.
      result[count] = (byte) current;
      if (count++ == length) {
        // The two-argument byte-array constructor sets each char's high byte to 0, so every byte
        // becomes a char from 0 to 255. Interning makes equal results share one instance.
        return new String(result, 0).intern();
      }
      current = current - encoded[position] - 3;
      position++;
    }
  }

  /**
   * Token service whose overloaded methods send the client-authentication, code-exchange,
   * revocation, deregistration and fingerprint-disable requests.
   */
  private final TokenService requestHandler;
  /**
   * Per-profile token store keyed by a PIN; readToken and storeToken both take the PIN.
   */
  final SecureTokenStore pinService;
  final FingerprintTokenStorage fingerprintService;
  /**
   * Session holding the tokens of the current flow: primary and secondary access tokens, a working
   * token used between reading and storing, and a refresh token.
   */
  final SecureSession authStorage;
  final MirovelClientConfigModel configModel;
  final ClientPinValidator configStore;
  final CredentialsManager clientProvider;
  final UserProfileRepository profileStore;
  final UserProfileStore profileManager;
  final ClientRegistrar taskRunner;
  /**
   * Gives the failed-PIN-attempt counter of a profile through createFirstStorage; deleteAll drops
   * a profile's counters.
   */
  final ProfileStorageFactory pinFailures;
  private final FallbackHandler fallbackHandler;
  /**
   * Kept so requestReauthentication can restart registration with the same scopes.
   */
  String[] scopes;
  /**
   * Random value sent in the authorization request and compared with the state parameter of the
   * redirect in handleRedirectUri.
   */
  String state;
  /**
   * Handler of the flow in progress. isUnhandledUri and triggerFallback treat null as no flow, and
   * many callbacks read this field rather than a captured copy.
   */
  MirovelAuthenticationHandler authenticationHandler;
  MirovelInitAuthorizationHandler initAuthenticationHandler;
  /**
   * Set by triggerFallback so startAuthentication skips fingerprint; cleared after PIN success, on
   * reaching the PIN-failure limit, or when the PIN read fails.
   */
  boolean fallbackInProgress;

  /**
   * The fallback handler is created here once; as an inner class it reads and writes this
   * instance's fields.
   */
  @Inject
  public AuthenticationManager(
      final SecureSession authStorage,
      final MirovelClientConfigModel configModel,
      final ClientPinValidator configStore,
      final ClientRegistrar taskRunner,
      final TokenService requestHandler,
      final SecureTokenStore pinService,
      final FingerprintTokenStorage fingerprintService,
      final CredentialsManager clientProvider,
      final UserProfileStore profileManager,
      final ProfileStorageFactory pinFailures,
      final UserProfileRepository profileStore
  ) {
    this.requestHandler = requestHandler;
    this.pinService = pinService;
    this.fingerprintService = fingerprintService;
    this.authStorage = authStorage;
    this.configModel = configModel;
    this.configStore = configStore;
    this.taskRunner = taskRunner;
    this.clientProvider = clientProvider;
    this.profileManager = profileManager;
    this.pinFailures = pinFailures;
    this.profileStore = profileStore;
    this.fallbackHandler = new FallbackHandler();
    this.fallbackInProgress = false;
  }

  /**
   * The SDK check comes first, so the device check is not run below API 23. The last condition
   * asks the client config whether a function is allowed; the same decoded argument is sent to the
   * server in disableFingerprint and used in authenticateWithFingerprint.
   */
  public boolean isFingerprintAvailable(final Context context) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && FingerprintTokenStorage.isFingerprintAvailable(context) && configStore
        .isAllowedFunction(decode((short) -ENCODED[23], (byte) (decodeSeed - 3), (byte) ENCODED[78]));
  }

  /**
   * True only when the session's access token belongs to the profile and that profile is the
   * current one.
   */
  public boolean canUseFingerprint(@NonNull final UserProfile userProfile) {
    return authStorage.isAccessTokenFor(userProfile) && profileManager.isCurrentUserProfile(userProfile);
  }

  /**
   * Decides in startAuthentication whether a profile goes to PIN or fingerprint login: the stored
   * profile record must exist and a token must be held for it in the session or under the PIN.
   */
  public boolean isAuthorized(@NonNull final UserProfile userProfile) {
    return profileStore.profileExists(userProfile) && (authStorage.isTokenFor(userProfile) || pinService.hasToken(userProfile));
  }

  public boolean isFingerprintEnabled() {
    return fingerprintService.hasToken(profileManager.getUserProfile());
  }

  /**
   * If no profile is stored but the PIN store holds a token for the null profile, a default
   * profile is created and saved. Later calls then find it among the stored profiles instead of
   * creating another.
   */
  public TreeSet getRegisteredProfiles() {
    final TreeSet registeredProfiles = profileStore.getAllProfiles();

    if (registeredProfiles.isEmpty() && pinService.hasToken(null)) {
      final UserProfile defaultProfile = UserProfileRepository.createProfile();
      profileStore.saveProfile(defaultProfile);
      registeredProfiles.add(defaultProfile);
    }
    return registeredProfiles;
  }

  /**
   * Returns the current profile only while the session's access token belongs to it; otherwise
   * null.
   */
  @Nullable
  public UserProfile getAuthorizedProfile() {
    final UserProfile profile = profileManager.getUserProfile();
    if (profile != null && authStorage.isAccessTokenFor(profile)) {
      return profile;
    }
    return null;
  }

  /**
   * Returns true for any URI this manager must not process: null, a foreign scheme, a foreign
   * host, or no flow in progress. A URI with a null scheme throws NullPointerException here,
   * because equals is called on the scheme.
   */
  public boolean isUnhandledUri(final Uri uri) {
    // The host must equal the same decoded value that redirectUri appends last, so a redirect
    // built from redirectUri passes this check.
    return uri == null || !uri.getScheme().equals(configModel.getAppScheme()) || !decode(
        (short) 61, (byte) (decodeSeed + 3), (byte) ENCODED[78]).equals(uri.getHost()) || authenticationHandler == null;
  }

  /**
   * The session is cleared before the profile is set, because clearSession can reset the current
   * profile to null. With registerUser false, a profile that is not authorized ends in
   * authenticationErrorInvalidProfile instead of a new authorization request.
   */
  public void authenticate(final UserProfile profile, final MirovelAuthenticationHandler handler) {
    clearSession();
    profileManager.setUserProfile(profile);

    startAuthentication(null, handler, null, false);
  }

  /**
   * A fresh unique profile is generated and made current. registerUser true lets
   * startAuthentication send an authorization request when that profile holds no token.
   */
  public void authenticate(final String[] scopes, final MirovelAuthenticationHandler handler, final MirovelInitAuthorizationHandler registrationHandler) {
    final UserProfile userProfile = profileStore.generateUniqueProfile();

    clearSession();
    profileManager.setUserProfile(userProfile);

    startAuthentication(scopes, handler, registrationHandler, true);
  }

  /**
   * Same as the registering overload but for a caller-chosen profile; the adapter is passed where
   * a MirovelAuthenticationHandler is expected.
   */
  @Deprecated
  public void authenticate(
      final UserProfile profile, final String[] scopes, final AuthorizationHandlerAdapter handler, final MirovelInitAuthorizationHandler registrationHandler
  ) {
    clearSession();
    profileManager.setUserProfile(profile);

    startAuthentication(scopes, handler, registrationHandler, true);
  }

  /**
   * No stored profile gives a new profile from createProfile, which is not saved here. Exactly one
   * gives that profile, and two or more give null. getRegisteredProfiles may itself save a default
   * profile first.
   */
  public UserProfile getOnlyRegisteredProfile() {
    final Iterator<UserProfile> iterator = getRegisteredProfiles().iterator();

    if (!iterator.hasNext()) {
      return UserProfileRepository.createProfile();
    }

    final UserProfile profile = iterator.next();

    if (iterator.hasNext()) {
      return null;
    }
    return profile;
  }

  public void authenticateClient(final String type, final String[] scopes, final MirovelClientAuthenticationHandler handler) {
    requestHandler.ˊ(type, scopes, handler);
  }

  /**
   * The access token is read before both session tokens are dropped, so it can still be revoked.
   * Storage is cleared whatever the revoke outcome; only the handler callback differs.
   */
  public void logout(final MirovelLogoutHandler handler) {
    final String token = authStorage.getAccessToken();
    authStorage.setPrimary((AccessToken) null);
    authStorage.setSecondary((AccessToken) null);

    // An absent or empty token skips the network call and reports success at once.
    if (token == null || token.isEmpty()) {
      ClientInstanceHolder.getStorage().clear();
      handler.logoutSuccess();
    } else {
      revokeToken(token, new RequestCallback() {
        @Override
        public void requestSuccess() {
          ClientInstanceHolder.getStorage().clear();
          handler.logoutSuccess();
        }

        @Override
        public void requestError() {
          ClientInstanceHolder.getStorage().clear();
          handler.logoutError();
        }
      });
    }
  }

  /**
   * The handler is stored first because later callbacks, such as invalid-profile and invalid-grant
   * handling in requestChangePinPin, read the field.
   */
  public void changePin(final PinChangeAuthenticationHandler changePinAuthHandler) {
    authenticationHandler = changePinAuthHandler;
    final UserProfile profile = profileManager.getUserProfile();

    if (profile == null) {
      changePinAuthHandler.authenticationErrorInvalidProfile();
      return;
    }

    if (!authStorage.isTokenFor(profile) && !pinService.hasToken(profile)) {
      changePinAuthHandler.authenticationErrorNotAuthorized();
      return;
    }

    taskRunner.validate(new ValidateClientHandler() {
      // Applies the returned config, then removes every stored profile whose id the server no
      // longer lists. The current profile may be one of them, which leaves no current profile and
      // ends in an invalid-profile error.
      @Override
      public void validationSuccess(final ClientConfig configModel, final List<String> registeredProfileIds) {
        configStore.setClientConfig(configModel);
        final Set<UserProfile> storedProfiles = profileStore.getAllProfiles();
        final Set<UserProfile> profilesToRemove = new HashSet<>(storedProfiles.size());
        for (UserProfile profile : storedProfiles) {
          if (!registeredProfileIds.contains(profile.getProfileId())) {
            profilesToRemove.add(profile);
          }
        }
        for (UserProfile profile : profilesToRemove) {
          removeProfile(profile);
        }

        if(profileManager.getUserProfile() == null) {
          authenticationHandler.authenticationErrorInvalidProfile();
        } else {
          requestChangePinPin(changePinAuthHandler);
        }
      }

      // The current profile is removed before the handler learns the client is invalid.
      @Override
      public void validationErrorInvalidClient() {
        removeProfile(profileManager.getUserProfile());
        changePinAuthHandler.notifyInvalidClient();
      }

      @Override
      public void validationErrorInvalidApplication() {
        changePinAuthHandler.authenticationErrorInvalidApplication();
      }

      @Override
      public void validationErrorUnsupportedOS() {
        changePinAuthHandler.authenticationErrorUnsupportedOS();
      }

      // A generic validation error still lets the PIN change go ahead, whereas startAuthentication
      // fails on it.
      @Override
      public void validationError() {
        requestChangePinPin(changePinAuthHandler);
      }

      @Override
      public void validationLoopDetected() {
        changePinAuthHandler.authenticationError();
      }
    });
  }

  /**
   * The profile must be current and hold a session or PIN token. The chain is: ask the current
   * PIN, read the PIN-stored token into the session, exchange it, store the new token under the
   * PIN, then store the refresh token under fingerprint, and finally reset the attempt counter.
   */
  public void enrollFingerprint(final MirovelFingerprintEnrollmentHandler handler) {
    final UserProfile profile = profileManager.getUserProfile();

    if (profile == null) {
      handler.enrollmentFailure();
      return;
    }

    if (!authStorage.isTokenFor(profile) && !pinService.hasToken(profile)) {
      handler.enrollmentFailure();
      return;
    }

    DialogRegistry.getInstance().getCurrentPinDialog().getCurrentPin(profileManager.getUserProfile(), new MirovelPinProvidedHandler() {
      @Override
      public void onPinProvided(final char[] pin) {
        final ReadCallback readTokenHandler = new ReadCallback() {
          @Override
          public void readSuccess() {
            requestClientToken(new EnrollmentClientAuthenticationHandler(handler) {
              @Override
              public void requestSuccess() {
                // Each stored token is cleared from the session only after its store reports
                // success.
                pinService.storeToken(profileManager.getUserProfile(), authStorage.getToken(), pin, new StorageCallback() {
                  @Override
                  public void storageSuccess() {
                    authStorage.clearToken();
                    fingerprintService.storeToken(profileManager.getUserProfile(), authStorage.getRefreshToken(), new StorageCallback() {
                      @Override
                      public void storageSuccess() {
                        authStorage.clearRefreshToken();
                        pinFailures.createFirstStorage(profileManager.getUserProfile()).resetAttempts();
                        enrollmentHandler.enrollmentSuccess();
                      }

                      @Override
                      public void storageError() {
                        enrollmentHandler.enrollmentFailure();
                      }
                    });
                  }

                  @Override
                  public void storageError() {
                    enrollmentHandler.enrollmentFailure();
                  }
                });
              }

              // A rejected grant counts as a wrong PIN; at the limit the profile is removed
              // entirely.
              @Override
              public void requestErrorInvalidGrant() {
                // enrollmentHandler is the handler field inherited from
                // EnrollmentClientAuthenticationHandler, set from the handler passed to its
                // constructor.
                final AuthorizationAttemptsStorage remainingAttemptsCounter = pinFailures.createFirstStorage(profileManager.getUserProfile());
                remainingAttemptsCounter.incrementFailedAttempts();
                if (remainingAttemptsCounter.isFailedAttemptsLimitReached()) {
                  removeProfile(profileManager.getUserProfile());
                  enrollmentHandler.enrollmentErrorTooManyPinFailures();
                } else {
                  enrollmentHandler.enrollmentErrorInvalidPin(remainingAttemptsCounter.getRemainingAttempts());
                }
              }
            }, decode((short) 89, (byte) 59, 42), null);
          }

          @Override
          public void readException(final Exception exception) {
            handler.enrollmentFailure();
          }
        };

        // A successful read puts the token into the session's working slot, which
        // requestClientToken's exchange then relies on.
        pinService.readToken(profileManager.getUserProfile(), pin, new DataReadCallback() {
          @Override
          public void readSuccess(final String token) {
            authStorage.setToken(token);
            readTokenHandler.readSuccess();
          }

          @Override
          public void readException(final Exception exception) {
            readTokenHandler.readException(exception);
          }
        });
      }
    });
  }

  /**
   * Method to disable the current fingerprint enrollment
   */
  public void disableFingerprint() {
    // Does nothing unless the current profile holds a fingerprint token. The server is then told
    // with the same decoded function value as isFingerprintAvailable, and its answer is ignored.
    if (fingerprintService.hasToken(profileManager.getUserProfile())) {
      fingerprintService.clear();
      fingerprintService.deleteToken(profileManager.getUserProfile());
      final OAuthClientCredentials mirovelClient = clientProvider.getCredentials();
      final UserProfile userProfile = profileManager.getUserProfile();
      // With no current profile the local token is still dropped, but the server call is skipped.
      if (userProfile != null) {
        requestHandler.ˋ(mirovelClient,
            decode((short) -ENCODED[23], (byte) (decodeSeed - 3), (byte) ENCODED[78]),
            userProfile.getProfileId(),
            new RequestCallback() {
              @Override
              public void requestSuccess() {
              }

              @Override
              public void requestError() {
              }
            });
      }
    }
  }

  /**
   * Handles the authentication redirect
   *
   * @param uri redirect url
   */
  public void handleRedirectUri(final Uri uri) {
    // Call only after isUnhandledUri returned false, since authenticationHandler is used without a
    // null check. Outcomes in order: a state mismatch, then an error parameter, then a missing or
    // empty code each report an error. Only a present code goes on to the exchange.
    String state = uri.getQueryParameter(decode((short) 135, (byte) (ENCODED[103] + 1), (byte) ENCODED[10]));
    String errorDescription = null;

    if (this.state == null || !this.state.equals(state)) {
      authenticationHandler.authenticationErrorInvalidState();
    } else if ((errorDescription = uri.getQueryParameter(decode((short) ENCODED[5], (byte) (ENCODED[5] | 0x23), (byte) ENCODED[10]))) != null) {
      if (errorDescription.equals(decode((short) ENCODED[95], (byte) decodeSeed, (byte) ENCODED[0]))) {
        authenticationHandler.authenticationErrorInvalidScope();
      } else if (errorDescription.equals(decode((short) (decodeSeed & 0xF3), (byte) decodeSeed, (byte) ENCODED[88]))) {
        authenticationHandler.authenticationErrorInvalidRequest();
      } else {
        authenticationHandler.authenticationError();
      }
      errorDescription = null;
    } else if ((errorDescription = uri.getQueryParameter(decode((short) ENCODED[14], (byte) (ENCODED[14] | 0x29), (byte) ENCODED[25]))) == null || errorDescription.equals("")) {
      authenticationHandler.authenticationError();
      errorDescription = null;
    }

    if (errorDescription == null || errorDescription.equals("")) {
      return;
    }

    // The grant carries a decoded grant type, the same redirect URI used in the authorization
    // request, and the code.
    AuthorizationGrant accessTokenTransport = new AuthorizationGrant(
        decode((short) 72, (byte) (decodeSeed & 0xF7), (byte) ENCODED[71]),
        redirectUri(),
        errorDescription
    );
    // A current profile is required here; its id is read without a null check.
    requestHandler.ˊ(accessTokenTransport,
        clientProvider.getCredentials(),
        profileManager.getUserProfile().getProfileId(),
        new AuthenticationHandlerAdapter(authenticationHandler) {
        @Override
        public void requestSuccess() {

          // The new profile's id comes from the primary token the exchange put in the session; it
          // is saved and made current before PIN creation.
          final UserProfile createdProfile = new UserProfile(authStorage.getPrimary().getProfileId());
          profileStore.saveProfile(createdProfile);
          profileManager.setUserProfile(createdProfile);
          DialogRegistry.getInstance().getCreatePinDialog().createPin(profileManager.getUserProfile(), new MirovelPinProvidedHandler() {
            @Override
            public void onPinProvided(final char[] pin) {
              // Only a PIN accepted by validatePin is stored; the token stays in the session until
              // storage succeeds.
              if (configStore.validatePin(pin)) {
                // Captured here so a flow started later, which replaces the field, does not
                // redirect this result.
                final MirovelAuthenticationHandler handler = AuthenticationManager.this.authenticationHandler;
                pinService.storeToken(profileManager.getUserProfile(), authStorage.getToken(), pin, new StorageCallback() {
                  @Override
                  public void storageSuccess() {
                    authStorage.clearToken();
                    pinFailures.createFirstStorage(profileManager.getUserProfile()).resetAttempts();
                    handler.authenticationSuccess(profileManager.getUserProfile());
                  }

                  @Override
                  public void storageError() {
                    handler.authenticationError();
                  }
                });
              }
            }
          });
        }

        // Both a not-authenticated answer and a rejected grant discard the profile and restart
        // registration with the saved scopes.
        @Override
        public void requestErrorNotAuthenticated() {
          requestReauthentication();
        }

        @Override
        public void requestErrorInvalidGrant() {
          requestReauthentication();
        }

        @Override
        public void requestErrorInvalidProfile() {
          removeProfile(profileManager.getUserProfile());
          authenticationHandler.authenticationErrorInvalidProfile();
        }
      }
    );
  }

  /**
   * Clears the authentication state
   */
  public void clearAuthenticationState() {
    // Only the fingerprint service's state is cleared; session tokens, the handler and the current
    // profile are untouched.
    fingerprintService.clear();
  }

  public FallbackHandler getFallbackHandler() {
    return fallbackHandler;
  }

  /**
   * The profile is removed locally before the request, so it is gone even when the server call
   * fails and onRequestError is reported.
   */
  public void deregisterUserProfile(final UserProfile userProfile, final MirovelDeregisterUserProfileHandler handler) {
    removeProfile(userProfile);
    final String profileId = userProfile.getProfileId();
    final OAuthClientCredentials mirovelClient = clientProvider.getCredentials();
    requestHandler.ˊ(mirovelClient, profileId, new RequestCallback() {
      @Override
      public void requestSuccess() {
        handler.onSuccess();
      }

      @Override
      public void requestError() {
        handler.onRequestError();
      }
    });
  }

  /**
   * Returns the session's access token, but only while some profile is current.
   */
  @Nullable
  public String getRefreshToken() {
    if (profileManager.getUserProfile() == null) {
      return null;
    }
    return authStorage.getAccessToken();
  }

  /**
   * Handlers and scopes go into fields first, so callbacks and requestReauthentication can find
   * them. Without loaded credentials the client is registered and the method runs again, this time
   * taking the validation branch.
   */
  private void startAuthentication(
      final String[] scopes,
      final MirovelAuthenticationHandler handler,
      final MirovelInitAuthorizationHandler initAuthenticationHandler,
      final boolean registerUser
  ) {
    authenticationHandler = handler;
    this.initAuthenticationHandler = initAuthenticationHandler;
    this.scopes = scopes;

    if (clientProvider.loadCredentials() == null) {
      taskRunner.register(new RegistrationCallback() {
        @Override
        public void registrationSuccess() {
          startAuthentication(scopes, handler, initAuthenticationHandler, registerUser);
        }

        @Override
        public void registrationErrorInvalidApplication() {
          handler.authenticationErrorInvalidApplication();
        }

        @Override
        public void registrationError() {
          handler.authenticationError();
        }

        @Override
        public void registrationErrorBadRequest() {
          handler.authenticationErrorClientRegistrationFailed();
        }
      });
    } else {
      taskRunner.validate(new ValidateClientHandler() {
        @Override
        public void validationSuccess(final ClientConfig clientConfig, final List<String> registeredProfileIds) {
          configStore.setClientConfig(clientConfig);
          final Set<UserProfile> storedProfiles = profileStore.getAllProfiles();
          final Set<UserProfile> profilesToRemove = new HashSet<>(storedProfiles.size());
          for (UserProfile profile : storedProfiles) {
            if (!registeredProfileIds.contains(profile.getProfileId())) {
              profilesToRemove.add(profile);
            }
          }
          for (UserProfile profile : profilesToRemove) {
            removeProfile(profile);
          }
          final UserProfile userProfile = profileManager.getUserProfile();
          if (userProfile == null) {
            handler.authenticationErrorInvalidProfile();
          } else if (isAuthorized(userProfile)) {
            // Fingerprint is tried only outside a fallback and when the profile holds a
            // fingerprint token. If the client reports fingerprint unavailable, enrollment is
            // disabled, which also notifies the server, and login goes to the PIN.
            boolean useFingerprint = !fallbackInProgress && fingerprintService.hasToken(profileManager.getUserProfile());
            if (useFingerprint) {
              if (MirovelClient.getInstance().isFingerprintAuthenticationAvailable()) {
                useFingerprint = true;
              } else {
                disableFingerprint();
                useFingerprint = false;
              }
            }

            if (useFingerprint) {
              authenticateWithFingerprint(handler);
            } else {
              DialogRegistry.getInstance().getCurrentPinDialog().getCurrentPin(profileManager.getUserProfile(), new MirovelPinProvidedHandler() {
                @Override
                public void onPinProvided(final char[] pin) {
                  final ReadCallback readTokenHandler = new ReadCallback() {
                    @Override
                    public void readSuccess() {
                      requestClientToken(new AuthenticationHandlerAdapter(handler) {
                        @Override
                        public void requestSuccess() {
                          // A successful exchange ends any fallback so the next login may use
                          // fingerprint again.
                          fallbackInProgress = false;
                          pinService.storeToken(profileManager.getUserProfile(), authStorage.getToken(), pin, new StorageCallback() {
                            @Override
                            public void storageSuccess() {
                              authStorage.clearToken();
                              pinFailures.createFirstStorage(profileManager.getUserProfile()).resetAttempts();
                              handler.authenticationSuccess(profileManager.getUserProfile());
                            }

                            @Override
                            public void storageError() {
                              handler.authenticationError();
                            }
                          });
                        }

                        @Override
                        public void requestErrorInvalidGrant() {
                          final AuthorizationAttemptsStorage remainingAttemptsCounter = pinFailures.createFirstStorage(profileManager.getUserProfile());
                          remainingAttemptsCounter.incrementFailedAttempts();

                          if (remainingAttemptsCounter.isFailedAttemptsLimitReached()) {
                            fallbackInProgress = false;
                            removeProfile(profileManager.getUserProfile());
                            handler.authenticationErrorTooManyPinFailures();
                          } else {
                            handler.authenticationErrorInvalidGrant(remainingAttemptsCounter.getRemainingAttempts());
                          }
                        }

                        @Override
                        public void requestErrorInvalidProfile() {
                          removeProfile(profileManager.getUserProfile());
                          handler.authenticationErrorInvalidProfile();
                        }
                      }, decode((short) ENCODED[88], (byte) ENCODED[103], (byte) ENCODED[0]), null);
                    }

                    @Override
                    public void readException(final Exception exception) {
                      fallbackInProgress = false;
                      handler.authenticationError();
                    }
                  };
                  pinService.readToken(profileManager.getUserProfile(), pin, new DataReadCallback() {
                    @Override
                    public void readSuccess(final String token) {
                      authStorage.setToken(token);
                      readTokenHandler.readSuccess();
                    }

                    @Override
                    public void readException(final Exception exception) {
                      readTokenHandler.readException(exception);
                    }
                  });
                }
              });
            }
          } else if (registerUser) {
            // The state generator is loaded by name at runtime
            final String state;
            try {
              // The generator is created and called reflectively for a 24-character state value.
              // Failures are unwrapped to their cause and rethrown unchecked.
              final Object stateGenerator = Class.forName("com.mirovel.mobile.sdk.android.library.security.RandomStringGenerator")
                  .getDeclaredConstructor().newInstance();
              state = (String) Class.forName("com.mirovel.mobile.sdk.android.library.security.RandomStringGenerator")
                  .getMethod("nextString", int.class).invoke(stateGenerator, 24);
            } catch (final Throwable e) {
              throw rethrow(e.getCause());
            }
            AuthenticationManager.this.state = state;

            String redirectUri;
            // With ID tokens wanted, scopes are copied into an array one longer and the decoded
            // scope is put last. For example, {a, b} becomes {a, b, decoded}. Scopes must be
            // non-null here. The local named redirectUri holds the scope string, not the redirect.
            if (configModel.shouldGetIdToken()) {
              final String[] scopesWithOpenId = Arrays.copyOf(scopes, scopes.length + 1);
              scopesWithOpenId[scopesWithOpenId.length - 1] = decode((short) ENCODED[26], (byte) 53, (byte) ENCODED[26]);

              redirectUri = AccessToken.buildScopeStringFrom(scopesWithOpenId);
            } else {
              redirectUri = AccessToken.buildScopeStringFrom(scopes);
            }

            // The flow pauses here; it resumes when the app passes the redirect to
            // handleRedirectUri, which checks the state saved above.
            initAuthenticationHandler.initAuthorization(new AuthorizationRequestUriBuilder()
                .withBaseUrl(configModel.getBaseUrl())
                .withResponseTypeCode()
                .withClientId(clientProvider.getCredentials().getClientId())
                .withRedirectUri(redirectUri())
                .withScope(redirectUri)
                .withState(AuthenticationManager.this.state)
                .build());
          } else {
            // The profile is not authorized and this is not a registration, so there is nothing to
            // log in with.
            handler.authenticationErrorInvalidProfile();
          }
        }

        @Override
        public void validationErrorInvalidClient() {
          // A profile being registered holds nothing of the dropped client: it stays and its
          // registration goes on under the new client.
          if (!registerUser) {
            removeProfile(profileManager.getUserProfile());
          }
          // A new client is registered and the whole flow restarts with the same arguments.
          taskRunner.register(new RegistrationCallback() {
            @Override
            public void registrationSuccess() {
              startAuthentication(scopes, handler, initAuthenticationHandler, registerUser);
            }

            @Override
            public void registrationErrorInvalidApplication() {
              handler.authenticationErrorInvalidApplication();
            }

            @Override
            public void registrationError() {
              handler.authenticationError();
            }

            @Override
            public void registrationErrorBadRequest() {
              handler.authenticationErrorClientRegistrationFailed();
            }
          });
        }

        @Override
        public void validationErrorInvalidApplication() {
          handler.authenticationErrorInvalidApplication();
        }

        @Override
        public void validationErrorUnsupportedOS() {
          handler.authenticationErrorUnsupportedOS();
        }

        // A generic validation error ends the login here, whereas changePin goes on.
        @Override
        public void validationError() {
          handler.authenticationError();
        }

        @Override
        public void validationLoopDetected() {
          handler.authenticationError();
        }
      });
    }
  }

  /**
   * Shows the fingerprint dialog and reads the token under fingerprint. A WrongFingerprintException exception retries
   * the prompt. Any other read failure disables fingerprint and falls back to PIN.
   */
  private void authenticateWithFingerprint(final MirovelAuthenticationHandler handler) {
    // The popup is shown before the token read; both read outcomes call onFingerprintReceived
    // before anything else.
    final MirovelFingerprintDialog dialog = DialogRegistry.getInstance().getFingerprintDialog();
    dialog.showFingerprintPopup(profileManager.getUserProfile());
    final ReadCallback readTokenHandler = new ReadCallback() {
      @Override
      public void readSuccess() {
        dialog.onFingerprintReceived();
        // Here the new token is stored under fingerprint, not the PIN, and the PIN-attempt counter
        // is not touched.
        requestClientToken(new AuthenticationHandlerAdapter(handler) {
          @Override
          public void requestSuccess() {
            DialogRegistry.getInstance().getFingerprintDialog().closeFingerprintPopup();
            fingerprintService.storeToken(profileManager.getUserProfile(), authStorage.getToken(), new StorageCallback() {
              @Override
              public void storageSuccess() {
                authStorage.clearToken();
                handler.authenticationSuccess(profileManager.getUserProfile());
              }

              @Override
              public void storageError() {
                handler.authenticationError();
              }
            });
          }

          // A rejected grant drops fingerprint tokens of every stored profile, then asks for the
          // PIN and continues on the PIN path.
          @Override
          public void requestErrorInvalidGrant() {
            DialogRegistry.getInstance().getFingerprintDialog().closeFingerprintPopup();
            fingerprintService.clear();

            for (final UserProfile userProfile : (TreeSet<UserProfile>) profileStore.getAllProfiles()) {
              fingerprintService.deleteToken(userProfile);
            }

            // The handler in the field is captured at this point for the PIN prompt.
            final MirovelAuthenticationHandler handler = AuthenticationManager.this.authenticationHandler;
            DialogRegistry.getInstance().getCurrentPinDialog().getCurrentPin(profileManager.getUserProfile(), new MirovelPinProvidedHandler() {
              @Override
              public void onPinProvided(final char[] pin) {
                authenticateWithFingerprintPin(handler, pin);
              }
            });
          }

          @Override
          public void requestErrorInvalidProfile() {
            removeProfile(profileManager.getUserProfile());
            handler.authenticationErrorInvalidProfile();
          }
        }, decode((short) ENCODED[88], (byte) ENCODED[103], (byte) ENCODED[0]), decode((short) -ENCODED[23], (byte) (decodeSeed - 3), (byte) ENCODED[78]));
      }

      @Override
      public void readException(final Exception exception) {
        dialog.onFingerprintReceived();

        if (exception instanceof WrongFingerprintException) {
          // A wrong finger shows the popup and reads again; this method sets no retry limit.
          authenticateWithFingerprint(handler);
        } else {
          DialogRegistry.getInstance().getFingerprintDialog().closeFingerprintPopup();
          disableFingerprint();

          final MirovelAuthenticationHandler handler = authenticationHandler;
          DialogRegistry.getInstance().getCurrentPinDialog().getCurrentPin(profileManager.getUserProfile(), new MirovelPinProvidedHandler() {
            @Override
            public void onPinProvided(final char[] pin) {
              authenticateWithFingerprintPin(handler, pin);
            }
          });
        }
      }
    };
    fingerprintService.retrieveToken(profileManager.getUserProfile(), new DataReadCallback() {
      @Override
      public void readSuccess(final String token) {
        authStorage.setToken(token);
        readTokenHandler.readSuccess();
      }

      @Override
      public void readException(final Exception exception) {
        readTokenHandler.readException(exception);
      }
    });
  }

  /**
   * Authenticates with the PIN when fingerprint authentication is not used
   */
  private void authenticateWithFingerprintPin(final MirovelAuthenticationHandler handler, final char[] pin) {
    // Reads the PIN-stored token, exchanges it and stores the result under the PIN. Success and
    // rejected grant report to the authenticationHandler field, while a failed read reports to the
    // handler argument.
    final ReadCallback readTokenHandler = new ReadCallback() {
      @Override
      public void readSuccess() {
        requestClientToken(new AuthenticationHandlerAdapter(handler) {
          @Override
          public void requestSuccess() {
            fallbackInProgress = false;
            storeRefreshToken(pin, authenticationHandler);
          }

          @Override
          public void requestErrorInvalidGrant() {
            handleInvalidPin(authenticationHandler);
          }

          @Override
          public void requestErrorInvalidProfile() {
            removeProfile(profileManager.getUserProfile());
            authenticationHandler.authenticationErrorInvalidProfile();
          }
        }, decode((short) ENCODED[88], (byte) ENCODED[103], (byte) ENCODED[0]), null);
      }

      @Override
      public void readException(final Exception exception) {
        fallbackInProgress = false;
        handler.authenticationError();
      }
    };
    readRefreshToken(pin, readTokenHandler);
  }

  /**
   * Verifies the current PIN by reading and exchanging its token. It then asks for a new PIN, and
   * changeStoredPin moves the token to it.
   */
  private void requestChangePinPin(final MirovelAuthenticationHandler handler) {
    DialogRegistry.getInstance().getCurrentPinDialog().getCurrentPin(profileManager.getUserProfile(), new MirovelPinProvidedHandler() {
      @Override
      public void onPinProvided(final char[] pin) {
        readRefreshToken(pin, new ReadCallback() {
          @Override
          public void readSuccess() {
            requestClientToken(new AuthenticationHandlerAdapter(handler) {
              @Override
              public void requestSuccess() {
                // The old PIN is copied because storing may clear it
                final char[] oldPin = Arrays.copyOf(pin, pin.length);
                // The exchanged token is stored again under the old PIN and the outcome is
                // ignored; changeStoredPin reads it back with the old PIN.
                pinService.storeToken(profileManager.getUserProfile(), authStorage.getToken(), pin, new StorageCallback() {
                  @Override
                  public void storageSuccess() {
                  }

                  @Override
                  public void storageError() {
                  }
                });
                DialogRegistry.getInstance().getCreatePinDialog().createPin(profileManager.getUserProfile(), new MirovelPinProvidedHandler() {
                  @Override
                  public void onPinProvided(final char[] newPin) {
                    // A new PIN rejected by validatePin ends the change with no further callback.
                    if (configStore.validatePin(newPin)) {
                      changeStoredPin(oldPin, newPin);
                    }
                  }
                });
              }

              @Override
              public void requestErrorInvalidGrant() {
                handleInvalidPin(authenticationHandler);
              }

              @Override
              public void requestErrorInvalidProfile() {
                removeProfile(profileManager.getUserProfile());
                authenticationHandler.authenticationErrorInvalidProfile();
              }
            }, decode((short) ENCODED[88], (byte) ENCODED[103], (byte) ENCODED[0]), null);
          }

          @Override
          public void readException(final Exception exception) {
            handler.authenticationError();
          }
        });
      }
    });
  }

  /**
   * Reads the token with the old PIN and stores it under the new one, and storeRefreshToken
   * reports success to the handler. The old PIN is wiped either way; the new one is wiped only on
   * a failed read.
   */
  private void changeStoredPin(final char[] oldPin, final char[] newPin) {
    readRefreshToken(oldPin, new ReadCallback() {
      @Override
      public void readSuccess() {
        storeRefreshToken(newPin, authenticationHandler);
        CipherUtils.wipe(oldPin);
      }

      @Override
      public void readException(final Exception exception) {
        CipherUtils.wipe(oldPin);
        CipherUtils.wipe(newPin);
        authenticationHandler.authenticationException(exception);
      }
    });
  }

  /**
   * The token read for the current profile is put into the session's working slot before the
   * caller's callback runs, because the exchange and store steps take it from there.
   */
  private void readRefreshToken(final char[] pin, final ReadCallback readTokenHandler) {
    pinService.readToken(profileManager.getUserProfile(), pin, new DataReadCallback() {
      @Override
      public void readSuccess(final String token) {
        authStorage.setToken(token);
        readTokenHandler.readSuccess();
      }

      @Override
      public void readException(final Exception exception) {
        readTokenHandler.readException(exception);
      }
    });
  }

  /**
   * Stores the session's working token under the PIN for the current profile. On success it
   * removes the token from the session, resets the failed-attempt counter and reports the current
   * profile.
   */
  private void storeRefreshToken(final char[] pin, final MirovelAuthenticationHandler handler) {
    pinService.storeToken(profileManager.getUserProfile(), authStorage.getToken(), pin, new StorageCallback() {
      @Override
      public void storageSuccess() {
        authStorage.clearToken();
        pinFailures.createFirstStorage(profileManager.getUserProfile()).resetAttempts();
        handler.authenticationSuccess(profileManager.getUserProfile());
      }

      @Override
      public void storageError() {
        handler.authenticationError();
      }
    });
  }

  /**
   * Each call counts one failure. At the limit the fallback ends, the profile is removed and
   * too-many-failures is reported; otherwise the remaining count is passed to the handler.
   */
  private void handleInvalidPin(final MirovelAuthenticationHandler handler) {
    final AuthorizationAttemptsStorage remainingAttemptsCounter = pinFailures.createFirstStorage(profileManager.getUserProfile());
    remainingAttemptsCounter.incrementFailedAttempts();

    if (remainingAttemptsCounter.isFailedAttemptsLimitReached()) {
      fallbackInProgress = false;
      removeProfile(profileManager.getUserProfile());
      handler.authenticationErrorTooManyPinFailures();
    } else {
      handler.authenticationErrorInvalidGrant(remainingAttemptsCounter.getRemainingAttempts());
    }
  }

  /**
   * The old profile is removed and a new unique one made current. Scopes and handlers are read
   * into locals before registering, and the restart uses registerUser true so a new authorization
   * request follows.
   */
  private void requestReauthentication() {
    removeProfile(profileManager.getUserProfile());
    profileManager.setUserProfile(profileStore.generateUniqueProfile());
    final String[] scopes = this.scopes;
    final MirovelAuthenticationHandler handler = authenticationHandler;
    final MirovelInitAuthorizationHandler initAuthenticationHandler = this.initAuthenticationHandler;
    taskRunner.register(new RegistrationCallback() {
      @Override
      public void registrationSuccess() {
        startAuthentication(scopes, handler, initAuthenticationHandler, true);
      }

      @Override
      public void registrationErrorInvalidApplication() {
        handler.authenticationErrorInvalidApplication();
      }

      @Override
      public void registrationError() {
        handler.authenticationError();
      }

      @Override
      public void registrationErrorBadRequest() {
        handler.authenticationErrorClientRegistrationFailed();
      }
    });
  }

  /**
   * Without a current profile the callback gets requestError and no request is sent.
   */
  private void revokeToken(final String token, final RequestCallback callback) {
    final OAuthClientCredentials mirovelClient = clientProvider.getCredentials();
    final UserProfile userProfile = profileManager.getUserProfile();

    if (userProfile == null) {
      callback.requestError();
      return;
    }
    requestHandler.ˊ(mirovelClient, token, userProfile.getProfileId(), callback);
  }

  /**
   * Built from the app scheme and two decoded parts. The same value is used in the authorization
   * request and in the code exchange, and its last part is the host isUnhandledUri expects.
   */
  String redirectUri() {
    final byte encoded72 = (byte) ENCODED[14];
    return configModel.getAppScheme() + decode((short) 133, encoded72, encoded72) + decode((short) 61, (byte) (decodeSeed + 3), (byte) ENCODED[78]);
  }

  /**
   * A current profile is required; its id is read without a null check. The PIN paths pass a null
   * code.
   */
  private void requestClientToken(final MirovelClientAuthenticationHandler handler, final String redirectUri, final String code) {
    final OAuthClientCredentials mirovelClient = clientProvider.getCredentials();
    final String profileId = profileManager.getUserProfile().getProfileId();
    requestHandler.ˊ(mirovelClient, redirectUri, code, profileId, handler);
  }

  /**
   * Only the primary token is dropped, unlike logout. The revoke runs before the current profile
   * is reset, so it can still read that profile's id; its outcome is ignored.
   */
  private void clearSession() {
    final String token = authStorage.getAccessToken();
    authStorage.setPrimary((AccessToken) null);

    if (token != null && !token.isEmpty()) {
      revokeToken(token, new RequestCallback() {
        @Override
        public void requestSuccess() {

        }

        @Override
        public void requestError() {

        }
      });
      profileManager.setUserProfile(null);
    }
  }

  /**
   * The session token and current profile are dropped only when the profile is the current one.
   * Attempt counters and the profile record are deleted in every case.
   */
  public void removeProfile(final UserProfile profile) {
    if (profileManager.isCurrentUserProfile(profile)) {
      authStorage.setPrimary((AccessToken) null);
      profileManager.setUserProfile(null);
    }
    pinFailures.deleteAll(profile);
    profileStore.deleteProfile(profile);
  }

  /**
   * T is inferred as unchecked at the call site, so any throwable, checked or not, leaves without
   * a throws clause. The RuntimeException return type lets callers write throw rethrow(...), so
   * the compiler treats the path as ending.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Inner class so it can read the pending handler and profile and set the fallback flag of the
   * enclosing manager.
   */
  public final class FallbackHandler implements MirovelAuthenticatorFallbackHandler {

    private FallbackHandler() {}

    /**
     * Does nothing without a pending flow or a fingerprint token for the current profile.
     * Otherwise it closes the popup, sets the fallback flag so the next startAuthentication goes
     * to the PIN, and continues on the PIN path.
     */
    @Override
    public void triggerFallback() {
      if (authenticationHandler == null) {
        return;
      }
      if (fingerprintService.hasToken(profileManager.getUserProfile())) {
        clearAuthenticationState();
        DialogRegistry.getInstance().getFingerprintDialog().closeFingerprintPopup();
        fallbackInProgress = true;
        final MirovelAuthenticationHandler handler = authenticationHandler;
        DialogRegistry.getInstance().getCurrentPinDialog().getCurrentPin(profileManager.getUserProfile(), new MirovelPinProvidedHandler() {
          @Override
          public void onPinProvided(final char[] pin) {
            authenticateWithFingerprintPin(handler, pin);
          }
        });
      }
    }
  }
}
