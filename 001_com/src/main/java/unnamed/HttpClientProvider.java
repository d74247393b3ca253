/*
 * Builds the process-wide OkClient once. The constructor installs a CookieManager as the JVM
 * default handler, with a policy chosen by the config. It adds interceptors according to runtime
 * flags and a stored startup flag, then applies timeouts, the cookie handler and certificate
 * pinning through HttpClientBuilder. The flags come from an object returned by a static
 * no-argument method on a class resolved by name, queried through its no-argument methods.
 * getClient only works after init.
 */
package unnamed;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.interceptor.ErrorResponseInterceptor;
import com.mirovel.mobile.sdk.android.library.interceptor.ReflectiveProxyInterceptor;
import com.mirovel.mobile.sdk.android.library.interceptor.RetryingInterceptor;
import com.mirovel.mobile.sdk.android.library.interceptor.StartupFlagStore;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.squareup.okhttp.Interceptor;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import retrofit.client.OkClient;

public final class HttpClientProvider {
    /**
     * Set by the first init and never replaced afterwards.
     */
    private static HttpClientProvider instance;
    private final OkClient okClient;
    private HttpClientProvider(Context context, MirovelClientConfigModel configModel) {
        try {
            CookieManager cookieManager = new CookieManager();
            // Setting the default is global to the process, and
            // setCookieHandler(CookieHandler.getDefault()) below picks up this same manager.
            CookieHandler.setDefault(cookieManager);
            if (configModel.shouldStoreCookies()) {
                // Accepts only cookies whose domain matches the server that set them.
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            } else {
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_NONE);
                // Drops any stored cookies when cookie storage is disabled.
                if (cookieManager.getCookieStore() != null) {
                    cookieManager.getCookieStore().removeAll();
                }
            }
            // A non-positive config value falls back to 60000 ms, so 0 becomes 60000 while 15000
            // stays 15000. The result is used for both the connect and the read timeout.
            int timeout = configModel.getHttpClientTimeout() > 0 ? configModel.getHttpClientTimeout() : 60000;
            HttpClientBuilder httpClientBuilder = new HttpClientBuilder();
            Object settings;
            try {
                settings = ClassResolver.resolve("\u02c9").getMethod("\u02ca", null).invoke(null, null);
            } catch (Throwable e) {
                // Reflection wraps the invoked method's exception, so getCause rethrows that
                // method's own exception instead of the wrapper.
                throw e.getCause();
            }
            boolean isEnabled;
            try {
                isEnabled = (Boolean) ClassResolver.resolve("\u02c9").getMethod("\u02ce", null).invoke(settings, null);
            } catch (Throwable e) {
                throw e.getCause();
            }

            // When this flag is set, an interceptor class resolved by name is created through its
            // no-argument constructor and added before all the others.
            if (isEnabled) {
                Interceptor interceptor;
                try {
                    interceptor = (Interceptor) ClassResolver.resolve("com.mirovel.mobile.sdk.android.library.interceptor.\u02ca")
                            .getDeclaredConstructor(null).newInstance(null);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                httpClientBuilder.addInterceptor(interceptor);
            }
            boolean isProxyEnabled;
            try {
                isProxyEnabled = (Boolean) ClassResolver.resolve("\u02c9").getMethod("\u02cf", null).invoke(settings, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            // The proxy interceptor is added after the optional first one and before the response
            // interceptor.
            if (isProxyEnabled) {
                httpClientBuilder.addInterceptor(new ReflectiveProxyInterceptor());
            }

            StartupFlagStore startupFlagStore = new StartupFlagStore(context);
            // Exactly one of the two interceptors is added: RetryingInterceptor when the stored
            // flag is set, otherwise ErrorResponseInterceptor, which also receives the flag store.
            if (startupFlagStore.isFlagSet()) {
                httpClientBuilder.addInterceptor(new RetryingInterceptor(configModel));
            } else {
                httpClientBuilder.addInterceptor(new ErrorResponseInterceptor(configModel, startupFlagStore));
            }
            try {
                // Pinning comes last in the chain, so a hash mismatch or keystore failure surfaces
                // here, after timeouts and cookies are already on the builder.
                this.okClient = httpClientBuilder.setConnectTimeout(timeout).setReadTimeout(timeout).setCookieHandler(CookieHandler.getDefault()).pinCertificate(context.getResources(), configModel.getCertificatePinningKeyStore(), configModel.getKeyStoreHash()).build();
            } catch (Exception ex) {
                byte b = (byte) encodedData[6];
                byte b2 = (byte) encodedData[18];
                throw new SecurityException(decodeString(b, b2, (byte) b2).intern(), ex);
            }
        } catch (Throwable undeclared) {
            // Lets the constructor rethrow checked Throwables from the reflective calls without
            // declaring them.
            throw sneakyThrow(undeclared);
        }
    }
    public static void init(Context context, MirovelClientConfigModel configModel) {

        // Only the first call builds the client; later calls return without using their arguments.
        if (instance == null) {
            instance = new HttpClientProvider(context, configModel);
        }
    }
    public static OkClient getClient() {
        // Throws NullPointerException if init has not run yet.
        return instance.okClient;
    }

    private static final byte[] encodedData = {54, -45, 50, 18, -25, -6, -1, 9, 3, 70, -82, 7, 81, -78, 9, -3, 80, -65, 0, -11, 0, 13, 5, -1, 8, 4, -17, 17};

    // Decodes an obfuscated string from encodedData.
    private static String decodeString(int i, byte b, short s) {
        byte[] bArr = encodedData;
        // Output length is 3*s + 25 bytes; for example, s = 1 gives 28.
        byte[] bArr2 = new byte[(s * 3) + 25];
        int i2 = 0;
        // The first byte is 70 - 3*b; each next byte subtracts the next encodedData entry and adds
        // 2, starting at index i + 5.
        byte b2 = (byte) (70 - (b * 3));
        int i3 = i + 4;
        while (true) {
            int i4 = i2 + 1;
            bArr2[i2] = b2;
            if (i4 == bArr2.length) {
                return new String(bArr2, 0);
            }
            i3++;
            i2 = i4;
            b2 = (byte) ((b2 - bArr[i3]) + 2);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original Throwable is thrown as it is; the RuntimeException
        // return type only lets callers write throw.
        throw (T) thrown;
    }

}
