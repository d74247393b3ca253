/*
 * Drives an authorization-code sign-in and the PIN-guarded token refresh around it. authorize()
 * stores the handlers and scopes on the instance, then either registers or validates the client;
 * the listener classes in this package call back into startAuthorization,
 * handleAuthorizationResponse and requestAccessToken as each asynchronous step finishes.
 * startAuthorization must run before handleAuthorizationResponse, because a redirect is accepted
 * only when its state parameter equals the state value startAuthorization stored. Query parameter
 * names and fixed values are produced at runtime by decodeString from the static encodedBytes
 * table.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.net.Uri;

import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ChangePinAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinValidator;
import com.mirovel.mobile.sdk.android.library.model.entity.StringTriple;

import java.util.Arrays;

import unnamed.AuthorizationUrlBuilder;
import unnamed.PayloadLoader;

public final class AuthorizationManager {
    final AuthTokenManager authTokenManager;
    final ClientConfigFetcher clientConfigFetcher;
    final ClientRegistrationManager clientRegistrationManager;
    final MirovelClientConfigModel configModel;
    /**
     * Set by authorize() and read by listeners that re-register the client after a token or
     * validation failure, so the restarted flow reuses the same init handler.
     */
    AuthorizationInitHandler initAuthorizationHandler;
    /**
     * Generated by startAuthorization and compared with the redirect's state parameter; while it
     * is null every redirect is rejected as invalid state.
     */
    String state;
    /**
     * Scopes from the last authorize() call, replayed when a listener re-registers the client.
     */
    String[] scopes;
    /**
     * Receives the outcome of the current flow; shouldIgnoreUri treats every redirect as not ours
     * while it is null.
     */
    MirovelAuthorizationHandler authorizationHandler;
    /**
     * Delta table for decodeString, filled by the static initializer.
     */
    static final byte[] encodedBytes;
    /**
     * Mutable static that feeds several decodeString arguments, so changing it changes which
     * strings are produced.
     */
    static int stringSeed = 76;

    public AuthorizationManager(AuthTokenManager authTokenManager, ClientRegistrationManager clientRegistrationManager, MirovelClientConfigModel configModel, ClientConfigFetcher clientConfigFetcher) {
        this.authTokenManager = authTokenManager;
        this.clientRegistrationManager = clientRegistrationManager;
        this.configModel = configModel;
        this.clientConfigFetcher = clientConfigFetcher;
    }

    /**
     * True when the token manager holds an access token; no network call is made.
     */
    public boolean isRegistered() {
        return this.authTokenManager.hasAccessToken();
    }

    public void authorize(String[] scopes, MirovelAuthorizationHandler authorizationHandler, AuthorizationInitHandler initAuthorizationHandler) {
        this.authorizationHandler = authorizationHandler;
        this.initAuthorizationHandler = initAuthorizationHandler;
        this.scopes = scopes;
        // An unregistered client is registered first; RegistrationListener then calls authorize()
        // again, which re-checks registration before validating.
        if (this.clientRegistrationManager.isUnregistered()) {
            this.clientRegistrationManager.registerClient2(new RegistrationListener(this, scopes, authorizationHandler, initAuthorizationHandler));
        } else {
            this.clientRegistrationManager.validateClient(new ValidationLoopListener(this, authorizationHandler, scopes, initAuthorizationHandler));
        }
    }

    public void setAuthorizationHandler(ChangePinAuthorizationHandler authorizationHandler) {
        this.authorizationHandler = authorizationHandler;
        // The PIN change starts only for an authenticated user; otherwise the handler is stored
        // and no handler method is called.
        if (this.authTokenManager.isAuthenticated()) {
            this.clientConfigFetcher.fetchClientConfig(new ClientConfigRetryListener(this, authorizationHandler));
        }
    }

    public void handleAuthorizationResponse(Uri redirectUri) {
        // Reads the query parameter that is compared with this.state below.
        String receivedState = redirectUri.getQueryParameter(decodeString((byte) (stringSeed + 4), (short) 57, (byte) encodedBytes[13]));
        boolean statesMatch = true;
        String code = null;
        // A mismatch covers a null stored state (startAuthorization never ran), a missing
        // parameter or a different value; each reports invalid state and no token request is made.
        if (this.state == null || !this.state.equals(receivedState)) {
            statesMatch = false;
        }
        if (!statesMatch) {
            this.authorizationHandler.authorizationErrorInvalidState();
        } else {
            // With a matching state, the error parameter picks the path: absent means look for a
            // code, two specific decoded values map to the invalid-scope and invalid-request
            // methods, and any other value is a generic error.
            String authError = redirectUri.getQueryParameter(decodeString((byte) encodedBytes[75], (byte) (encodedBytes[75] | 0x23), (byte) encodedBytes[13]));
            if (authError == null) {
                String receivedCode = redirectUri.getQueryParameter(decodeString((byte) (encodedBytes[66] - 1), (byte) ((encodedBytes[66] - 1) | 0x29), (byte) encodedBytes[66]));
                // An empty code counts as missing and reports authorizationError, so code stays
                // null and no token request follows.
                if (receivedCode != null && !receivedCode.equals("")) {
                    code = receivedCode;
                } else {
                    this.authorizationHandler.authorizationError();
                }
            } else if (authError.equals(decodeString((byte) (stringSeed >>> 1), (byte) ((stringSeed >>> 1) | 9), (byte) encodedBytes[29]))) {
                this.authorizationHandler.authorizationErrorInvalidScope();
            } else if (authError.equals(decodeString((byte) (encodedBytes[23] + 1), (short) 47, 12))) {
                this.authorizationHandler.authorizationErrorInvalidRequest();
            } else {
                this.authorizationHandler.authorizationError();
            }
        }
        // Only the success path reaches here with a code; the request reuses buildRedirectUri so
        // its redirect URI matches the one sent in the authorization URL, and
        // AuthorizationRequestHandler takes the reply.
        if (code != null && !code.equals("")) {
            StringTriple initialAuthRequest = new StringTriple(decodeString((short) 61, (short) 39, (byte) encodedBytes[12]), buildRedirectUri(), code);
            this.authTokenManager.authenticateWithCode(initialAuthRequest, this.clientRegistrationManager.getClientCredentials(), new AuthorizationRequestHandler(this, this.authorizationHandler));
        }
    }

    public boolean shouldIgnoreUri(Uri uri) {
        // Our redirect needs a non-null URI whose scheme is the configured app scheme and whose
        // host equals the same decoded string that buildRedirectUri appends.
        boolean isOwnRedirect = uri != null && uri.getScheme().equals(this.configModel.getAppScheme()) && decodeString((short) 50, (short) 50, (byte) encodedBytes[68]).equals(uri.getHost());
        // Returns false, meaning handle it, only when the URI is our redirect and a handler is
        // waiting.
        return !(isOwnRedirect && this.authorizationHandler != null);
    }

    /**
     * App scheme, then a decoded separator, then the decoded host that shouldIgnoreUri checks for,
     * so both methods stay in step.
     */
    final String buildRedirectUri() {
        byte separatorStart = (byte) (stringSeed + 2);
        byte separatorBase = (byte) (encodedBytes[66] - 1);
        return this.configModel.getAppScheme() + decodeString(separatorStart, separatorBase, (byte) separatorBase) + decodeString((short) 50, (short) 50, (byte) encodedBytes[68]);
    }

    void startAuthorization(AuthorizationInitHandler initAuthorizationHandler, String[] scopes) {
        try {
            // The state value comes from a class that is looked up by name at runtime.
            Object stateGenerator;
            try {
                // Creates the state generator through its no-argument constructor; a reflection
                // failure is unwrapped to its cause and rethrown.
                stateGenerator = PayloadLoader.loadClass("con").getDeclaredConstructor(null).newInstance(null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            String generatedState;
            try {
                // The generator method is called with 24 and its String result becomes the new
                // state, overwriting any earlier one.
                Object[] args = {24};
                generatedState = (String) PayloadLoader.loadClass("con").getMethod("\u02ca", int.class).invoke(stateGenerator, args);
            } catch (Throwable e) {
                throw e.getCause();
            }
            this.state = generatedState;
            String[] adjustedScopes = scopes;
            String scopesString;
            // With ID tokens enabled one extra decoded scope is appended to a copy, leaving the
            // caller's array untouched; for scopes {"a","b"} the copy has length 3 with the
            // decoded scope last, and an empty array yields only that scope.
            if (this.configModel.shouldGetIdToken()) {
                String[] tempScopes = Arrays.copyOf(adjustedScopes, adjustedScopes.length + 1);
                tempScopes[tempScopes.length - 1] = decodeString((byte) encodedBytes[6], (byte) (encodedBytes[0] - 1), (byte) encodedBytes[6]);
                scopesString = PinValidator.joinWithSpaces(tempScopes);
            } else {
                scopesString = PinValidator.joinWithSpaces(adjustedScopes);
            }
            // The URL carries base URL, response type code, client ID from the registration
            // credentials, the redirect URI, the joined scopes and the new state, and is handed to
            // the init handler.
            initAuthorizationHandler.initAuthorization(new AuthorizationUrlBuilder().withBaseUrl(this.configModel.getBaseUrl()).withResponseTypeCode().withClientId(this.clientRegistrationManager.getClientCredentials().getClientId()).withRedirectUri(buildRedirectUri()).withScope(scopesString).withState(this.state).build());
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    void requestAccessToken(char[] pin, MirovelAuthorizationHandler authorizationHandler, boolean isChangePinRequest) {
        // Refreshes the access token with the client credentials and a decoded value;
        // AuthorizationRequestListener gets the PIN and the change flag to decide what to do with
        // the reply.
        this.authTokenManager.refreshAccessToken(this.clientRegistrationManager.getClientCredentials(), decodeString((byte) (stringSeed & 0x3f), (short) 56, (byte) encodedBytes[29]), new AuthorizationRequestListener(this, authorizationHandler, isChangePinRequest, pin, authorizationHandler));
    }

    // Rebuilds an obfuscated string from the offsets stored in encodedBytes.
    private static String decodeString(short index, short start, int length) {
        // Builds length + 3 bytes: the first is start + 58 and each next one adds table[index + 4
        // + k] - 2 to the previous, so a call reads length + 2 deltas from index + 4 on and needs
        // index + length + 5 to stay below 88; each value wraps when cast to byte.
        int current = start;
        int position = index;
        int count = 0;
        position += 4;
        byte[] table = encodedBytes;
        current += 58;
        length += 3;
        byte[] chars = new byte[length];
        while (true) {
            chars[count] = (byte) current;
            if (++count == length) {
                // The hibyte-0 String constructor maps each byte to one char from 0 to 255,
                // negative bytes landing in 128 to 255; intern returns the shared instance for
                // equal strings.
                return new String(chars, 0).intern();
            }
            byte delta = table[position];
            position++;
            current = current + delta - 2;
        }
    }

    /**
     * Casting to the erased type parameter lets a checked Throwable escape undeclared; the
     * RuntimeException return type only lets callers write throw rethrow(x) so the compiler sees
     * the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Every decoded string depends on the entries in its read range, so changing one entry
        // changes each string whose range covers it.
        byte[] bArr = new byte[88];
        bArr[0] = 54;
        bArr[1] = -105;
        bArr[2] = -97;
        bArr[3] = -67;
        bArr[4] = 14;
        bArr[5] = -9;
        bArr[6] = 3;
        bArr[7] = 3;
        bArr[8] = -9;
        bArr[9] = 11;
        bArr[10] = -3;
        bArr[11] = -3;
        bArr[12] = 15;
        bArr[13] = 2;
        bArr[14] = -1;
        bArr[15] = 5;
        bArr[16] = -11;
        bArr[17] = 3;
        bArr[18] = 14;
        bArr[19] = -11;
        bArr[20] = 16;
        bArr[21] = -9;
        bArr[22] = -7;
        bArr[23] = 23;
        bArr[24] = -3;
        bArr[25] = -2;
        bArr[26] = -4;
        bArr[27] = 11;
        bArr[28] = 7;
        bArr[29] = 10;
        bArr[30] = -19;
        bArr[31] = 13;
        bArr[32] = -1;
        bArr[33] = -3;
        bArr[34] = -3;
        bArr[35] = 21;
        bArr[36] = -11;
        bArr[37] = 14;
        bArr[38] = 6;
        bArr[39] = -14;
        bArr[40] = 16;
        bArr[41] = 3;
        bArr[42] = 7;
        bArr[43] = 10;
        bArr[44] = -19;
        bArr[45] = 13;
        bArr[46] = -1;
        bArr[47] = -3;
        bArr[48] = -3;
        bArr[49] = 22;
        bArr[50] = -14;
        bArr[51] = 14;
        bArr[52] = 3;
        bArr[53] = -9;
        bArr[54] = 5;
        bArr[55] = -6;
        bArr[56] = 4;
        bArr[57] = 7;
        bArr[58] = 7;
        bArr[59] = 4;
        bArr[60] = -16;
        bArr[61] = 2;
        bArr[62] = 4;
        bArr[63] = 16;
        bArr[64] = 2;
        bArr[65] = 22;
        bArr[66] = 1;
        bArr[67] = -10;
        bArr[68] = 9;
        bArr[69] = 5;
        bArr[70] = -7;
        bArr[71] = 19;
        bArr[72] = -23;
        bArr[73] = 21;
        bArr[74] = -9;
        bArr[75] = 8;
        bArr[76] = 1;
        bArr[77] = -13;
        bArr[78] = 6;
        bArr[79] = 14;
        bArr[80] = -9;
        bArr[81] = 3;
        bArr[82] = -9;
        bArr[83] = 2;
        bArr[84] = 3;
        bArr[85] = -17;
        bArr[86] = 21;
        bArr[87] = -13;
        encodedBytes = bArr;
    }
}
