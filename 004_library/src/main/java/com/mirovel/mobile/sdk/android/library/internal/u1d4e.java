package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.MirovelClient;

/**
 * Holds the object graph that is injected into an MirovelClient. Every provider field is assigned
 * once, in the constructor, and never reassigned.
 */
public final class u1d4e implements u1d54 {
    private u1eca modelProvider;
    private u1eca contextProvider;
    private u1eca contextDataProvider;
    private u1eca baseProvider;
    private u1eca secretStoreProvider;
    private u1eca secretProvider;
    private u1eca secondSecretStoreProvider;
    private u1eca secondSecretProvider;
    private u1eca firstInterceptorProvider;
    private u1eca secondInterceptorProvider;
    private u1eca thirdInterceptorProvider;
    private u1eca fourthInterceptorProvider;
    private u1eca httpClientProvider;
    private u1eca storageProvider;
    private u1eca storageWrapperProvider;
    private u1eca firstModelProvider;
    private u1eca secondModelProvider;
    private u1eca firstRestClientProvider;
    private u1eca firstServiceProvider;
    private u1eca thirdModelProvider;
    private u1eca fourthModelProvider;
    private u1eca secondStorageProvider;
    private u1eca secondStorageWrapperProvider;
    private u1eca firstControllerProvider;
    private u207f securityProvider;
    private u1eca secondSecurityProvider;
    private u1eca secondRestClientProvider;
    private u1eca secondServiceProvider;
    private u1eca secondControllerProvider;
    private u1eca thirdRestClientProvider;
    private u1eca thirdServiceProvider;
    private u1eca thirdStorageProvider;
    private u1eca thirdControllerProvider;
    private u2071 clientFactory;
    private com.mirovel.mobile.sdk.android.library.if_ clientInjector;
    /**
     * Read once when the class loads. When assertions are off, the null check on the builder is
     * skipped.
     */
    private static boolean assertionsDisabled = !u1d4e.class.desiredAssertionStatus();

    // Wires the providers of all modules together in dependency order.
    private u1d4e(u1d4e$1 builder) {
        // This check runs only with assertions enabled. Without it, a null builder fails at the
        // first module read with a NullPointerException.
        if (!assertionsDisabled && builder == null) {
            throw new AssertionError();
        }
        // Order matters. Each provider is passed field values that must already be assigned;
        // moving a line above one of its inputs would pass null into that factory.
        this.modelProvider = u1eca.ˊ(ufe77.ˊ(builder.modelModule));
        this.contextProvider = u1eca.ˊ(u1551.ˊ(builder.contextModule));
        this.contextDataProvider = u1eca.ˊ(u1541.ˊ(builder.contextModule));
        // baseProvider takes both context providers, so the two lines above must stay before it.
        this.baseProvider = u1eca.ˊ(u457.ˊ(builder.providerModule, this.contextProvider, this.contextDataProvider));
        this.secretStoreProvider = u1eca.ˊ(u1d58.ˊ(builder.secretStoreModule, this.contextProvider, this.baseProvider));
        this.secretProvider = u1eca.ˊ(u2ba.ˊ(builder.providerModule, this.secretStoreProvider, this.contextProvider));
        this.secondSecretStoreProvider = u1eca.ˊ(u1d52.ˊ(builder.secretStoreModule, this.contextProvider, this.baseProvider));
        this.secondSecretProvider = u1eca.ˊ(ufe91.ˊ(builder.providerModule, this.secondSecretStoreProvider, this.contextProvider));
        this.firstInterceptorProvider = u1eca.ˊ(u14ea.ˊ(builder.restInterceptorModule));
        this.secondInterceptorProvider = u1eca.ˊ(u1550.ˊ(builder.restInterceptorModule));
        this.thirdInterceptorProvider = u1eca.ˊ(u14eb.ˊ(builder.restInterceptorModule, this.modelProvider));
        this.fourthInterceptorProvider = u1eca.ˊ(u14be.ˊ(builder.restInterceptorModule, this.modelProvider));
        // The HTTP client provider takes all four interceptor providers, so those must be assigned
        // first.
        this.httpClientProvider = u1eca.ˊ(u153e.ˊ(builder.restInterceptorModule, this.contextDataProvider, this.contextProvider, this.firstInterceptorProvider, this.secondInterceptorProvider, this.thirdInterceptorProvider, this.fourthInterceptorProvider));
        this.storageProvider = u1eca.ˊ(ufbfe.ˊ(builder.storageModule, this.contextProvider));
        this.storageWrapperProvider = u1eca.ˊ(ufee7.ˊ(builder.providerModule, this.storageProvider));
        this.firstModelProvider = u1eca.ˊ(ufe7b.ˊ(builder.modelModule, this.contextProvider, this.contextDataProvider, this.httpClientProvider, this.storageWrapperProvider));
        this.secondModelProvider = u1eca.ˊ(ufe72.ˊ(builder.modelModule, this.contextProvider, this.contextDataProvider, this.httpClientProvider, this.firstModelProvider, this.storageWrapperProvider));
        this.firstRestClientProvider = u1eca.ˊ(u144b.ˊ(builder.restClientModule, this.contextDataProvider, this.httpClientProvider));
        this.firstServiceProvider = u1eca.ˊ(ufb54.ˊ(builder.serviceModule, this.firstModelProvider, this.secondModelProvider, this.modelProvider, this.firstRestClientProvider, this.storageWrapperProvider));
        this.thirdModelProvider = u1eca.ˊ(ufb4b.ˊ(builder.modelModule));
        this.fourthModelProvider = u1eca.ˊ(ufb35.ˊ(builder.modelModule));
        this.secondStorageProvider = u1eca.ˊ(ufe97.ˊ(builder.storageModule, this.contextProvider));
        this.secondStorageWrapperProvider = u1eca.ˊ(u406.ˊ(builder.providerModule, this.secondStorageProvider));
        this.firstControllerProvider = u1eca.ˊ(u1601.ˊ(builder.controllerModule, this.secretProvider, this.secondSecretProvider, this.modelProvider, this.firstServiceProvider, this.contextDataProvider, this.thirdModelProvider, this.secondModelProvider, this.storageWrapperProvider, this.fourthModelProvider, this.baseProvider, this.secondStorageWrapperProvider));
        // Unlike the others, this is kept as the u207f returned, not wrapped by u1eca.ˊ. It feeds
        // both secondSecurityProvider and thirdControllerProvider.
        this.securityProvider = u207f.ˊ(builder.securityModule, this.contextDataProvider, this.contextProvider);
        this.secondSecurityProvider = u1eca.ˊ(u2160.ˊ(builder.securityModule, this.baseProvider, this.securityProvider));
        this.secondRestClientProvider = u1eca.ˊ(u5f2.ˊ(builder.restClientModule, this.contextDataProvider, this.httpClientProvider));
        this.secondServiceProvider = u1eca.ˊ(ufb60.ˊ(builder.serviceModule, this.secondRestClientProvider, this.storageWrapperProvider));
        this.secondControllerProvider = u1eca.ˊ(u1d44.ˊ(builder.controllerModule, this.contextDataProvider, this.secondSecurityProvider, this.baseProvider, this.secondServiceProvider, this.secretProvider, this.secondSecretProvider, this.secondStorageWrapperProvider, this.modelProvider, this.firstServiceProvider, this.storageWrapperProvider));
        this.thirdRestClientProvider = u1eca.ˊ(u1449.ˊ(builder.restClientModule, this.contextDataProvider, this.httpClientProvider));
        this.thirdServiceProvider = u1eca.ˊ(ufbe6.ˊ(builder.serviceModule, this.thirdRestClientProvider));
        this.thirdStorageProvider = u1eca.ˊ(ufe70.ˊ(builder.storageModule, this.contextProvider));
        this.thirdControllerProvider = u1eca.ˊ(u1d5e.ˊ(builder.controllerModule, this.contextProvider, this.modelProvider, this.storageWrapperProvider, this.thirdServiceProvider, this.fourthModelProvider, this.baseProvider, this.thirdStorageProvider, this.securityProvider));
        // The factory takes all three controller providers, so it comes after them; only the
        // injector follows.
        this.clientFactory = u2071.ˊ(this.contextProvider, this.contextDataProvider, this.firstControllerProvider, this.secondControllerProvider, this.thirdControllerProvider, this.httpClientProvider, this.thirdModelProvider, this.firstModelProvider);
        this.clientInjector = com.mirovel.mobile.sdk.android.library.if_.ˊ(this.clientFactory);
    }

    /**
     * Returns a fresh builder. Its build() fills unset modules with defaults and needs
     * contextModule set.
     */
    public static u1d4e$1 ˊ() {
        return new u1d4e$1();
    }

    @Override
    public final void ˊ(MirovelClient client) {
        // Hands the client to the injector built in the constructor.
        this.clientInjector.ˊ(client);
    }

    /**
     * Called by the builder's build(). The byte argument is ignored and only sets this constructor
     * apart from the private one.
     */
    u1d4e(u1d4e$1 builder, byte b) {
        this(builder);
    }
}
