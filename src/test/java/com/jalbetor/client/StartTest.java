/*
 * Robolectric test of the start screen. After setup, the top bar, the menu button and the login
 * form with its email and password fields must be visible, and the register form must be GONE. The
 * login tab's tint must resolve to blue_500 and the register tab's to lightGrayBackground.
 * Clicking the register tab must then swap the two forms and disable that tab.
 */
package com.jalbetor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTopBarAndLoginFormAndSwitchesToRegister() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.topBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnMenu).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginForm).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.etLoginEmail).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.etLoginPassword).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.registerForm).getVisibility());
        Button open = activity.findViewById(R.id.btnLoginTab), other = activity.findViewById(R.id.btnRegisterTab);
        // getColorForState with the button's current drawable state picks the tint it draws right
        // now, falling back to 0 if nothing matches. Comparing against getColor keeps the check
        // independent of the colour values themselves.
        assertEquals(activity.getColor(R.color.blue_500),
                open.getBackgroundTintList().getColorForState(open.getDrawableState(), 0));
        assertEquals(activity.getColor(R.color.lightGrayBackground),
                other.getBackgroundTintList().getColorForState(other.getDrawableState(), 0));

        activity.findViewById(R.id.btnRegisterTab).performClick();

        assertEquals(View.GONE, activity.findViewById(R.id.loginForm).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.registerForm).getVisibility());
        // Only the register tab's disabled state is asserted after the switch; the login tab's
        // state is not checked.
        assertFalse(activity.findViewById(R.id.btnRegisterTab).isEnabled());
    }
}
