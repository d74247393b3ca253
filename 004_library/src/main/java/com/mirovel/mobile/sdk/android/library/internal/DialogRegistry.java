/*
 * Keeps one process-wide holder for the PIN-creation, current-PIN and fingerprint dialogs, the PIN
 * and fingerprint confirmations, and the selector given to confirmation helpers. getInstance()
 * returns null until init() has run. Each setter replaces the stored reference, and each getter
 * returns null until its setter has been called.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogBase;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogSelector;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithFingerprint;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPin;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCurrentPinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelFingerprintDialog;

public final class DialogRegistry {

    /**
     * Stays null until init() runs, because getInstance() never creates it.
     */
    private static DialogRegistry instance;

    private MirovelCreatePinDialog createPinDialog;
    private MirovelCurrentPinDialog currentPinDialog;
    private MirovelFingerprintDialog fingerprintDialog;

    private ConfirmationWithPin pinConfirmation;
    private ConfirmationWithFingerprint fingerprintConfirmation;

    /**
     * Has no getter; callers reach it only through createConfirmationHelper.
     */
    private ConfirmationDialogSelector confirmationDialogSelector;

    private DialogRegistry() {
        // singleton
    }

    public final void setCreatePinDialog(final MirovelCreatePinDialog createPinDialog) {
        this.createPinDialog = createPinDialog;
    }

    public final MirovelCreatePinDialog getCreatePinDialog() {
        return createPinDialog;
    }

    public final void setCurrentPinDialog(final MirovelCurrentPinDialog currentPinDialog) {
        this.currentPinDialog = currentPinDialog;
    }

    public final MirovelCurrentPinDialog getCurrentPinDialog() {
        return currentPinDialog;
    }

    public final void setFingerprintDialog(final MirovelFingerprintDialog fingerprintDialog) {
        this.fingerprintDialog = fingerprintDialog;
    }

    public final MirovelFingerprintDialog getFingerprintDialog() {
        return fingerprintDialog;
    }

    /**
     * Creates a new confirmation helper that uses the registered confirmation dialog selector.
     */
    public final ConfirmationDialogBase createConfirmationHelper() {
        // Builds a fresh helper on every call, so callers never share one. The helper gets
        // whatever selector is stored at that moment, which is null if
        // setConfirmationDialogSelector has not run yet.
        ConfirmationDialogBase confirmationHelper = new ConfirmationDialogBase();
        confirmationHelper.setConfirmationDialogSelector(confirmationDialogSelector);
        return confirmationHelper;
    }

    public final void setPinConfirmation(final ConfirmationWithPin pinConfirmation) {
        this.pinConfirmation = pinConfirmation;
    }

    public final ConfirmationWithPin getPinConfirmation() {
        return pinConfirmation;
    }

    public final void setFingerprintConfirmation(final ConfirmationWithFingerprint fingerprintConfirmation) {
        this.fingerprintConfirmation = fingerprintConfirmation;
    }

    public final ConfirmationWithFingerprint getFingerprintConfirmation() {
        return fingerprintConfirmation;
    }

    public final void setConfirmationDialogSelector(final ConfirmationDialogSelector confirmationDialogSelector) {
        this.confirmationDialogSelector = confirmationDialogSelector;
    }

    public static DialogRegistry getInstance() {
        return instance;
    }

    /**
     * Creates the instance only on the first call. Later calls keep the existing one, so dialogs
     * registered earlier survive a repeated init().
     */
    public static void init() {
        if (instance == null) {
            instance = new DialogRegistry();
        }
    }
}
