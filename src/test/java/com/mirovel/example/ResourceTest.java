package com.mirovel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelClientAuthenticationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.helpers.AnonymousGetResourceHelper;
import com.mirovel.mobile.sdk.android.library.helpers.GetResourceHelper;
import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import retrofit.Callback;
import retrofit.RestAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConscryptPlatform.class)
public class ResourceTest {
    private ExampleApp app;
    private UserProfile profile;

    @Before
    public void setUp() throws Exception {
        app = new ExampleApp();
        // Every test here starts with one registered profile, whose id the resources echo back.
        profile = app.register("profile").argument();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void theUserReadsAResourceWithItsToken() throws Throwable {
        final ExampleApp.Outcome<MirovelResourceHandler> outcome = read(new ExampleResources.UserResource(app.client), "profile");

        assertEquals("resourceSuccess", outcome.result);
        assertEquals(profile.getProfileId(), outcome.<Map<String, String>>argument().get("profile_id"));
    }

    @Test
    public void aRefusedTokenLogsTheUserInAgainOnce() throws Throwable {
        // The first call is then refused; the helper logs the user in once more, and the retried
        // call must succeed.
        app.server.expireAccessTokens();

        final ExampleApp.Outcome<MirovelResourceHandler> outcome = read(new ExampleResources.UserResource(app.client), "profile");

        assertEquals("resourceSuccess", outcome.result);
        assertEquals(profile.getProfileId(), outcome.<Map<String, String>>argument().get("profile_id"));
    }

    @Test
    public void aResourceOutOfTheTokensScopeIsAScopeError() throws Throwable {
        // admin lies outside the profile scope that read asks for, so the answer is a scope error.
        assertEquals("getScopeError", read(new ExampleResources.UserResource(app.client), "admin").result);
    }

    @Test
    public void theClientReadsAResourceAfterAuthenticatingItself() throws Throwable {
        final ExampleApp.Outcome<MirovelResourceHandler> outcome = readAsClient(new ExampleResources.ClientResource(app.client), "catalog");

        assertEquals("resourceSuccess", outcome.result);
        // A client token stands for no user, so the resource has no profile_id to report.
        assertNull(outcome.<Map<String, String>>argument().get("profile_id"));
    }

    @Test
    public void theResourceClientsCarryTheUsersAndTheClientsTokens() {
        final ExampleApp.Outcome<MirovelClientAuthenticationHandler> client = ExampleApp.Outcome.of(MirovelClientAuthenticationHandler.class);
        // The client must hold its own token before the anonymous Retrofit client is used below.
        app.client.authenticateClient(new String[] {"catalog"}, client.handler);
        ExampleApp.runUntil(client::done);
        assertEquals("requestSuccess", client.result);

        assertEquals(profile.getProfileId(), call(app.client.getResourceRetrofitClient()).get("profile_id"));
        assertNull(call(app.client.getAnonymousResourceRetrofitClient()).get("profile_id"));
    }

    /**
     * Sends the request through the SDK's HTTP client, so the token on it is whatever that client
     * adds.
     */
    private Map<String, String> call(final retrofit.client.Client httpClient) {
        final ExampleApp.Outcome<Callback> outcome = ExampleApp.Outcome.of(Callback.class);
        new RestAdapter.Builder().setClient(httpClient).setEndpoint(app.client.getConfigModel().getResourceBaseUrl()).build()
                .create(ExampleResources.ResourceApi.class).get("profile", outcome.handler);
        ExampleApp.runUntil(outcome::done);
        assertEquals("success", outcome.result);
        return outcome.argument();
    }

    @SuppressWarnings("unchecked")
    static ExampleApp.Outcome<MirovelResourceHandler> read(final com.mirovel.mobile.sdk.android.library.helpers.GetResourceHelper<Map<String, String>> helper, final String name) {
        final ExampleApp.Outcome<MirovelResourceHandler> outcome = resourceOutcome();
        helper.getResource(outcome.handler, new String[] {"profile"}, name);
        ExampleApp.runUntil(outcome::done);
        return outcome;
    }

    @SuppressWarnings("unchecked")
    static ExampleApp.Outcome<MirovelResourceHandler> readAsClient(final com.mirovel.mobile.sdk.android.library.helpers.AnonymousGetResourceHelper<Map<String, String>> helper, final String name) {
        final ExampleApp.Outcome<MirovelResourceHandler> outcome = resourceOutcome();
        helper.getResource(outcome.handler, new String[] {"catalog"}, name);
        ExampleApp.runUntil(outcome::done);
        return outcome;
    }

    /** A resource handler that also keeps the retry flag that the helpers set and read. */
    private static ExampleApp.Outcome<MirovelResourceHandler> resourceOutcome() {
        // A one-element array, so the lambda can write the flag it keeps between calls.
        final boolean[] retry = new boolean[1];
        return ExampleApp.Outcome.of(MirovelResourceHandler.class, (method, args) -> {
            if (method.equals("setRetry")) {
                retry[0] = (Boolean) args[0];
                return true;
            }
            return method.equals("isRetry") ? (Object) retry[0] : null;
        });
    }
}
