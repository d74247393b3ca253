/*
 * Process-wide registry for the SDK's dialog implementations: the PIN creation, current PIN,
 * fingerprint, PIN confirmation and fingerprint confirmation dialogs, plus the
 * ConfirmationDialogSelector. Setters store each one and getters return it unchanged. The single
 * instance exists only after setInstance(), and getInstance() returns null until then.
 * getConfirmationDialog works differently: each call builds a new ConfirmationDialogBase wired to
 * whichever selector is set at that moment.
 */
package com.mirovel.mobile.sdk.android.library.internal.utils.dialogs;

import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogSelector;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithFingerprint;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPin;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCurrentPinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelFingerprintDialog;

public class DialogProvider {

    private MirovelCreatePinDialog mirovelCreatePinDialog;
    private MirovelCurrentPinDialog mirovelCurrentPinDialog;
    private MirovelFingerprintDialog mirovelFingerprintDialog;
    private ConfirmationDialog confirmationDialog;
    private ConfirmationWithPin confirmationWithPin;
    private ConfirmationWithFingerprint confirmationWithFingerprint;
    
    private ConfirmationDialogSelector confirmationDialogSelector;

    /**
     * Set once by setInstance and never replaced or cleared by this class.
     */
    private static DialogProvider instance = null;

    /**
     * Private, so setInstance is the only way an instance gets created.
     */
    private DialogProvider() {
    }

    public void setMirovelCreatePinDialog(final MirovelCreatePinDialog mirovelCreatePinDialog) {
        this.mirovelCreatePinDialog = mirovelCreatePinDialog;
    }

    public MirovelCreatePinDialog getMirovelCreatePinDialog() {
        return this.mirovelCreatePinDialog;
    }

    public void setMirovelCurrentPinDialog(final MirovelCurrentPinDialog mirovelCurrentPinDialog) {
        this.mirovelCurrentPinDialog = mirovelCurrentPinDialog;
    }

    public MirovelCurrentPinDialog getMirovelCurrentPinDialog() {
        return this.mirovelCurrentPinDialog;
    }

    public void setMirovelFingerprintDialog(final MirovelFingerprintDialog mirovelFingerprintDialog) {
        this.mirovelFingerprintDialog = mirovelFingerprintDialog;
    }

    public MirovelFingerprintDialog getMirovelFingerprintDialog() {
        return this.mirovelFingerprintDialog;
    }

    public void setConfirmationDialog(final ConfirmationDialog confirmationDialog) {
        this.confirmationDialog = confirmationDialog;
    }

    /**
     * Each call returns a separate object that holds the current selector. A selector set later
     * does not reach dialogs already returned, and a null selector makes showDialog on the result
     * throw.
     */
    public ConfirmationDialogBase getConfirmationDialog() {
        ConfirmationDialogBase result = new ConfirmationDialogBase();
        result.setConfirmationDialogSelector(confirmationDialogSelector);
        return result;
    }

    public void setConfirmationWithPinDialog(final ConfirmationWithPin confirmationWithPin) {
        this.confirmationWithPin = confirmationWithPin;
    }

    public ConfirmationWithPin getConfirmationWithPinDialog() {
        return this.confirmationWithPin;
    }

    public void setConfirmationWithFingerprintDialog(final ConfirmationWithFingerprint confirmationWithFingerprint) {
        this.confirmationWithFingerprint = confirmationWithFingerprint;
    }

    public ConfirmationWithFingerprint getConfirmationWithFingerprintDialog() {
        return this.confirmationWithFingerprint;
    }
    
    public ConfirmationDialogSelector getConfirmationDialogSelector() {
		return confirmationDialogSelector;
	}
    
    /**
     * Affects only confirmation dialogs fetched after this call.
     */
    public void setConfirmationDialogSelector(ConfirmationDialogSelector confirmationDialogSelector) {
		this.confirmationDialogSelector = confirmationDialogSelector;
	}

    /**
     * Returns null unless setInstance has run first.
     */
    public static DialogProvider getInstance() {
        return instance;
    }

    /**
     * Repeated calls keep the first instance, so dialogs already registered on it remain in place.
     */
    public static void setInstance() {
        if (instance == null) {
            instance = new DialogProvider();
        }
    }
}
