/*
 * Declares no methods; StandardAlert implements it only as a type marker.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

public interface ConfirmationDialogInterface {
}
