/*
 * Keeps the OAuth client id, client secret and an encrypted flag under three
 * SharedPreferencesStorage keys, and mirrors the last set loaded or stored in the
 * oAuthClientCredentials field. storeClientCredentials writes the keys from a DCRResponse,
 * decrypting the secret first when the response marks it encrypted, so storage always holds the
 * plain secret. getClientCredentialsFromStorage rebuilds the object from those keys, and
 * getClientCredentialsOptionallyEncrypted encrypts the secret again for callers when the flag is
 * set. removeClientCredentials clears the keys, and dropClientCredentials also clears the field.
 */
package com.mirovel.mobile.sdk.android.library.internal.service;

import android.util.Log;

import com.mirovel.mobile.sdk.android.library.internal.model.entity.DCRResponse;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OAuthClientCredentials;
import com.mirovel.mobile.sdk.android.library.internal.security.ClientSecretCryptoUtility;
import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;
import com.mirovel.mobile.sdk.android.library.internal.utils.StringUtils;

import javax.inject.Inject;

public class OAuthCredentialsService {

  /**
   * Tag used when dropClientCredentials logs a storage failure.
   */
  static final String TAG = OAuthCredentialsService.class.getSimpleName();
  private static final String SHARED_PREFERENCES_CLIENT_CREDENTIALS_CLIENT_ID = "mirovelClientCredentialsClientId";
  private static final String SHARED_PREFERENCES_CLIENT_CREDENTIALS_CLIENT_SECRET = "mirovelClientCredentialsClientSecret";
  /**
   * Key for the flag recording whether the server sent the secret encrypted; the secret stored
   * beside it is always the plain one.
   */
  private static final String SHARED_PREFERENCES_CLIENT_CREDENTIALS_CLIENT_SECRET_ENCRYPTED = "mirovelClientCredentialsClientSecretEncrypted";

  private final SharedPreferencesStorage storage;

  /**
   * Cache of the last credentials loaded or stored; each storage read that finds both strings
   * overwrites it, and dropClientCredentials sets it to null.
   */
  private OAuthClientCredentials oAuthClientCredentials;

  @Inject
  public OAuthCredentialsService(final SharedPreferencesStorage storage) {
    this.storage = storage;
  }

  /**
   * Returns true at once when the cache is set; otherwise it reads storage, and that read also
   * fills the cache when both strings are present.
   */
  public boolean isRegistered() {
    return oAuthClientCredentials != null
        || getClientCredentialsFromStorage() != null;
  }

  /**
   * Checks storage only and ignores the cache, so after removeClientCredentials alone this returns
   * true while isRegistered can still return true from the cache.
   */
  public boolean isNotRegistered() {
    return getClientCredentialsFromStorage() == null;
  }

  /**
   * Reloads from storage on every call, refreshing the cache, and returns null when nothing is
   * stored. When the flag is set, the caller gets a new object whose secret is encrypted with
   * ClientSecretCryptoUtility, while the cache keeps the plain secret; otherwise the cached object
   * itself is returned.
   */
  public OAuthClientCredentials getClientCredentialsOptionallyEncrypted() {
    oAuthClientCredentials = getClientCredentialsFromStorage();
    if (oAuthClientCredentials == null) {
      return null;
    }

    if (oAuthClientCredentials.isClientSecretEncrypted()) {
      return new OAuthClientCredentials(oAuthClientCredentials.getClientId(),
          ClientSecretCryptoUtility.encrypt(oAuthClientCredentials.getClientSecret()),
          oAuthClientCredentials.isClientSecretEncrypted());
    } else {
      return oAuthClientCredentials;
    }
  }

  public OAuthClientCredentials getClientCredentialsFromStorage() {
    String clientId = storage.loadStringFromStorage(SHARED_PREFERENCES_CLIENT_CREDENTIALS_CLIENT_ID);
    String clientSecret = storage.loadStringFromStorage(SHARED_PREFERENCES_CLIENT_CREDENTIALS_CLIENT_SECRET);
    boolean clientSecretEncrypted = storage.loadBooleanFromStorage(SHARED_PREFERENCES_CLIENT_CREDENTIALS_CLIENT_SECRET_ENCRYPTED, false);

    // A missing or empty id or secret counts as not registered, and in that case the cache is left
    // as it was.
    if (StringUtils.isEmpty(clientId) || StringUtils.isEmpty(clientSecret)) {
      return null;
    }

    oAuthClientCredentials = new OAuthClientCredentials(clientId, clientSecret, clientSecretEncrypted);
    return oAuthClientCredentials;
  }

  public void storeClientCredentials(final DCRResponse clientCredentials) {
    String clientSecret;

    // If credentials are encrypted decrypt them and store the plain clientSecret in memory
    if (clientCredentials.isClientSecretEncrypted()) {
      clientSecret = ClientSecretCryptoUtility.decrypt(clientCredentials.getClientSecret());
    } else {
      clientSecret = clientCredentials.getClientSecret();
    }

    storage.addStringToStorage(SHARED_PREFERENCES_CLIENT_CREDENTIALS_CLIENT_ID, clientCredentials.getClientId());
    storage.addStringToStorage(SHARED_PREFERENCES_CLIENT_CREDENTIALS_CLIENT_SECRET, clientSecret);
    // The flag is stored exactly as received, so later reads know to encrypt the plain secret
    // again before handing it out.
    storage.addBooleanToStorage(SHARED_PREFERENCES_CLIENT_CREDENTIALS_CLIENT_SECRET_ENCRYPTED,
        clientCredentials.isClientSecretEncrypted());

    oAuthClientCredentials = new OAuthClientCredentials(clientCredentials.getClientId(), clientSecret,
        clientCredentials.isClientSecretEncrypted());
  }

  /**
   * Removes the keys but logs rather than rethrows if storage fails; the finally block clears the
   * cache in either case.
   */
  public void dropClientCredentials() {
    try {
      removeClientCredentials();
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
    } finally {
      oAuthClientCredentials = null;
    }
  }

  public void removeClientCredentials() {
    storage.removeFromStorage(SHARED_PREFERENCES_CLIENT_CREDENTIALS_CLIENT_ID);
    storage.removeFromStorage(SHARED_PREFERENCES_CLIENT_CREDENTIALS_CLIENT_SECRET);
    storage.removeFromStorage(SHARED_PREFERENCES_CLIENT_CREDENTIALS_CLIENT_SECRET_ENCRYPTED);
  }
}
