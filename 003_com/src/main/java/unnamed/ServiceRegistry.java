/*
 * Holds one set of service objects, built once from a client configuration and an Android context,
 * and hands them out through static getters. The private constructor creates them in dependency
 * order, feeding earlier objects into later ones. Two static factories build Retrofit
 * RestAdapters. One targets the resource base URL with a caller-supplied converter. The other
 * targets the base URL and adds platform, app identifier and app version headers to every request.
 */
package unnamed;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.AuthenticationRequestHandler;
import com.mirovel.mobile.sdk.android.library.model.AuthorizationController;
import com.mirovel.mobile.sdk.android.library.model.ClientConfigFetcher;
import com.mirovel.mobile.sdk.android.library.model.ClientRegistrationManager;
import com.mirovel.mobile.sdk.android.library.model.DeviceManager;
import com.mirovel.mobile.sdk.android.library.model.EnrollmentService;
import com.mirovel.mobile.sdk.android.library.model.JwsJwksVerifier;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.Converter;

public final class ServiceRegistry {
    private static ServiceRegistry instance;
    private ClientRegistrationManager repository;
    private DeviceManager deviceManager;
    private EnrollmentService resourceHandler;
    private AuthenticationRequestHandler serviceHub;
    private AuthorizationController requestFactory;
    private ClientConfigFetcher connectionProvider;
    private JwsJwksVerifier storage;

    /**
     * An instance made here has every field null and is not stored in instance, so the static
     * getters never see it.
     */
    public ServiceRegistry() {
    }

    /**
     * Order matters because each constructor receives objects built on earlier lines; moving a
     * line up would pass null. The verifier comes first because registration and device handling
     * both take it. The controller needs the fetcher, the enrollment service needs the controller,
     * and the authentication handler needs the enrollment service.
     */
    private ServiceRegistry(MirovelClientConfigModel configModel, Context context) {
        this.storage = new JwsJwksVerifier(configModel, context);
        this.repository = new ClientRegistrationManager(this.storage, configModel, context);
        this.deviceManager = new DeviceManager(configModel, this.storage, context);
        this.connectionProvider = new ClientConfigFetcher(configModel, this.repository);
        this.requestFactory = new AuthorizationController(this.deviceManager, this.repository, configModel, this.connectionProvider);
        this.resourceHandler = new EnrollmentService(configModel, this.repository, this.deviceManager, this.requestFactory, context);
        this.serviceHub = new AuthenticationRequestHandler(configModel, this.deviceManager, this.repository, this.resourceHandler);
    }

    /**
     * Only the first call builds; later calls keep the earlier objects even with a different
     * configModel. Every getter reads instance directly, so calling one before init throws
     * NullPointerException.
     */
    public static void init(MirovelClientConfigModel configModel, Context context) {
        if (instance == null) {
            instance = new ServiceRegistry(configModel, context);
        }
    }

    public static ClientRegistrationManager getRepository() {
        return instance.repository;
    }

    public static DeviceManager getDeviceManager() {
        return instance.deviceManager;
    }

    public static EnrollmentService getResourceHandler() {
        return instance.resourceHandler;
    }

    public static AuthenticationRequestHandler getServiceHub() {
        return instance.serviceHub;
    }

    public static AuthorizationController getRequestFactory() {
        return instance.requestFactory;
    }

    public static JwsJwksVerifier getStorage() {
        return instance.storage;
    }

    /**
     * Requests go to the resource base URL and bodies pass through the given converter. Logging is
     * set to NONE, so Retrofit logs no request or response data.
     */
    public static RestAdapter createRestAdapter(final MirovelClientConfigModel configModel, OkClient client, Converter converter) {
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setClient(client).setEndpoint(configModel.getResourceBaseUrl()).setConverter(converter).setLogLevel(RestAdapter.LogLevel.NONE);

        return builder.build();
    }

    /**
     * This adapter targets the base URL and sets no converter, so the builder falls back to its
     * default one.
     */
    public static RestAdapter createRestAdapterWithHeaders(final MirovelClientConfigModel configModel, OkClient client) {
        RestAdapter.Builder builder = new RestAdapter.Builder().setClient(client)
                .setEndpoint(configModel.getBaseUrl())
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setRequestInterceptor(new RequestInterceptor() {
                    private static final byte[] headerBytes = {34, 47, 34, 101, 33, -44, -41, -1, -12, -12, -15, -5, 50,
                            -30, -57, -10, 57, -51, -25, -23, -11, 0, -16, -9, 33, -44, -41, -1, -12, -12, -15, -5, 50,
                            -30, -57, -10, 57, -38, -37, -11, -19, -16, 1, -7, -13, -6,
                            -23, 33, -44, -41, -1, -12, -12, -15, -5, 50, -30, -57, -10, 57, -45, -38, 1, -29, 4, -19,
                            -13, -5};
                    private static int headerSeed = 162;

                    // Runs for every request and reads the three values from configModel at that
                    // moment, so later changes to the model show up in later requests. Header
                    // names come from decodeHeader.
                    public void intercept(RequestInterceptor.RequestFacade requestFacade) {
                        requestFacade.addHeader(decodeHeader(42, 2, headerBytes[21]).intern(), configModel.getAppPlatform());
                        requestFacade.addHeader(decodeHeader(-headerBytes[40], headerBytes[21], headerBytes[21]).intern(), configModel.getAppIdentifier());
                        requestFacade.addHeader(decodeHeader(headerBytes[7], headerBytes[7] + 4, headerBytes[21]).intern(),
                                configModel.getAppVersion());
                    }

                    // The length is 24 - size. The first byte is 2 * seed + 88, and each later one
                    // is the previous minus the next headerBytes entry minus 10, reading from
                    // index offset + 5 onward. The emit flag alternates between storing a byte and
                    // computing the next one.
                    private static String decodeHeader(int offset, int size, int seed) {
                        int value = 2 * seed;
                        value += 88;
                        offset += 4;
                        int index = 0;
                        int length = 24 - size;
                        byte[] source = headerBytes;
                        byte[] out = new byte[length];
                        int previous = 0;
                        int delta = 0;
                        boolean emit;
                        if (source == null) {
                            previous = length;
                            delta = offset;
                            emit = false;
                        } else {
                            emit = true;
                        }
                        while (true) {
                            if (emit) {
                                offset++;
                                out[index++] = (byte) value;
                                if (index == length) {
                                    return new String(out, 0);
                                }
                                previous = value;
                                delta = source[offset];
                                emit = false;
                                continue;
                            }
                            value = previous - delta - 10;
                            emit = true;
                        }
                    }
                });
        return builder.build();
    }
}
