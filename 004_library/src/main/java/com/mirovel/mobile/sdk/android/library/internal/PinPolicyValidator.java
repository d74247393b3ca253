/*
 * Checks a candidate PIN against a PinPolicy and reports the first failed rule to a
 * MirovelPinValidationDialog; it also builds Retrofit RestAdapters for the SDK's HTTP calls.
 * validatePin applies its rules in order: non-empty, at least five characters, then, when a policy
 * is present, no arithmetic digit sequence, a per-digit repeat limit and a blacklist. Both adapter
 * factories share one setup: a UserAgentInterceptor, the given OkClient, and a log level read by
 * reflection from SecurityControls. They differ in endpoint and in what they return.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelPinValidationDialog;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public final class PinPolicyValidator {
    private PinPolicy pinPolicy;


    public PinPolicyValidator(PinPolicy pinPolicy) {
        this.pinPolicy = pinPolicy;
    }


    /**
     * Returns true only when every rule passes. Each failure calls exactly one dialog method,
     * except an empty PIN, which fails without calling any.
     */
    public final boolean validatePin(final char[] pinValue, MirovelPinValidationDialog context_) {
        int diff;
        MirovelPinValidationDialog context = context_;
        if (context == null) {
            // Fallback dialog used when the caller supplies none, as ClientPinValidator does in
            // its dialog-less overload.
            context = DialogRegistry.getInstance().getCreatePinDialog();
        }
        if (pinValue.length == 0) {
            return false;
        }
        if (pinValue.length < 5) {
            context.pinTooShort();
            return false;
        }

        // Without a policy, any PIN of five or more characters passes; this also covers instances
        // made with the no-arg constructor.
        if (pinPolicy == null) {
            return true;
        }

        if (!pinPolicy.isSequencesAllowed()) {
            // A sequence is a run of digits with a constant step of -2..2 (never 0)
            boolean isSequence = true;
            int delta = 0;
            // Example: 13579 gives a diff of -2 at every step, so it is a sequence and is
            // rejected; 97531 gives 2 at every step. 12124 stops at the second pair because 1
            // differs from -1. Any non-digit or repeated adjacent digit ends the check as not a
            // sequence.
            for (int i = 0; i < pinValue.length - 1; ++i) {
                final int current, next;

                if ((current = Character.getNumericValue(pinValue[i])) < 0 || current > 9 ||
                        (next = Character.getNumericValue(pinValue[i + 1])) < 0 || next > 9 ||
                        (diff = current - next) > 2 || diff < -2 || diff == 0) {
                    isSequence = false;
                    break;
                } else if (delta == 0)
                    delta = diff;
                else if (delta != diff) {
                    isSequence = false;
                    break;
                }
            }
            if (isSequence) {
                context.pinShouldNotBeASequence();
                return false;
            }
        }

        // Applies only for limits below 5. Example with a limit of 2: in 11123 the third 1 raises
        // freq[1] to 3, which exceeds 2, so the PIN is rejected.
        if (pinPolicy.getMaxSimilarDigits() != null && pinPolicy.getMaxSimilarDigits() < 5) {
            boolean samePinhere = false;
            final int freq[] = new int[10];

            for (char ch : pinValue) {
                final int digit = Character.getNumericValue(ch);
                // A non-digit character ends the count
                if (digit < 0 || digit > 9)
                    break;
                if (++freq[digit] > pinPolicy.getMaxSimilarDigits()) {
                    samePinhere = true;
                    break;
                }
            }

            if (samePinhere == true) {
                context.pinShouldNotUseSimilarDigits(pinPolicy.getMaxSimilarDigits());

                return false;
            }

        }

        // Entries are compared character by character and must match in length; a null blacklist
        // is skipped.
        if (pinPolicy.getBlackList() != null && pinPolicy.getBlackList().size() > 0) {
            boolean blacklisted = false;

            for (String black : pinPolicy.getBlackList()) {
                // Skips entries of a different length, so 12345 does not match the entry 123456.
                if (black.length() == pinValue.length) {
                    int i;
                    for (i = 0; i < pinValue.length; ++i) {
                        if (black.charAt(i) != pinValue[i])
                            break;
                    }
                    // i reaches the length only when no character differed.
                    if (i == pinValue.length) {
                        blacklisted = true;
                        break;
                    }
                }
            }
            if (blacklisted) {
                context.pinBlackListed();
                return false;
            }
        }

        return true;
    }

    public PinPolicyValidator() {
    }

    /**
     * Builds a ready adapter pointed at the config's base URL. Failures from the reflective
     * lookup, including checked ones, escape unchecked through sneakyThrow.
     */
    public static RestAdapter createRestAdapter(MirovelClientConfigModel clientConfig, OkClient httpClient) {
        try {
            UserAgentInterceptor clientRequestInterceptor = new UserAgentInterceptor(clientConfig);
            RestAdapter.Builder builder = new RestAdapter.Builder().setClient(httpClient);
            // Full HTTP logging only when the flag read by reflection is set
            Object debugConfig;
            try {
                debugConfig = Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.SecurityControls")
                        .getMethod("getInstance").invoke(null);
            } catch (Throwable e) {
                // Unwraps the InvocationTargetException that reflective invoke uses to carry the
                // callee's exception.
                throw e.getCause();
            }
            boolean isDebuggable;
            try {
                isDebuggable = (Boolean) Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.SecurityControls")
                        .getMethod("isRetrofitLogEnabled").invoke(debugConfig);
            } catch (Throwable e) {
                throw e.getCause();
            }
            // FULL logs the headers and bodies of every request and response; NONE logs nothing.
            builder.setLogLevel(isDebuggable ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE);
            builder.setRequestInterceptor(clientRequestInterceptor);
            builder.setEndpoint(clientConfig.getBaseUrl());
            return builder.build();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }


    /**
     * Same setup as createRestAdapter, but it targets the resource base URL and returns the
     * unbuilt builder so callers can add settings. It declares Throwable instead of using
     * sneakyThrow.
     */
    public static RestAdapter.Builder createRestAdapterBuilder(MirovelClientConfigModel clientConfig, OkClient httpClient)
            throws Throwable {

        final UserAgentInterceptor clientRequestInterceptor = new UserAgentInterceptor(clientConfig);
        final RestAdapter.Builder builder = new RestAdapter.Builder().setClient(httpClient);
        // Full HTTP logging only when the flag read by reflection is set
        Object debugConfig;
        try {
            debugConfig = Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.SecurityControls")
                    .getMethod("getInstance").invoke(null);
        } catch (Throwable e) {
            throw e.getCause();
        }
        boolean isDebuggable;
        try {
            isDebuggable = (Boolean) Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.SecurityControls")
                    .getMethod("isRetrofitLogEnabled").invoke(debugConfig);
        } catch (Throwable e) {
            throw e.getCause();
        }
        builder.setLogLevel(isDebuggable ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE);
        builder.setRequestInterceptor(clientRequestInterceptor);
        builder.setEndpoint(clientConfig.getResourceBaseUrl());
        return builder;
    }

    /**
     * Rethrows any Throwable without declaring it, through an unchecked cast to the type
     * parameter.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
