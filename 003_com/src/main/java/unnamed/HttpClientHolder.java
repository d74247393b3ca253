/*
 * Keeps one process-wide Retrofit OkClient, built on the first init with a cookie store and
 * certificate pinning. init installs a cookie manager that accepts every cookie as the JVM default
 * handler, then builds the client through SslHttpClientBuilder. Any failure there becomes a
 * SecurityException, and getClient only returns what init stored.
 */
package unnamed;

import android.content.res.Resources;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import retrofit.client.OkClient;

public final class HttpClientHolder {
    private static HttpClientHolder instance;
    private final OkClient client;
    private static final byte[] table = new byte[]{(byte)57, (byte)24, (byte)-92, (byte)58, (byte)25, (byte)6, (byte)1, (byte)-9, (byte)-3, (byte)-70, (byte)82, (byte)-7, (byte)-81, (byte)78, (byte)-9, (byte)3, (byte)-80, (byte)65, (byte)0, (byte)11, (byte)0, (byte)-13, (byte)-5, (byte)1, (byte)-8, (byte)-4, (byte)17, (byte)-17};

    private HttpClientHolder(Resources resources, int certResId, String controlHexHash) {
        CookieManager cookieManager = new CookieManager();

        // This is installed as the default before the builder reads CookieHandler.getDefault, so
        // the client shares cookies with every other user of the default handler.
        CookieHandler.setDefault(cookieManager);
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        try {
            // The client gets ten-second timeouts, the default cookie handler and pinning; a hash
            // mismatch throws before createOkClient runs.
            this.client = new SslHttpClientBuilder()
                                .withConnectTimeout()
                                .withReadTimeout()
                                .withCookieHandler(CookieHandler.getDefault())
                                .verifyPinnedCertificate(resources, certResId, controlHexHash)
                                .createOkClient();
        }
        catch (Exception e) {

            // The exception wraps the cause, so the original failure stays available, whether a
            // hash mismatch, an I/O error or a key store error.
            String message = HttpClientHolder.decodeString(HttpClientHolder.table[18], HttpClientHolder.table[18], HttpClientHolder.table[18]).intern();

            throw new SecurityException(message, e);
        }
    }

    public static void init(Resources resources, int certResId, String controlHash) {
        // Later calls are ignored even with other arguments. Calling getClient before a successful
        // init finds instance null and throws NullPointerException.
        if (instance == null) {
            instance = new HttpClientHolder(resources, certResId, controlHash);
        }
    }

    public static OkClient getClient() {
        return instance.client;
    }

    /**
     * The output length is 25 - 2 * size. Bytes start at 70 - 4 * seed, and each later one adds
     * table[position] plus 2, reading from index offset * 4 + 4.
     */
    private static String decodeString(int seed, int offset, int size) {
        int length = 25 - 2 * size;
        int index = 0;
        int value = 70 - seed * 4;
        int position = offset * 4;
        position += 4;
        byte[] source = table;
        byte[] out = new byte[length];
        int last = length - 1;

        while (true) {
            out[index] = (byte) value;
            if (index++ == last) {
                return new String(out, 0);
            }
            byte delta = source[position];
            position++;
            value = value + delta + 2;
        }
    }

}
