/*
 * Holds the process-wide dialog implementations in one shared instance and hands out confirmation
 * wrappers built around them. getInstance returns null until setInstance has run. The dialogs must
 * be registered through the setters before the matching getters are used. The PIN dialogs and the
 * selector are returned as stored, while the two confirmation getters build a new wrapper on each
 * call.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

public class DialogProvider {

    private MirovelCreatePinDialog mirovelCreatePinDialog;
    private MirovelCurrentPinDialog mirovelCurrentPinDialog;
    private ConfirmationDialogSelector confirmationDialogSelector;
    private ConfirmationDialog confirmationDialog;
    private ConfirmationWithPin confirmationWithPin;
    /**
     * Created lazily by setInstance and never replaced once set.
     */
    private static DialogProvider instance;

    private DialogProvider() {}

    public void setMirovelCreatePinDialog(MirovelCreatePinDialog mirovelCreatePinDialog) {
        this.mirovelCreatePinDialog = mirovelCreatePinDialog;
    }

    public MirovelCreatePinDialog getMirovelCreatePinDialog() {
        return mirovelCreatePinDialog;
    }

    public void setMirovelCurrentPinDialog(MirovelCurrentPinDialog mirovelCurrentPinDialog) {
        this.mirovelCurrentPinDialog = mirovelCurrentPinDialog;
    }

    public MirovelCurrentPinDialog getMirovelCurrentPinDialog() {
        return mirovelCurrentPinDialog;
    }

    public void setConfirmationDialog(ConfirmationDialog confirmationDialog) {
        this.confirmationDialog = confirmationDialog;
    }

    public ConfirmationDialogBase getConfirmationDialog() {
        // The wrapper copies the selector reference at this point, so a later
        // setConfirmationDialogSelector does not affect wrappers already handed out.
        ConfirmationDialogBase confirmationDialogBase = new ConfirmationDialogBase();
        confirmationDialogBase.setConfirmationDialogSelector(confirmationDialogSelector);

        return confirmationDialogBase;
    }

    public void setConfirmationWithPinDialog(ConfirmationWithPin confirmationWithPin) {
        this.confirmationWithPin = confirmationWithPin;
    }

    public ConfirmationWithPinDialogBase getConfirmationWithPinDialog() {
        ConfirmationWithPinDialogBase confirmationWithPinDialogBase = new ConfirmationWithPinDialogBase();
        confirmationWithPinDialogBase.setConfirmationWithPinDialog(confirmationWithPin);

        return confirmationWithPinDialogBase;
    }

    public ConfirmationDialogSelector getConfirmationDialogSelector() {
        return confirmationDialogSelector;
    }

    public void setConfirmationDialogSelector(ConfirmationDialogSelector confirmationDialogSelector) {
        this.confirmationDialogSelector = confirmationDialogSelector;
    }

    public static DialogProvider getInstance() {
        return instance;
    }

    public static void setInstance() {
        // Repeated calls keep the first instance and the dialogs registered on it.
        if (instance == null) {
            instance = new DialogProvider();
        }
    }
}
