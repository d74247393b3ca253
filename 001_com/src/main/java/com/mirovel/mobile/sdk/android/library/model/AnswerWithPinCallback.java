/*
 * Handles the server's reply to an answer sent with a PIN. A success only writes a debug log
 * entry. A failure reopens the PIN dialog while the transaction's count in the handler's shared
 * attempts map is below its type's maximum, and otherwise only logs. PinReadHandler raises that
 * count; this class only reads it.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.util.Log;

import com.mirovel.mobile.sdk.android.library.model.entity.TransactionResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class AnswerWithPinCallback implements Callback<Response> {

  final TransactionResponse authenticationRequest;
  final AuthenticationRequestHandler handler;

  private static final byte[] lookupData = new byte[] { 3, 110, -14, 113, -52, 1, 12, 3, -9, -6, 11, 6, 2, -19, 11, -6, 1, 33, -34, 11, -1, -7, -25, 13, -1, -10, 7, 69, -84, 5, 79, -67, -12, 2, -3, 4, 7, -15, 15, 69, -65, -20, 1, 12, 3, -9, -6, 11, 6, 2, -19, 11, -6, 1, 78, -87, 14, -11, 12, 72, -80, 7, -5, 66, 12, -77, 12, -23, 88, -65, -11, 0, -3, -8, 18, 1, 68, -65, -19, 0, 15, -8, -3, -4, 1, 83, -82, 13, 4, -2, -5, 3, 1, 54, -45, -5, -4, 18, -13, 82, -83, 14, -9, 10, 68, -83, -2, 18, 0, -2, -14, 0, 13, -15, 9, 0, -13 };
  private static int lookupSeed = 29;

  // Decodes a string from this callback's byte table.
  private static String decodeString(final int opcode, final short value, final short offset) {
    // The length is 73 minus value and the first character code is 85 minus 20 times offset. Each
    // later code subtracts the next table entry, starting at index opcode plus 5, because the
    // index is raised before it is used.
    final int size = 73 - value;
    int next_code = 85 - (offset * 20);
    int lookup_index = opcode + 4;
    final byte[] result = new byte[size];
    int fill = 0;
    while (true) {
      result[fill] = (byte) next_code;
      lookup_index++;
      if (fill == size - 1) {
        return new String(result, 0);
      }
      fill++;
      next_code -= lookupData[lookup_index];
    }
  }

  AnswerWithPinCallback(final AuthenticationRequestHandler handler, final TransactionResponse authenticationRequest) {
    this.handler = handler;
    this.authenticationRequest = authenticationRequest;
  }

  @Override
  public final void success(final Response o, final Response response) {
    Log.d(decodeString((byte) lookupData[20], (byte) lookupData[93], (byte) lookupData[5]).intern(),
        decodeString((byte) (lookupData[68] + 1), (short) 49, (byte) lookupData[5]).intern());
  }

  @Override
  public final void failure(final RetrofitError error) {
    final String transactionId = authenticationRequest.getTransactionId();
    // A transaction with no entry counts as zero attempts.
    final int attemptsSoFar = handler.attempts.containsKey(transactionId) ? (Integer) handler.attempts.get(transactionId) : 0;

    // Example: with a maximum of 3 and two recorded attempts, 2 < 3 reopens the dialog. After the
    // third attempt 3 < 3 fails, so only a log entry is written and no further answer is sent.
    if (attemptsSoFar < authenticationRequest.getType().getMaxAttempts()) {
      handler.showConfirmation(authenticationRequest);
      return;
    }
    Log.d(decodeString((byte) lookupData[20], (byte) lookupData[93], (byte) lookupData[5]).intern(),
        decodeString((byte) (lookupSeed & 115), (byte) lookupData[71], (byte) lookupData[71]).intern());
  }
}
