/*
 * Delivers a confirmed PIN as a char array, or reports that entry was canceled.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface PinConfirmationHandler {

    void confirmed(char [] pin);

    void canceled();
}
