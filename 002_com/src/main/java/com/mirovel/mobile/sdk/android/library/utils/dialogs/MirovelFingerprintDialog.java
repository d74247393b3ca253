/*
 * Contract for a fingerprint popup: show it, react to input, close it.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

public interface MirovelFingerprintDialog {

    void showFingerprintPopup();

    void onFingerprintReceived();

    void closeFingerprintPopup();
}
