package com.fensaren.kirolbet.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.Await;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Logs a stand-in user in through the login form, as a user does, for tests of what follows a login. */
public final class LoginFormSupport {
    private LoginFormSupport() {
    }

    /** A WebView whose javascript: calls are kept apart and leave the page (and its original URL) in place. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        public static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            if (url.startsWith("javascript:")) scripts.add(url);
            else super.loadUrl(url);
        }
    }

    /** Fills and submits the form; returns the intent of the web screen the app opens once logged in. */
    public static Intent login(String user, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        final Intent[] main = new Intent[1];
        Await.until(() -> {
            for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null;
                 i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
                if (MainActivity.class.getName().equals(i.getComponent().getClassName())) main[0] = i;
            }
            return main[0] != null;
        });
        if (main[0] == null) throw new AssertionError("login of " + user + " did not open the web screen");
        return main[0];
    }

    /** The stand-in's answer to "is this device's session logged in?" ("1" or "0"). */
    public static String serverIsLogged(String deviceId) throws Exception {
        return post("/api/usuario/isLogged", deviceId).contains("\"isLogged\":\"1\"") ? "1" : "0";
    }

    /** Ends the device's session on the stand-in, as a logoff from elsewhere (another device, the site) does. */
    public static void serverLogoff(String deviceId) throws Exception {
        post("/api/esp/usuario/logoff", deviceId);
    }

    private static String post(String path, String deviceId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8787" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("DeviceId", deviceId);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
