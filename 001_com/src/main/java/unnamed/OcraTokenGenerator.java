/*
 * Computes an OCRA one-time value with Ocra.generateOCRA from a password and a challenge. generate
 * picks the time step, which is either the challenge's own time reference or the current time in
 * epoch milliseconds divided by 300000. It passes that step to generateAt. generateAt hex-encodes
 * the step as eight bytes and the password's bytes, and takes the suite and charset names from
 * decodeLiteral, which builds short strings from the shared table.
 */
package unnamed;

import com.mirovel.mobile.sdk.android.library.model.entity.OcraChallenge;
import com.mirovel.ocra.Ocra;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class OcraTokenGenerator {

    private final static byte[] table = {0x33,-0x26,0x79,-0x79,-0x0B,-0x18,-0x23,0x01,-0x16,0x05,-0x1B,-0x1E,-0x06,-0x01,0x04,-0x03,-0x05,-0x0E,-0x2D,0x1C,-0x15,-0x11,-0x19,-0x07,-0x09,-0x13,0x01,-0x08,0x0D,-0x1A,-0x15,-0x0C,-0x11,0x1D,-0x29,0x2E};

    /**
     * Generates an OCRA token value from the given input parameters.
     * Without a time reference the current time divided by 300000 ms is used.
     *
     * @param password          value that is hex-encoded and passed to the OCRA computation
     * @param challengeResponse challenge with an optional time reference
     * @return String OCRA token
     */
    public static String generate(final String password, final OcraChallenge challengeResponse) {
        if (challengeResponse.getTimeReference() == null) {
            // The double literal is cast to the long 300000, so the step counts five-minute
            // intervals; for example, 650000 ms gives step 2.
            final long defaultTimeDivisor = System.currentTimeMillis() / (long) 300000.0;
            return generateAt(password, challengeResponse.getChallenge(), defaultTimeDivisor);
        }
        return generateAt(password, challengeResponse.getChallenge(), challengeResponse.getTimeReference());
    }

    private static String generateAt(final String password, final String challenge, final long timeReference) {
        // ByteBuffer is big-endian by default, so step 2 becomes the sixteen hex digits
        // 0000000000000002.
        final String timeReferenceHex = toHex(ByteBuffer.allocate(8).putLong(timeReference).array());
        final Charset charset = Charset.forName(decodeLiteral(table[0x07],table[0x07],table[0x07]).intern());
        // The suite argument uses table[7] - 1 in each position where the charset call uses
        // table[7], so the two decodeLiteral calls produce different strings.
        return Ocra.generateOCRA(decodeLiteral((byte)(table[0x07] - 1),(byte)(table[0x07] - 1),(byte)(table[0x07] - 1)).intern(), toHex(password.getBytes(charset)), "", challenge, "", "", timeReferenceHex);
    }

    /**
     * Each byte is masked to 0..255 and written as two uppercase hex digits, with a 0 added before
     * single digits; for example, -1 gives FF and 10 gives 0A.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            String st = Integer.toHexString((int) 0xff & b);
            if (st.length() < 2) {
                sb.append(0);
            }
            sb.append(st.toUpperCase());
        }
        return sb.toString();
    }

    private static String decodeLiteral(short paramShort1, int paramInt, short paramShort2) {
        // The output holds 29 - 24 * third argument bytes. The first byte is 6 * first argument +
        // 79, and each following byte adds table[i] + 10, with i starting at 8 - 4 * second
        // argument.
        int i = 8 - paramInt * 4;
        int j = paramShort1 * 6 + 79;
        int k = -1;
        int m = 29 - paramShort2 * 24;
        byte[] arrayOfByte = new byte[m];
        int n = m - 1;
        while (true) {
            k++;
            arrayOfByte[k] = ((byte) j);
            if (k == n) {
                break;
            }
            j = j + table[i] + 10;
            i++;
        }

        // The hibyte constructor maps each byte to a char in 0..255 without using a charset.
        return new String(arrayOfByte, 0);
    }
}
