package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

public interface MirovelFingerprintDialog {

    /**
     * Shows the fingerprint popup.
     */
    void showFingerprintPopup(final UserProfile userProfile);

    /**
     * Called when fingerprint data are received.
     */
    void onFingerprintReceived();

    /**
     * Closes the fingerprint popup.
     */
    void closeFingerprintPopup();
}
