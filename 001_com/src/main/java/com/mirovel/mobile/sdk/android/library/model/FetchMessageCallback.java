/*
 * Receives the transaction data that handleAuthenticationRequest fetched and has the handler
 * decrypt it. It then routes the user to a confirmation. For types that require a PIN, it resets
 * the attempt counter to zero and calls showConfirmation. Other types get a plain dialog whose
 * result ConfirmationHandler sends back. Network failures are only logged with the transaction id.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.util.Log;

import com.mirovel.mobile.sdk.android.library.model.entity.TransactionResponse;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class FetchMessageCallback implements Callback<Response> {

  final String transactionId;
  final AuthenticationRequestHandler handler;

  /**
   * The table decodeString reads as successive deltas.
   */
  private static final byte[] lookupData = new byte[] { 121, -77, 21, -110, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 78, -7, 15, 1, -17, 7, -1, -68, 84, 3, -17, 1, 3, 15, 1, -12, 16, -8, 1, 14, -88, 71, 0, 16, -16, 6, -2, 0, -55, -11, 34, -1, 16, 8, -8, 5, -10, 6, -6, -70, 85, -11, -2, -68, 75, 10, -3, 0, -77, 83, -12, 15, -2, 0, 0, 6, -13, -68, 69, 6, -4, -67, 79, 2, 6, -83, 83, -12, 15, 3, -8, 9, -83, 74, 6, -77, 66, -64, 87, -20, 12, -2, -4, -67, 78, 3, -12, 8, 4, -6, -68, 66, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 83, -12, 13, 5, -15, 15, 2, -71, -11, 74, -1, 8, 2, 4, -8, 6, -6, -70, 85, -11, -2, -68, 81, 6, -1, -10, -71, 78, -7, 15, 1, -17, 7, -1, -25, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -32, 35, -10, 2, 8, 28, 9, 4, -6, 0, -67, 85, -4, -78, 71, 0, 16, -16, 6, -71, 66, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 78, -7, 15, 1, -17, 7, -1, -56, -11 };
  private static int lookupSeed = 90;

  // Decodes a string from this callback's byte table.
  private static String decodeString(final byte opcode, final int value, final short offset) {
    // Reading starts at offset plus 4, the length is 111 minus opcode and the first code is value
    // plus 58. Each further code adds the next entry minus 1. Results are interned.
    int lookup_index = offset + 4;
    final int size = 111 - opcode;
    int next_code = value + 58;
    final byte[] result = new byte[size];
    int fill = 0;
    while (true) {
      result[fill] = (byte) next_code;
      if (fill == size - 1) {
        return new String(result, 0).intern();
      }
      next_code = next_code + lookupData[lookup_index] - 1;
      lookup_index++;
      fill++;
    }
  }

  FetchMessageCallback(final AuthenticationRequestHandler handler, final String transactionId) {
    this.handler = handler;
    this.transactionId = transactionId;
  }

  @Override
  public final void success(final Response o, final Response response) {
    Log.d(decodeString((byte) (lookupSeed + 2), (byte) lookupData[9], (short) 155),
        decodeString((byte) lookupData[94], (byte) lookupData[9], (short) lookupData[5]) + transactionId);

    TransactionResponse authenticationRequest;
    // Null covers every read, parse and decryption failure in the handler, so no dialog appears
    // and the server gets no answer for this transaction.
    if ((authenticationRequest = handler.parseAuthenticationRequest(response.getBody())) == null) {
      Log.e(decodeString((byte) (lookupSeed + 2), (byte) lookupData[9], (short) 155),
          decodeString((byte) lookupData[5], (byte) lookupData[8], (short) 44));
      return;
    }
    if (authenticationRequest.getType().isPinRequired()) {
      final String txId = authenticationRequest.getTransactionId();
      // Reset to 0 before the first dialog, so a re-delivered request for the same id starts its
      // PIN count over; PinReadHandler adds one per submitted PIN.
      handler.attempts.put(txId, 0);
      handler.showConfirmation(authenticationRequest);
    } else {
      // Non-PIN types skip both the session check in showConfirmation and the attempts map.
      DialogProvider.getInstance().getConfirmationDialog().showDialog(
          authenticationRequest.getMessage(),
          authenticationRequest.getType().getTitle(),
          new ConfirmationHandler(handler, authenticationRequest));
    }
  }

  @Override
  public final void failure(final RetrofitError error) {
    Log.w(decodeString((byte) (lookupSeed + 2), (byte) lookupData[9], (short) 155),
        decodeString((byte) lookupData[39], (byte) lookupData[98],
            (short) (lookupData[98] | 161)) + transactionId + decodeString((byte) 109, (byte) lookupData[5],
            (short) (lookupData[5] | 154)) + error.getMessage());
  }
}
