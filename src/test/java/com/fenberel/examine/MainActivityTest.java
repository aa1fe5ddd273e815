/*
 * Robolectric checks of MainActivity's routing: with no session it must open the phone login with
 * Type "0" and finish; after loginAs it must open the home menu.
 */
package com.fenberel.examine;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.fenberel.examine.activity.HomeActivity;
import com.fenberel.examine.activity.LoginPhone_V2Activity;
import com.fenberel.examine.activity.StubTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends StubTest {

    @Test
    public void startWithoutSessionOpensLoginScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = nextStarted(main);
        assertEquals(LoginPhone_V2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("0", next.getStringExtra("Type"));
        // The finish follows the asynchronous A10 reply, so it is polled rather than asserted at
        // once.
        waitFor(main::isFinishing);
    }

    @Test
    public void startWithSessionOpensHome() throws Exception {
        loginAs("0912345678");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(HomeActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
