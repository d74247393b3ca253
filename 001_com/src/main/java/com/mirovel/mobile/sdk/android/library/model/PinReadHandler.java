/*
 * Continues a PIN confirmation once the refresh token has been read with the entered PIN. It
 * counts the attempt in the handler's shared attempts map and encrypts both the transaction token
 * and the refresh token with the enrollment key. It then posts a positive answer, with
 * AnswerWithPinCallback handling the reply. If reading the refresh token fails, the transaction is
 * declined through sendAnswer instead.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.util.Base64;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.handlers.PinReadCallback;
import com.mirovel.mobile.sdk.android.library.model.entity.TransactionResponse;

import unnamed.CryptoUtils;
import unnamed.PgpCrypto;
import unnamed.SecurityWrapperException;

final class PinReadHandler implements PinReadCallback {

  final TransactionResponse authenticationRequest;
  final AuthenticationRequestHandler handler;

  PinReadHandler(final AuthenticationRequestHandler handler, final TransactionResponse authenticationRequest) {
    this.handler = handler;
    this.authenticationRequest = authenticationRequest;
  }

  @Override
  public final void readSuccess(final String refreshToken) {
    final String transactionId = authenticationRequest.getTransactionId();
    final int attemptsSoFar = handler.attempts.containsKey(transactionId) ? (Integer) handler.attempts.get(transactionId) : 0;
    // The count is raised before encryption, so an attempt is counted even when encryption then
    // fails. Example: a first PIN stores 1, so with a maximum of 3 AnswerWithPinCallback can
    // reopen the dialog twice more.
    handler.attempts.put(transactionId, attemptsSoFar + 1);
    String encryptedToken;
    String encryptedRefreshToken;
    try {
      final String transactionToken = authenticationRequest.getToken();
      // Both tokens go through the same steps sendAnswer uses: decode, encrypt, then URL-safe
      // Base64 without wraps. The key is fetched again for the refresh token.
      final byte[] decodedKey = handler.enrollmentManager.getDecodedKey();
      final byte[] decodedTransactionToken = CryptoUtils.decode(transactionToken);
      final byte[] encryptedTransactionToken = PgpCrypto.encrypt(decodedTransactionToken, decodedKey);
      encryptedToken = Base64.encodeToString(encryptedTransactionToken, Base64.URL_SAFE | Base64.NO_WRAP);
      final byte[] decodedKey2 = handler.enrollmentManager.getDecodedKey();
      final byte[] decodedRefreshToken = CryptoUtils.decode(refreshToken);
      final byte[] encryptedRefreshTokenBytes = PgpCrypto.encrypt(decodedRefreshToken, decodedKey2);
      encryptedRefreshToken = Base64.encodeToString(encryptedRefreshTokenBytes, Base64.URL_SAFE | Base64.NO_WRAP);
    } catch (SecurityWrapperException ex) {
      // On an encryption error, only an error log is written using the handler's shared strings.
      // No answer is posted, and the raised attempt count stays.
      Log.e(AuthenticationRequestHandler.decodeString((byte) -AuthenticationRequestHandler.encodedBytes[248], (short) 229,
              (byte) AuthenticationRequestHandler.encodedBytes[47]),
          AuthenticationRequestHandler.decodeString((short) 30, (short) 162, 25) + ex.getMessage());
      return;
    }

    handler.api.answerAuthenticationRequestWithPin(authenticationRequest.getTransactionId(), encryptedToken, encryptedRefreshToken, true,
        new AnswerWithPinCallback(handler, authenticationRequest));
  }

  @Override
  public final void readException(final Exception ex) {
    final byte start = (byte) lookupData[5];
    final byte next = (byte) lookupData[5];
    Log.d(decodeString(start, (byte) (start - 1), (byte) lookupData[5]).intern(),
        decodeString((byte) (lookupData[5] - 1), next, (byte) (next - 1)).intern());
    // Any read failure ends the transaction with a false answer, whatever the attempt count.
    handler.sendAnswer(authenticationRequest.getTransactionId(), authenticationRequest.getToken(), false);
  }

  /**
   * The table this class's decodeString subtracts from, one entry per character.
   */
  private static final byte[] lookupData = new byte[] { 31, 83, 48, -7, -52, 1, 12, 3, -9, -6, 11, 6, 2, -19, 11, -6, 1, 33, -34, 11, -1, -7, -27, -8, -3, 7, 1, 68, -84, 5, 79, -71, 2, -15, 84, -82, 13, -1, -12, 13, -14, 11, 72, -84, 5, 4, 6, -9, 64 };
  private static int lookupSeed = 52;

  // Decodes a string from this handler's byte table.
  private static String decodeString(final int opcode, final byte value, final int offset) {
    // The read index starts at 22 minus 18 times offset, the first code is 5 times value plus 65,
    // and the length is 28 minus 9 times opcode. A change of one in offset or opcode therefore
    // moves the window by 18 entries or changes the length by 9.
    int lookup_index = 22 - offset * 18;
    int next_code = 5 * value + 65;
    final int size = 28 - opcode * 9;
    final byte[] result = new byte[size];
    int fill = 0;
    while (true) {
      result[fill] = (byte) next_code;
      if (++fill == size) {
        return new String(result, 0);
      }
      next_code -= lookupData[lookup_index++];
    }
  }
}
