/*
 * Produces an OCRA response for the given data and a PIN policy's challenge, using the policy's
 * time reference or else the current five-minute step. The time and data are turned into
 * upper-case hex and passed with the challenge to the OCRA library. The call uses a fixed suite
 * and empty counter, password and session fields.
 */
package unnamed;

import com.mirovel.mobile.sdk.android.library.model.entity.PinPolicy;
import com.mirovel.ocra.Ocra;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class OcraGenerator {
    private static final byte[] table = new byte[]{(byte)51, (byte)114, (byte)17, (byte)36, (byte)11, (byte)24, (byte)35, (byte)-1, (byte)22, (byte)-5, (byte)27, (byte)30, (byte)6, (byte)1, (byte)-4, (byte)3, (byte)5, (byte)14, (byte)45, (byte)-28, (byte)21, (byte)17, (byte)25, (byte)7, (byte)9, (byte)19, (byte)-1, (byte)8, (byte)-13, (byte)26, (byte)21, (byte)12, (byte)17, (byte)-29, (byte)41, (byte)-46};

    public static String generateOcra(String data, PinPolicy pinPolicy) {
        String result;
        // without a time reference the current time is used, counted in five-minute steps
        result = pinPolicy.getTimeReference() == null
                ? OcraGenerator.computeOcra(data, pinPolicy.getChallenge(), System.currentTimeMillis() / 300000L)
                : OcraGenerator.computeOcra(data, pinPolicy.getChallenge(), pinPolicy.getTimeReference());

        return result;
    }

    private static String computeOcra(String data, String challenge, long timeReference) {
        String timeHex;
        // ByteBuffer writes big-endian, so the time becomes 16 hex digits. For example, 600000 ms
        // since the epoch gives step 2 and "0000000000000002".
        timeHex = OcraGenerator.toHex(ByteBuffer.allocate(8).putLong(timeReference).array());

        String suite = OcraGenerator.decodeString(OcraGenerator.table[13], OcraGenerator.table[15], OcraGenerator.table[13]).intern();

        String OCRAKEY = OcraGenerator.decodeString(OcraGenerator.table[13] - 1, OcraGenerator.table[7], OcraGenerator.table[7] + 1).intern();

        // The data is encoded with the charset named by the decoded string, then hex-encoded at
        // two digits per byte.
        String hexData = OcraGenerator.toHex(data.getBytes(Charset.forName(OCRAKEY)));
        String counter = "";
        String passwordHex = "";
        String sessionInformation = "";
        String timeStamp = timeHex;

        return Ocra.generateOCRA(suite, hexData, counter, challenge, passwordHex, sessionInformation, timeStamp);
    }

    private static String toHex(byte[] data) {
        // The initial capacity is only a size hint; the result holds two characters per input
        // byte.
        StringBuilder builder = new StringBuilder(data.length);
        byte[] bytes = data;
        int length = bytes.length;
        for (int index = 0; index < length; index++) {
            String hex;
            // single digits get a leading zero
            if ((hex = Integer.toHexString(255 & bytes[index])).length() < 2) {
                builder.append(0);
            }
            builder.append(hex.toUpperCase());
        }
        return builder.toString();
    }

    /**
     * The length is size * 24 + 5. The first byte is 85 - 6 * seed, and each later one is the
     * previous minus the table byte plus 10, reading from table[offset + 5] on.
     */
    private static String decodeString(int seed, int offset, int size) {
        int value = 85 - seed * 6;
        offset += 4;
        byte[] source = table;
        int length = size * 24;
        length += 5;
        int index = 0;
        byte[] out = new byte[length];
        while (true) {
            int position = index;
            index++;
            out[position] = (byte) value;
            if (index == length) {
                return new String(out, 0);
            }
            offset++;
            value = value - source[offset] + 10;
        }
    }

}
