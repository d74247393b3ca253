/*
 * Shows an AlertDialog with an optional title, a message and one or two buttons, and routes clicks
 * to the caller's AlertHandler. As a BroadcastReceiver, it also accepts an Intent whose type
 * matches a decoded string, reads a decoded boolean extra, and calls the positive or negative
 * method of the handler stored by the latest showAlert call. showAlert does not read the
 * userProfile argument.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Simple alert screen
 */
public class StandardAlert extends BroadcastReceiver implements AlertInterface, ConfirmationDialogInterface {

    private Context       context = null;
    /**
     * Written by each showAlert call and read only by onReceive; the click listeners use the final
     * parameter instead.
     */
    private AlertHandler alertHandler  = null;
    private static final byte[] ENCODED_STRINGS = {29, -26, -96, 75, -7, -7, 3, 14, 6, 5, -17, 14, 65, 0, -8, 3, 3, 6, -4, -59, 68,
            6, -1, -10, -58, 53, 14, 6, 5, -17, 14, -68, 68, -14, 20, -11};

    public StandardAlert(Context context) {
        this.context = context;
    }

    @Override
    public void showAlert(String title, String message, UserProfile userProfile, String positiveButtonText, final String negativeButtonText, final AlertHandler alertHandler) {

        this.alertHandler = alertHandler;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        // A null title leaves the dialog untitled, while the message is set on every call.
        if (title != null) {
            alertDialog.setTitle(title);
        }

        alertDialog.setMessage(message);

        alertDialog.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(alertHandler != null) {
                    alertHandler.alertPositiveClick();
                }
            }
        });

        // With a null negative label, the dialog has only the positive button.
        if(negativeButtonText != null) {
            alertDialog.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(alertHandler != null) {
                        alertHandler.alertNegativeClick();
                    }
                }
            });
        }

        alertDialog.show();

    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Both the Intent type and the extra name are decoded from the table. A missing extra
        // defaults to false and so takes the negative branch.
        if (intent.getType().equals(decode(-ENCODED_STRINGS[22], ENCODED_STRINGS[13], -ENCODED_STRINGS[22]).intern())) {
          boolean dialogResult = intent.getBooleanExtra(decode(ENCODED_STRINGS[13], -ENCODED_STRINGS[22], ENCODED_STRINGS[13]).intern(), false);

          if (dialogResult == true) {
            // Positive action
            alertHandler.alertPositiveClick();
          } else {
            // Negative action
            alertHandler.alertNegativeClick();
          }
        }
    }

    // Rebuilds a string from the running differences stored in ENCODED_STRINGS
    private static String decode(int start, int offset, int size) {
        // The length is size*16+9, the first char is 111 - start*64 and reading starts at 12 -
        // offset*8; each step adds the next byte minus one. Because of the shifts, a change of one
        // in an argument moves the result far.
        int length = (size << 4) + 9;
        int value = 111 - (start << 6);
        int index = 12 - (offset << 3);
        byte[] result = new byte[length];
        int pos = 0;
        length--;
        while (true) {
            result[pos] = (byte) value;
            if (pos == length) {
                return new String(result, 0);
            }
            pos++;
            byte delta = ENCODED_STRINGS[index];
            index++;
            value = value + delta - 1;
        }
    }
}
