/*
 * Sits between callers and a PinDialogInterface. It enforces a minimum PIN length and, on request,
 * a second matching entry before a PIN reaches the caller's handler. A too-short entry or a
 * mismatch shows a decoded toast and reopens the dialog, so the caller's handler is only reached
 * with a PIN that passed these checks. The three rule-failure calls are forwarded unchanged to the
 * wrapped dialog, which is a PinDialog by default and can be replaced with setPinDialog.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;
import android.widget.Toast;

import java.util.Arrays;

import unnamed.u2bc;

/**
 * Wraps the PinDialog object and provides the PIN length check.
 */

public class PinDialogBase {

	/**
	 * Static and protected, so a change applies to every instance, and subclasses can adjust it.
	 */
	protected static int minPinLength = 5;

  private static final byte[] TOO_SHORT_ENCODED = {71, -90, 61, -37, -26, -6, 77, -88, 21, -19, 82, -85, 4, -1, 78, -84, 10,
          -8, -4, -3, 71, 11, -81, 3, 6, 3, -19, 13, 68, -85, 1, -8, 88, -66, -7, 5, -9, -6};
  private static final byte[] MISMATCH_ENCODED = {74, 70, -110, -96, 26, 6, -77, 88, -21, 19, -82, 79, 2, 6, -83, 85,
          -11, -2, -68, 84, -17, 13, -7, -56, -11, 81, -3, -6, -3, 19, -13, -68, 85, -1, 8, -88, 66,
          7, -5, 9, 6};

  private Context context = null;
  private PinDialogInterface pinDialog = null;
	
	public PinDialogBase(Context context) {
    this.context = context;
    // The wrapped dialog gets the same Context, which is the one this wrapper uses for its own
    // toasts.
    pinDialog = new PinDialog(context);
	}
  
	public void setPinDialog(PinDialogInterface pinDialog) {
    this.pinDialog = pinDialog;
  }

  public void pinBlackListed(String dialogMessage) {
    pinDialog.pinBlackListed(dialogMessage);
  }

  public void pinShouldNotBeASequence(String dialogMessage) {
    pinDialog.pinShouldNotBeASequence(dialogMessage);
  }

  public void pinShouldNotUseSimilarDigits(String dialogMessage, int similar) {
    pinDialog.pinShouldNotUseSimilarDigits(dialogMessage, similar);
  }

  public void showDialog(final PinDialogHandler pinDialogHandler, final String dialogMessage) {

    pinDialog.showDialog(new PinDialogInterface.PinDialogHandler() {
      @Override
      public void pinProvided(char[] pin) {
        // A too-short entry shows the toast and reopens the dialog with the original handler and
        // message; there is no retry limit.
        if(pin.length < minPinLength) {
        byte offset = TOO_SHORT_ENCODED[13];
        Toast.makeText(context,decodeTooShort(TOO_SHORT_ENCODED[30] - 1, offset, offset + 1).intern(),Toast.LENGTH_LONG).show();
								showDialog(pinDialogHandler, dialogMessage);
        } else {
                pinDialogHandler.pinProvided(pin);
        }
      }
    },dialogMessage);
	}

  public void showDialogWithConfirmation(final PinDialogHandler pinDialogHandler, final String dialogMessage, final String confirmMessage) {

    // Both prompts go through showDialog, so each entry must pass the length check first. With the
    // defaults, 12345 then 12345 reaches the caller, while 12345 then 12346 shows the mismatch
    // toast and restarts from the first prompt with dialogMessage.
    showDialog(new PinDialogHandler() {
				@Override
				public void pinProvided(final char[] firstPin) {
            showDialog(new PinDialogHandler() {
							@Override
							public void pinProvided(char[] secondPin) {
								if(Arrays.equals(secondPin,firstPin)) {
									u2bc.ˊ(firstPin);
									// The caller receives secondPin, not firstPin.
									pinDialogHandler.pinProvided(secondPin);
								} else {
									int factor = MISMATCH_ENCODED[33] + 1;
									Toast.makeText(context,decodeMismatch(factor, factor, factor).intern(),Toast.LENGTH_LONG).show();
									showDialogWithConfirmation(pinDialogHandler,dialogMessage,confirmMessage);
								}
							}
						},confirmMessage);
						}
		},dialogMessage);
	}

  // Rebuilds a string from the running differences stored in TOO_SHORT_ENCODED
  private static String decodeTooShort(int start, int offset, int size) {
    // Offset is raised by 4 and then by 1 before the first read, so the deltas start at the
    // original offset + 5. The length is 35 - 4*size and the first char is 80 - 3*start; each step
    // subtracts the next byte plus one.
    offset += 4;
    int length = 35 - 4 * size;
    int value = 80 - 3 * start;
    byte[] result = new byte[length];
    int pos = -1;
    length--;
    while (true) {
      pos++;
      result[pos] = (byte) value;
      offset++;
      if (pos == length) {
        return new String(result, 0);
      }
      value = value - TOO_SHORT_ENCODED[offset] - 1;
    }
  }

  // Rebuilds a string from the running differences stored in MISMATCH_ENCODED
  private static String decodeMismatch(int offset, int size, int start) {
    // Reads from index 3*offset+4. The first char is 4*start+80 and the length is 38 - 3*size;
    // each step adds the next byte minus one.
    int index = 3 * offset + 4;
    int value = 4 * start + 80;
    int length = 38 - 3 * size;
    byte[] result = new byte[length];
    int pos = 0;
    while (true) {
      result[pos++] = (byte) value;
      if (pos == length) {
        return new String(result, 0);
      }
      value = value + MISMATCH_ENCODED[index] - 1;
      index++;
    }
  }

  /**
   * Has the same shape as PinDialogInterface.PinDialogHandler but is a separate type, so
   * showDialog adapts between the two with an anonymous class.
   */
  public interface PinDialogHandler {

    public void pinProvided(char[] pin);
  }

  /**
   * Updates both this wrapper's toast Context and the wrapped dialog's Context, so the two stay in
   * step.
   */
  public void setContext(Context context) {
    this.context = context;
    pinDialog.setContext(context);
  }
}
