/*
 * Process-wide registry of the dialog implementations, held in a singleton that is created lazily.
 * setInstance must run before getInstance returns anything but null. The PIN dialogs are returned
 * as stored, while each confirmation getter wraps the stored selector or PIN dialog in a new base
 * object on every call.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

public class DialogProvider {

    private MirovelCreatePinDialog mirovelCreatePinDialog;

    private MirovelCurrentPinDialog mirovelCurrentPinDialog;

    private ConfirmationDialog confirmationDialog;

    private ConfirmationWithPin confirmationWithPinDialog;

    private ConfirmationDialogSelector confirmationDialogSelector;

    private static DialogProvider instance;

    private DialogProvider() {}

    public void setMirovelCreatePinDialog(MirovelCreatePinDialog dialog) {
        mirovelCreatePinDialog = dialog;
    }

    public MirovelCreatePinDialog getMirovelCreatePinDialog() {
        return mirovelCreatePinDialog;
    }

    public void setMirovelCurrentPinDialog(MirovelCurrentPinDialog dialog) {
        mirovelCurrentPinDialog = dialog;
    }

    public MirovelCurrentPinDialog getMirovelCurrentPinDialog() {
        return mirovelCurrentPinDialog;
    }

    public void setConfirmationDialog(ConfirmationDialog dialog) {
        confirmationDialog = dialog;
    }

    /**
     * Each call builds a new wrapper bound to the selector set at that moment, so a selector set
     * later does not reach wrappers already handed out; a null selector makes their showDialog
     * fail.
     */
    public ConfirmationDialogBase getConfirmationDialog() {
        ConfirmationDialogBase confirmationDialogBase = new ConfirmationDialogBase();
        confirmationDialogBase.setConfirmationDialogSelector(confirmationDialogSelector);
        return confirmationDialogBase;
    }

    public void setConfirmationWithPinDialog(ConfirmationWithPin dialog) {
        confirmationWithPinDialog = dialog;
    }

    /**
     * Like the plain confirmation getter, this wraps the current stored dialog in a new object on
     * each call.
     */
    public ConfirmationWithPinDialogBase getConfirmationWithPinDialog() {
        ConfirmationWithPinDialogBase confirmationWithPinDialogBase = new ConfirmationWithPinDialogBase();
        confirmationWithPinDialogBase.setConfirmationWithPinDialog(confirmationWithPinDialog);
        return confirmationWithPinDialogBase;
    }

    public ConfirmationDialogSelector getConfirmationDialogSelector() {
        return confirmationDialogSelector;
    }

    public void setConfirmationDialogSelector(ConfirmationDialogSelector confirmationDialogSelector) {
        this.confirmationDialogSelector = confirmationDialogSelector;
    }

    /**
     * Returns null until setInstance has been called.
     */
    public static DialogProvider getInstance() {
        return instance;
    }

    public static void setInstance() {
        // The null check keeps a repeat call from replacing the existing instance and its
        // registered dialogs.
        if (instance == null) instance = new DialogProvider();
    }
}
