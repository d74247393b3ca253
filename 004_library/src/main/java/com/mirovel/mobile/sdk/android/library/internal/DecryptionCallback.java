/*
 * Receives the hex result of CryptoHelper.decrypt, or the security exception that stopped it.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import java.security.GeneralSecurityException;

public interface DecryptionCallback {
    void decryptionSuccess(final String value);

    void decryptionError(GeneralSecurityException e);
}
