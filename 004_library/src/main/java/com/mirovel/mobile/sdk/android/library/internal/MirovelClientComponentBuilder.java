/*
 * Collects the ten modules that MirovelClientComponentImpl wires into its providers, then hands
 * itself to that impl's constructor. Setters store a module and return this. build() then fills
 * each unset field with a new default instance. The context module is the exception: it has no
 * default and must be set first. Every exception message here is rebuilt at throw time by decode
 * from the static byte table.
 */
package com.mirovel.mobile.sdk.android.library.internal;

/**
 * Collects the modules for MirovelClientComponentImpl. Each setter rejects null and returns this for chaining.
 */
public final class MirovelClientComponentBuilder {
    /**
     * Package-private so MirovelClientComponentImpl reads them directly; each stays null until a
     * setter or build() assigns it.
     */
    ControllerModule controllerModule;
    ServiceModule serviceModule;
    StorageModule storageModule;
    /**
     * Feeds both the context provider and the config provider in MirovelClientComponentImpl.
     */
    ClientConfigContext contextModule;
    ModelModule modelModule;
    RestClientModule restClientModule;
    AppComponent restInterceptorModule;
    SecurityModule securityModule;
    ProfileStorageModule providerModule;
    SecretStoreModule secretStoreModule;

    /**
     * Package-private; callers outside the package get an instance through
     * MirovelClientComponentImpl.ˊ().
     */
    MirovelClientComponentBuilder() {
    }

    /**
     * Defaults are written back into this builder's fields, so calling build() twice on one
     * builder yields two components that share the same module instances.
     */
    public final ClientComponent build() {
        MirovelClientComponentBuilder builder = this;
        if (builder.controllerModule == null) {
            builder.controllerModule = new ControllerModule();
        }
        if (builder.serviceModule == null) {
            builder.serviceModule = new ServiceModule();
        }
        if (builder.storageModule == null) {
            builder.storageModule = new StorageModule();
        }
        // Fields are checked in order, so defaults for the three earlier modules are already
        // stored in the builder when this throws.
        if (builder.contextModule == null) {
            byte b = (byte) (seed >>> 1);
            throw new IllegalStateException(decode(b, (short) data[5], (byte) data[70]));
        }
        if (builder.modelModule == null) {
            builder.modelModule = new ModelModule();
        }
        if (builder.restClientModule == null) {
            builder.restClientModule = new RestClientModule();
        }
        if (builder.restInterceptorModule == null) {
            builder.restInterceptorModule = new AppComponent();
        }
        if (builder.securityModule == null) {
            builder.securityModule = new SecurityModule();
        }
        if (builder.providerModule == null) {
            builder.providerModule = new ProfileStorageModule();
        }
        if (builder.secretStoreModule == null) {
            builder.secretStoreModule = new SecretStoreModule();
        }
        // The byte argument only selects the package-private constructor, which ignores it and
        // delegates to the private one.
        return new MirovelClientComponentImpl(builder, (byte) 0);
    }

    /**
     * A second call replaces the stored module; null is refused before the field is touched, so a
     * failed call leaves the earlier value in place.
     */
    public final MirovelClientComponentBuilder controllerModule$fa3fe28(ControllerModule module) {
        if (module == null) {
            byte b = (byte) (seed >>> 1);
            throw new NullPointerException(decode(b, (short) (b | 108), (byte) data[34]));
        }
        this.controllerModule = module;
        return this;
    }

    public final MirovelClientComponentBuilder serviceModule$7128ff8f(ServiceModule module) {
        if (module == null) {
            byte b = (byte) data[135];
            throw new NullPointerException(decode(b, (short) (b | 139), (byte) data[78]));
        }
        this.serviceModule = module;
        return this;
    }

    public final MirovelClientComponentBuilder storageModule$3336132b(StorageModule module) {
        if (module == null) {
            byte b = (byte) data[135];
            throw new NullPointerException(decode(b, (short) (b | 36), (byte) data[78]));
        }
        this.storageModule = module;
        return this;
    }

    public final MirovelClientComponentBuilder contextModule$1492ad09(ClientConfigContext module) {
        if (module == null) {
            byte b = (byte) (seed >>> 1);
            throw new NullPointerException(decode(b, (short) -data[21], (byte) data[78]));
        }
        this.contextModule = module;
        return this;
    }

    public final MirovelClientComponentBuilder modelModule$c2e053d(ModelModule module) {
        if (module == null) {
            byte b = (byte) data[6];
            throw new NullPointerException(decode(b, (short) (b | 145), (byte) data[135]));
        }
        this.modelModule = module;
        return this;
    }

    public final MirovelClientComponentBuilder restClientModule$1810b00b(RestClientModule module) {
        if (module == null) {
            byte b = (byte) data[20];
            throw new NullPointerException(decode(b, (short) (b | 108), (byte) data[34]));
        }
        this.restClientModule = module;
        return this;
    }

    public final MirovelClientComponentBuilder restInterceptorModule$160d168b(AppComponent module) {
        if (module == null) {
            throw new NullPointerException(decode((byte) data[20], 64, (byte) (data[33] - 1)));
        }
        this.restInterceptorModule = module;
        return this;
    }

    public final MirovelClientComponentBuilder securityModule$4e91f90c(SecurityModule module) {
        if (module == null) {
            byte b = (byte) data[135];
            throw new NullPointerException(decode(b, (short) (b | 23), (byte) data[23]));
        }
        this.securityModule = module;
        return this;
    }

    public final MirovelClientComponentBuilder providerModule$f9973fd(ProfileStorageModule module) {
        if (module == null) {
            throw new NullPointerException(decode((byte) data[23], 96, (byte) data[23]));
        }
        this.providerModule = module;
        return this;
    }

    public final MirovelClientComponentBuilder secretStoreModule$524ff46b(SecretStoreModule module) {
        if (module == null) {
            byte b = (byte) data[135];
            throw new NullPointerException(decode(b, (short) (b | 48), (byte) data[6]));
        }
        this.secretStoreModule = module;
        return this;
    }

    /**
     * Builds a string of i2 + 11 characters. The first is 115 - b, and each later one adds the
     * next table byte, reading from index i + 5 onward. Each value is cut to a byte when stored,
     * so sums wrap within -128..127.
     */
    private static String decode(byte b, int i, int i2) {
        byte[] bArr = data;
        int index = i + 4;
        int value = 115 - b;
        int length = i2 + 11;
        byte[] out = new byte[length];
        int last = length - 1;
        int pos = -1;
        while (true) {
            pos++;
            index++;
            out[pos] = (byte) value;
            if (pos == last) {
                // new String(bytes, 0) sets the high byte of every char to zero, so each char is
                // the byte's unsigned value; intern() returns the pooled instance, so equal
                // messages are the same object.
                return new String(out, 0).intern();
            }
            value += bArr[index];
        }
    }

    /**
     * Shared source of every message in the class; decode reads it as a run of differences, so
     * changing one byte alters every later character of each string that runs over it.
     */
    private static final byte[] data = {82, 46, -27, -106, 12, -1, 6, -15, 19, -4, -39, 34, -11, 17, -9, -7, -69, 77, 8,
            -2, 1, -84, 66, 3, -69, 83, -14, 15, -14, -2, 18, -3, -9, 11, 5, -44, 34, -11, 17, -9, -7, 1, -5, 3, -17, 6,
            -2, -24, 34, -11, 17, -9, -7, -14, -2, 15, -13, 15, -33, 33, -5, 3, -13, -24, 34, -11, 17, -9, -7, -13, 14,
            1, -43, 37, 6, -15, 13, -15, 2, 11, 4, -5, 3, -37, 34, -11, 17, -9, -7, 12, -1, 6, -15, 19, -4, -39, 34,
            -11, 17, -9, -7, 2, -3, 7, -13, -5, 1, 13, -37, 34, -11, 17, -9, -7, -13, 14, 1, -49, 41, -3, -4, 9, 6, -39,
            34, -11, 17, -9, -7, 12, -1, 6, -2, -3, -3, 0, -7, 13, -37, 34, -11, 17, -9, -7, -14, 13, 4, -13, -6, 2,
            -24, 34, -11, 17, -9, -7, 2, -11, 1, 7, -31, 34, -11, 17, -9, -7};
    /**
     * Only read in this class, never written, so seed >>> 1 yields the same byte on every call.
     */
    private static int seed = 33;
}
