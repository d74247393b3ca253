/*
 * Shows a numeric, masked PIN entry dialog and hands the typed digits, as a char array, to the
 * caller's handler when the positive button is pressed. Rule failures are reported as long toasts.
 * Each showDialog call builds a fresh dialog from the Context held at that moment, which
 * setContext can replace. The title and button texts are rebuilt at run time from the byte table
 * by decode.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Shows a PIN dialog with an EditText for entering the PIN.
 */
public class PinDialog implements PinDialogInterface {

  private Context  context = null;
  private AlertDialog.Builder          alertBuilder = null;
  private static final byte[] ENCODED_STRINGS = {54, -36, 89, 15, -32, -12, 7, -52, -27, -30, 81, -80, -17, 76, -33, 19, -3};

	
	public PinDialog(Context context) {
    this.context = context;
	}

  /**
   * Builds a new dialog on each call, keeping its builder in a field, and shows it.
   */
  @Override
  public void showDialog(final PinDialogHandler pinDialogHandler, final String dialogMessage) {

    alertBuilder = new AlertDialog.Builder(context);
    alertBuilder.setTitle(decode(34, 0, 8).intern());
    alertBuilder.setMessage(dialogMessage);

    final EditText input = new EditText(context);
    // The password variation of number input is only set on SDK 11 and later; older devices get
    // plain number input.
    if (Build.VERSION.SDK_INT >= 11) {
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    } else {
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
    }
    InputFilter[] filterArray = new InputFilter[1];
    // Input is capped at five characters, and PinDialogBase rejects entries shorter than
    // minPinLength, which is also five by default, so with the defaults only full five-digit PINs
    // pass.
    filterArray[0] = new InputFilter.LengthFilter(5);
    input.setFilters(filterArray);

    alertBuilder.setView(input);
    int start = -ENCODED_STRINGS[14];
    int offset = ENCODED_STRINGS[6] - 1;
    alertBuilder.setPositiveButton(decode(start, offset, offset + 3).intern(), new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Copies exactly as many chars as were typed into a new array, so an empty field gives
            // a zero-length array rather than null.
            char[] pin = new char[input.getText().length()];
            input.getText().getChars(0, pin.length, pin, 0);
            pinDialogHandler.pinProvided(pin);
        }
    });
    alertBuilder.show();
  }
  
  @Override
  public void setContext(Context context) {
    this.context = context;
  }

  /**
   * The rule failures are shown as a toast, as PinDialogBase shows a PIN that is too short.
   */
  @Override
  public void pinBlackListed(String dialogMessage) {
    Toast.makeText(context, dialogMessage, Toast.LENGTH_LONG).show();
  }

  @Override
  public void pinShouldNotBeASequence(String dialogMessage) {
    Toast.makeText(context, dialogMessage, Toast.LENGTH_LONG).show();
  }

  @Override
  public void pinShouldNotUseSimilarDigits(String dialogMessage, int similar) {
    // The decoded text and then the similar count are appended to the caller's message.
    Toast.makeText(context, dialogMessage + decode(0, 1, 0).intern() + similar, Toast.LENGTH_LONG).show();
  }

  // Rebuilds a string from the running differences stored in ENCODED_STRINGS
  private static String decode(int start, int offset, int lengthReduction) {
    // The first char is start plus 46, and each following char subtracts the next table byte plus
    // 7, reading from index 2*offset+4, for 11 - lengthReduction chars in all. The String(byte[],
    // int) constructor with hibyte 0 turns each byte into the low half of a char.
    int value = start + 46;
    int length = 11 - lengthReduction;
    int index = 2 * offset + 4;
    byte[] result = new byte[length];
    int pos = 0;
    // Reduced by one so the loop stops after writing the last index, without reading a delta past
    // it.
    length--;
    while (true) {
      result[pos] = (byte) value;
      if (pos == length) {
        return new String(result, 0);
      }
      byte delta = ENCODED_STRINGS[index];
      pos++;
      index++;
      value = value + -delta - 7;
    }
  }
}
