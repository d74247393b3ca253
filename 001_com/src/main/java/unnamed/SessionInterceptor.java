/*
 * Sends a request through the signed delegate client and turns the returned status into a normal
 * return or an IOException. CODE_ONE calls PayloadEncryptionSessionCleaner.clean() and returns.
 * CODE_TWO or CODE_THREE allow one retry, so the delegate runs at most twice. Any other code fails
 * at once, and both failure paths throw the same message built from the byte table.
 */
package unnamed;

import com.mirovel.mobile.sdk.android.library.broadcastreceiver.PayloadEncryptionSessionCleaner;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.squareup.okhttp.Interceptor;

import java.io.IOException;

/**
 * Interceptor for communication session.
 */
public final class SessionInterceptor {

    private final SignedRequestClient delegate;

    private static final byte[] encodedMessage = {
            70, -2, -58, -126, 23, -15, -1, 8,
            -9, -71, 82, -7, -81, 78, -13, 11,
            -14, 7, 1, -7, -79, 63, -67, 70,
            -9, 11, -12, 13, -13, -9, 8, -8
    };

    public SessionInterceptor(final MirovelClientConfigModel context) {
        this.delegate = new SignedRequestClient(context);
    }

    public final void intercept(Interceptor.Chain chain) throws IOException {
        // Either retry status allows one more attempt in total.
        boolean firstTryFailed = false;
        // Example: CODE_TWO then CODE_THREE calls the delegate twice and then leaves the loop to
        // throw; CODE_TWO then CODE_ONE returns normally after the second call.
        while (true) {
            int statusCode = this.delegate.intercept(chain);
            if (StatusCode.CODE_ONE == statusCode) {
                PayloadEncryptionSessionCleaner.clean();
                return;
            } else if (StatusCode.CODE_TWO == statusCode || StatusCode.CODE_THREE == statusCode) {
                if (firstTryFailed) break;
                firstTryFailed = true;
            } else {
                // One byte, table entry 18 minus one, supplies all three decodeString arguments.
                byte key = (byte) (encodedMessage[18] - 1);
                throw new IOException(decodeString(key,key,key).intern());
            }
        }
        byte key = (byte) (encodedMessage[18] - 1);
        throw new IOException(decodeString(key,key,key).intern());
    }

    // Decodes an obfuscated string from the encoded message table.
    private static String decodeString(
            final int start,
            int length,
            final short offset
    ) {
        // Builds 4*length+29 bytes. The first byte is start*2+85, and each next byte adds the
        // following table entry plus 2, reading from index 4-2*offset onward. With all three
        // arguments equal to k, reading starts at 4-2k.
        int index = 4 - offset * 2;
        int size = 4 * length + 29;
        int firstChar = start * 2 + 85;
        int i3 = -1;
        final byte[] codes = encodedMessage;
        final byte[] chars = new byte[size];
        size--;
        while(true){
            chars[++i3] = (byte) firstChar;
            if (i3 == size) {
                return new String(chars,0);
            }
            firstChar = firstChar + codes[index++] + 2;
        }
    }

}
