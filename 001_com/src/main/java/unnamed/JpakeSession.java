/*
 * Wraps one Bouncy Castle JPAKEParticipant, which holds all round state, and drives a two-party
 * password key exchange through it. Calls must follow the participant's order. First comes
 * createRound1Payload, then processRound1 with the partner's round 1 data, which also returns our
 * round 2 message. Then processRound2 takes the partner's round 2 message, and deriveKey takes the
 * partner's round 3 message.
 */
package unnamed;

import java.math.BigInteger;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.agreement.jpake.JPAKEParticipant;
import org.bouncycastle.crypto.agreement.jpake.JPAKERound2Payload;
import org.bouncycastle.crypto.agreement.jpake.JPAKERound3Payload;

public final class JpakeSession {

    private final JPAKEParticipant participant;

    private JpakeSession(final String participantId, final char[] password) {
        this.participant = new JPAKEParticipant(participantId, password);
    }

    public final Round1Payload createRound1Payload() {
        return Round1Payload.fromPayload(participant.createRound1PayloadToSend());
    }

    public final JpakeMessage processRound1(final Round1Payload partnerRound1Payload) throws CryptoException {
        participant.validateRound1PayloadReceived(partnerRound1Payload.toPayload());
        return JpakeMessage.fromRound2Payload(participant.createRound2PayloadToSend());
    }

    public final void processRound2(final JpakeMessage partnerRound2Message) throws CryptoException {
        JPAKERound2Payload round2Payload = partnerRound2Message.toRound2Payload();
        participant.validateRound2PayloadReceived(round2Payload);
    }

    public final byte[] deriveKey(final JpakeMessage partnerRound3Message) throws CryptoException {
        // Keying material must exist before the partner's round 3 MAC is validated, because the
        // validation checks the MAC against it; the returned bytes are its two's-complement form,
        // which may start with a zero sign byte.
        BigInteger keyingMaterial = participant.calculateKeyingMaterial();
        JPAKERound3Payload round3Payload = partnerRound3Message.toRound3Payload();
        participant.validateRound3PayloadReceived(round3Payload, keyingMaterial);
        return keyingMaterial.toByteArray();
    }

    public static JpakeSession create(final String participantId, final char[] password) {
        return new JpakeSession(participantId, password);
    }

}
