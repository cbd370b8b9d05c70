/*
 * Checks the Login screen under Robolectric. Building it loads the site's mobile login page into
 * the shared WebViewManager WebView, and Back starts the Welcome screen and leaves Login
 * finishing.
 */
package com.fensaren.kirolbet.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fensaren.kirolbet.web.WebViewManager;
import com.fensaren.kirolbet.welcome.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The web login page: loads the site's login page; Back returns home. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loadsTheLoginPageAndBackReturnsHome() {
        // Reset first so that the URL read below comes from the WebView this activity creates, not
        // from an earlier test.
        WebViewManager.webView = null;
        ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
        Login login = controller.get();

        assertEquals("http://localhost:8787/Mobile/esp/Login", shadowOf(WebViewManager.webView).getLastLoadedUrl());

        login.onBackPressed();
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), home.getComponent().getClassName());
        // Pausing and stopping shows that Login is finishing, not only left in the background.
        controller.pause().stop();
        assertTrue(login.isFinishing());
    }
}
