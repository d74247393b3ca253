package com.mirovel.mobile.sdk.android.library.internal.security.payloadencryption;

import com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption.HandshakeFinishRoundPayload;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption.HandshakeInitRoundPayload;

import java.math.BigInteger;

import org.spongycastle.crypto.CryptoException;
import org.spongycastle.crypto.agreement.jpake.JPAKEParticipant;
import org.spongycastle.crypto.agreement.jpake.JPAKERound2Payload;
import org.spongycastle.crypto.agreement.jpake.JPAKERound3Payload;

/**
 * Client in J-PAKE exchange
 * <p>
 * Delegates crypt methods to {@link JPAKEParticipant}.
 */
public class HandshakeClient {

  /**
   * One participant per handshake attempt; J-PAKE state advances round by round, so each method
   * must be called once and in order.
   */
  private final JPAKEParticipant client;

  private HandshakeClient(String participantId, char[] password) {
    client = new JPAKEParticipant(participantId, password);
  }

  /**
   * Init round of J-PAKE Exchange, works similarly to {@link JPAKEParticipant#createRound1PayloadToSend()}
   *
   * @return {@link HandshakeInitRoundPayload} -  payload to send to server.
   */
  public HandshakeInitRoundPayload prepareFirstHandshakeRound() {
    return HandshakeInitRoundPayload.from(client.createRound1PayloadToSend());
  }

  /**
   * Finish round of J-PAKE Exchange, works similarly to {@link JPAKEParticipant#validateRound1PayloadReceived(JPAKERound1Payload)}, and
   * {@link JPAKEParticipant#createRound2PayloadToSend()}.
   *
   * @param serverInitRoundPayload - {@link HandshakeInitRoundPayload} payload received from part of server
   * @return {@link HandshakeFinishRoundPayload} - 2nd payload to send to server.
   */
  public HandshakeFinishRoundPayload validateFirstHandshakeRound(HandshakeInitRoundPayload serverInitRoundPayload) throws CryptoException {
    // Validation must precede creating round 2, which depends on the server's round-1 values and
    // throws CryptoException if they fail the checks.
    client.validateRound1PayloadReceived(serverInitRoundPayload.toBouncyCastleRound1Payload());
    return HandshakeFinishRoundPayload.from(client.createRound2PayloadToSend());
  }

  /**
   * Validate 2nd round of client / server exchange.
   * <p>
   * Works similarly to {@link JPAKEParticipant#validateRound2PayloadReceived(JPAKERound2Payload)}
   *
   * @param serverFinishRoundPayload received during client-server exchange
   */
  public void validateSecondHandshakeRound(HandshakeFinishRoundPayload serverFinishRoundPayload) throws CryptoException {
    JPAKERound2Payload serverRound2Payload = serverFinishRoundPayload.toBouncyCastleRound2Payload();
    client.validateRound2PayloadReceived(serverRound2Payload);
  }

  /**
   * Method should be called after successful validation of previous exchange rounds. It produces session key from previous rounds, then validates
   * it and collects key material.
   * <p>
   * Works similarly to {@link JPAKEParticipant#calculateKeyingMaterial()}.
   *
   * @param serverFinishRoundPayload received during client-server exchange
   * @return session key material as byte array
   */
  public byte[] retrieveSessionKey(HandshakeFinishRoundPayload serverFinishRoundPayload) throws CryptoException {
    // The keying material must be computed only after round 2 is validated; the server's MAC tag
    // is then checked against it before any bytes are returned.
    BigInteger keyingMaterial = client.calculateKeyingMaterial();
    // The same finish payload carries both the round-2 values and the round-3 MAC tag, so it is
    // passed here a second time.
    JPAKERound3Payload macTag = serverFinishRoundPayload.toBouncyCastleRound3Payload();
    client.validateRound3PayloadReceived(macTag, keyingMaterial);
    // BigInteger.toByteArray is two's complement, so the length can vary: a leading zero byte
    // appears when the top bit is set, and leading zero bytes are dropped otherwise.
    return keyingMaterial.toByteArray();
  }

  /**
   * Static factory method for {@link HandshakeClient}
   */
  public static HandshakeClient createFor(String participantId, char[] password) {
    // A fresh instance per call keeps a new handshake from reusing the state of a previous one.
    return new HandshakeClient(participantId, password);
  }

}
