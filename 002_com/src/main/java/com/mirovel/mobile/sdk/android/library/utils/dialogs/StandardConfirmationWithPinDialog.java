/*
 * Shows a titled dialog with a masked PIN field, capped at five digits, and two decoded button
 * labels. The positive button passes the typed PIN to the handler, and the negative button calls
 * its negative callback. attemptCount, maxAllowedAttempts and userProfile are accepted but not
 * read here. Each call builds a new dialog from the Context last given through the constructor or
 * setContext.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

public class StandardConfirmationWithPinDialog implements ConfirmationWithPin {

    private Context context;
    private static final byte[] ENCODED_STRINGS = {97, -92, -114, -125, 5, 3, -12, 12, -1, -6};

    public StandardConfirmationWithPinDialog(Context context) {
        this.context = context;
    }

    @Override
    public void showConfirmation(final String title, final String dialogMessage, final UserProfile userProfile, final int attemptCount, final int maxAllowedAttempts, final ConfirmationWithPinHandler confirmationWithPinHandler) {

        AlertDialog.Builder alertBuilder = null;
        alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(dialogMessage);

        final EditText input = new EditText(context);
        // Uses the same input setup as PinDialog: masked digits from SDK 11 on, plain digits
        // before.
        if (Build.VERSION.SDK_INT >= 11) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        } else {
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        final InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(5);
        input.setFilters(filterArray);

        alertBuilder.setView(input);
        int positiveKey = -ENCODED_STRINGS[8];
        // The listener copies as many chars as were typed, up to five.
        alertBuilder.setPositiveButton(decode(positiveKey, positiveKey, positiveKey).intern(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
        final char[] pin = new char[input.getText().length()];
        input.getText().getChars(0, pin.length, pin, 0);
        // Unlike PinDialogBase, this makes no length check, so an empty or short PIN reaches the
        // handler as typed.
        confirmationWithPinHandler.confirmationPositiveClick(pin);
      }
    });

        // Derived from the same table byte as positiveKey, so changing that byte changes both
        // labels.
        int negativeKey = ENCODED_STRINGS[8] + 1;
        alertBuilder.setNegativeButton(decode(negativeKey, negativeKey, negativeKey).intern(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
        confirmationWithPinHandler.confirmationNegativeClick();
      }
    });
    alertBuilder.show();
  }

  @Override
  public void setContext(Context context) {
    this.context = context;
  }

  // Rebuilds a string from the running differences stored in ENCODED_STRINGS
  private static String decode(int start, int offset, int size) {
    // In both calls one value drives start, offset and size together. The first char is
    // start*12+67, reading starts at 5 - offset and the length is 6 - 4*size; each step subtracts
    // the next byte and adds one.
    int pos = -1;
    int index = 5 - offset;
    int value = start * 12 + 67;
    int length = 6 - 4 * size;
    byte[] result = new byte[length];
    length--;
    while (true) {
      pos++;
      result[pos] = (byte) value;
      if (pos == length) {
        return new String(result, 0);
      }
      byte delta = ENCODED_STRINGS[index];
      index++;
      value = value + -delta + 1;
    }
  }
}
