package com.mirovel.example;

import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README example: the example app sets the SDK up against the stand-in sign-in server,
 * registers two users and lists their profiles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConscryptPlatform.class)
public class ReadmeExample {

    @Test
    public void run() throws Exception {
        final ExampleApp app = new ExampleApp();
        try {
            System.out.println("setupInstance: " + app.client.getConfigModel().getBaseUrl()
                    + ", retrofit client " + (app.client.getRetrofitClient() != null));
            for (int user = 1; user <= 2; user++) {
                final ExampleApp.Outcome<?> outcome = app.register("profile");
                final UserProfile profile = outcome.argument();
                System.out.println("registerUser " + user + ": " + outcome.result + " " + profile.getProfileId()
                        + ", id_token subject " + app.client.getUser().getSubject());
            }
            for (final UserProfile profile : app.client.getUserProfiles()) {
                System.out.println("profile " + profile.getProfileId() + " registered " + app.client.isUserRegistered(profile));
            }
        } finally {
            app.stop();
        }
    }
}
