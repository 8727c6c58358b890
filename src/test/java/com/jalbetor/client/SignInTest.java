/*
 * Robolectric test of the typed sign-in path. It starts MainActivity, fills the email and password
 * fields, clicks the login button, and then checks three things: the container holds
 * ConnectionsFragment, AuthStorage.loadToken returns a non-null token, and the connections list
 * shows exactly two rows. Both Harness.until checks receive a label and a condition.
 */
package com.jalbetor.client;

import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void typedSignInReachesConnectionsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etLoginEmail)).setText("anna@example.com");
        ((EditText) activity.findViewById(R.id.etLoginPassword)).setText("anna12345");
        activity.findViewById(R.id.btnLogin).performClick();

        Harness.until("экран подключений", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof ConnectionsFragment);
        // The token is checked only after the fragment has switched, so a sign-in that leaves the
        // login screen without storing a token still fails here.
        assertNotNull(AuthStorage.loadToken(activity));
        Harness.until("строки подключений", () -> {
            // The list and its adapter are null-checked because the list exists only once
            // ConnectionsFragment has inflated its view, and the adapter may be set after that.
            androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.recycler_connects);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 2;
        });
    }
}
