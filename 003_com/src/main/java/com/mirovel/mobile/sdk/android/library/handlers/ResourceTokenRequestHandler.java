/*
 * Turns token-request failures into callbacks on a resource handler of type T, so resource calls
 * report them through MirovelErrorResourceHandler. A not-authenticated error passes silently once
 * and is reported only on a repeat, using the handler's retry flag.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/** Simple wrapper to fallthrough all the wrong resource call errors which are handled by MirovelErrorResourceHandler */
public class ResourceTokenRequestHandler<T extends MirovelErrorResourceHandler> implements MirovelTokenRequestHandler {

    private final T resourceHandler;
    private static final byte[] STRING_DATA = {62, -60, 49, -123, -33, -5, 84, -80, 1, -4, 0, 10, 7, -10, 7, 69, -73,
            -5, 78, -84, 12, -1, -10, 83, -70, -6, -3, -8};
    private static int stringKey = 109;

    public ResourceTokenRequestHandler(T resourceHandlerRef) {
        this.resourceHandler = resourceHandlerRef;
    }

    @Override
    public void requestSuccess() {
        // Not applicable
    }

    @Override
    public void requestError() {
        // A general request failure is reported as failed authentication.
        resourceHandler.resourceCallErrorAuthenticationFailed();
    }

    @Override
    public void requestErrorInvalidRequest() {
        resourceHandler.resourceCallBadRequest();
    }

    @Override
    public void requestErrorNotAuthenticated() {
        // On the first not-authenticated error isRetry is false, so only the flag is set. Each
        // later one reports getUnauthorizedClient, since the flag is never cleared here.
        if (resourceHandler.isRetry()) {
            resourceHandler.getUnauthorizedClient();
        }
        resourceHandler.setRetry(true);
    }

    @Override
    public void requestErrorInvalidGrant(int pinRemainingAttemptsRef) {
        // Always throws, so invalid-grant errors must not be routed to this handler.
        throw new UnsupportedOperationException(decodeString(STRING_DATA[21], STRING_DATA[10], STRING_DATA[10]).intern());
    }

    @Override
    public void requestErrorUnauthorizedClient() {
        resourceHandler.getUnauthorizedClient();
    }

    @Override
    public void requestErrorInvalidScope() {
        resourceHandler.getScopeError();
    }

    @Override
    public void requestErrorInvalidGrantType() {
        resourceHandler.getInvalidGrantType();
    }

    // Decodes an obfuscated string from STRING_DATA.
    private static String decodeString(int offset, int lengthSeed, int valueSeed) {
        // The result length is 2 * lengthSeed + 25 and the first byte comes from valueSeed. Each
        // following byte subtracts the next table entry, reading from offset + 5 onward.
        offset += 4;
        int last = 2 * lengthSeed + 25;
        int value = 4 * valueSeed + 78;
        int index = 0;
        byte[] table = STRING_DATA;
        byte[] result = new byte[last];
        last--;
        while (true) {
            result[index] = (byte) value;
            offset++;
            if (index == last) {
                return new String(result, 0);
            }
            index++;
            value = value - table[offset];
        }
    }
}
