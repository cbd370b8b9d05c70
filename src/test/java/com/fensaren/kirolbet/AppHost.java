package com.fensaren.kirolbet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ActionMenuView;

import com.fensaren.kirolbet.main.Application;
import com.fensaren.kirolbet.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Starts the app as Android would, with Robolectric as its host (run through the README's start command):
 * the stand-in server, then the application, then the launcher activity (or -Dactivity=, with -Dextras=k=v,...
 * and -Ddata=URI) through its life cycle, following each activity it starts. For every screen it prints the
 * visible texts and the path of a PNG screenshot. The app's data (preferences, databases, files) is kept in
 * target/app-state between starts; -Dfresh=true starts from a new install. -Dclick=TEXT,... taps, in order, the
 * first visible view showing each text, as the user would on the screens that come up (or takes another step: see
 * step). With -Dscan=CODE the device's camera sees that code (HostCamera).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.HostApplication.class, shadows = {HostWebView.class, HostCamera.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private static final File STATE = new File("target/app-state");

    /** The app's own Application, with the kept data put back in place before it starts. */
    public static class HostApplication extends Application {
        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(base);
            // Native graphics look up their Java classes once, and only the main thread can: do it before
            // the app's image loaders decode on their own threads.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
            if (System.getProperty("standin.running") == null) {
                try {
                    StandInServer.start(StandInServer.DEFAULT_PORT);
                } catch (BindException e) {
                    System.out.println("(a stand-in server is already listening on " + StandInServer.DEFAULT_PORT + ")");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                System.setProperty("standin.running", "true");
            }
            // The device's own: an Android id, and a last known place where -Dlocation gives one.
            Settings.Secure.putString(base.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("device", "5f2a9c7e31b04d68"));
            String[] place = System.getProperty("location", "").split(",");
            if (place.length == 2) {
                LocationManager locationManager = (LocationManager) base.getSystemService(Context.LOCATION_SERVICE);
                for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                    Location fix = new Location(provider);
                    fix.setLatitude(Double.parseDouble(place[0]));
                    fix.setLongitude(Double.parseDouble(place[1]));
                    fix.setTime(System.currentTimeMillis());
                    shadowOf(locationManager).setProviderEnabled(provider, true);
                    shadowOf(locationManager).setLastKnownLocation(provider, fix);
                }
            }
            if (Boolean.getBoolean("fresh")) return;
            copyTree(STATE.toPath(), base.getDataDir().toPath());
        }
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The user grants what the app asks for.
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        Intent intent;
        String activity = System.getProperty("activity", "");
        if (activity.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            intent = new Intent(app, Class.forName(activity));
        }
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        if (!System.getProperty("data", "").isEmpty()) intent.setData(Uri.parse(System.getProperty("data")));

        // The back stack: each screen with the request code it was started with (-1: no result wanted).
        List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        List<Integer> requestCodes = new ArrayList<>();
        int started = 0;
        int maxScreens = Integer.getInteger("screens", 6);
        List<String> clicks = new ArrayList<>(List.of(System.getProperty("click", "").split(",")));
        clicks.removeIf(String::isEmpty);
        IntentForResult next = new IntentForResult(intent, -1, null);
        while (true) {
            if (next != null && started < maxScreens) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
                ActivityController<? extends Activity> previous = screens.isEmpty() ? null : screens.get(screens.size() - 1);
                if (previous != null) previous.pause();
                screens.add(Robolectric.buildActivity(type, next.intent).setup());
                requestCodes.add(next.requestCode);
                started++;
                if (previous != null) {
                    previous.stop();
                    if (previous.get().isFinishing()) {
                        previous.destroy();
                        requestCodes.remove(screens.indexOf(previous));
                        screens.remove(previous);
                    }
                }
            } else if (next == null && !screens.isEmpty() && top(screens).get().isFinishing()) {
                // Back to the screen underneath, with the result that the finished one set.
                ActivityController<? extends Activity> done = screens.remove(screens.size() - 1);
                int requestCode = requestCodes.remove(requestCodes.size() - 1);
                done.pause();
                if (!screens.isEmpty()) {
                    if (requestCode >= 0) {
                        shadowOf(top(screens).get()).callOnActivityResult(requestCode,
                                shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                    }
                    top(screens).restart().resume();
                }
                done.stop().destroy();
                if (screens.isEmpty()) break;
            } else {
                break;
            }
            Activity current = top(screens).get();
            settle(current);
            show(current);
            next = nextStarted(current);
            while (next == null && !current.isFinishing() && !clicks.isEmpty()) {
                step(current, clicks.remove(0));
                settle(current);
                show(current);
                next = nextStarted(current);
            }
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        deleteTree(STATE.toPath());
        copyTree(app.getDataDir().toPath(), STATE.toPath());
    }

    private static ActivityController<? extends Activity> top(List<ActivityController<? extends Activity>> screens) {
        return screens.get(screens.size() - 1);
    }

    /** The next activity of the app's that was started; what starts outside the app is only printed. */
    private static IntentForResult nextStarted(Activity current) {
        IntentForResult next;
        while ((next = shadowOf(current).getNextStartedActivityForResult()) != null
                && (next.intent.getComponent() == null
                || !next.intent.getComponent().getPackageName().equals(current.getPackageName()))) {
            System.out.println("  (starts outside the app: " + next.intent
                    + (next.intent.getData() != null ? " " + next.intent.getDataString() : "") + ")");
        }
        return next;
    }

    /**
     * One step of -Dclick, as the user does it: BACK presses Back; HINT=TEXT types TEXT into the text field
     * with that hint; @X:Y taps at that point of the screen and @X:Y>X2:Y2 drags a finger from the one to the
     * other; HOLD:TEXT presses the view that shows the text for longer than a long press; else a tap on the view
     * that shows the text (or has it as its content description) in the top window, or else the options-menu
     * item with that title.
     */
    private static void step(Activity activity, String step) {
        List<View> windows = windows(activity);
        View window = windows.get(windows.size() - 1);
        if (step.equals("BACK")) {
            System.out.println("  (back)");
            long now = SystemClock.uptimeMillis();
            window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
            window.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
            return;
        }
        if (step.startsWith("@")) {
            String[] points = step.substring(1).split(">");
            System.out.println("  (" + (points.length > 1 ? "drag" : "tap") + ": " + step + ")");
            touch(window, 0, point(points[0]), point(points[points.length - 1]));
            return;
        }
        if (step.contains("=")) {
            String hint = step.substring(0, step.indexOf('='));
            View field = find(window, view -> view instanceof EditText
                    && hint.equalsIgnoreCase(String.valueOf(((EditText) view).getHint()).trim()));
            if (field == null) {
                System.out.println("  (no text field: " + hint + ")");
                return;
            }
            System.out.println("  (type: " + step + ")");
            field.requestFocus();
            ((EditText) field).setText(step.substring(step.indexOf('=') + 1));
            return;
        }
        boolean hold = step.startsWith("HOLD:");
        String text = hold ? step.substring("HOLD:".length()) : step;
        // A text broken over lines matches where the step has a space.
        Predicate<View> showsStep = v -> (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().trim().replaceAll("\\s+", " ")))
                || (v.getContentDescription() != null && text.equalsIgnoreCase(v.getContentDescription().toString().trim()));
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = find(windows.get(i), showsStep);
            if (view == null) continue;
            System.out.println("  (" + (hold ? "hold" : "tap") + ": " + text + ")");
            // A finger lands at the middle of what shows the text; the touch goes to the top window and reaches
            // whatever takes it at that point there.
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            int[] at = new int[2];
            windows.get(i).getLocationOnScreen(at);
            float[] middle = {rect.centerX() + at[0], rect.centerY() + at[1]};
            touch(window, hold ? 2 * ViewConfiguration.getLongPressTimeout() : 0, middle, middle);
            return;
        }
        if (selectMenuItem(window, step)) return;
        System.out.println("  (not on the screen: " + step + ")");
    }

    /** A point of the screen, in pixels as in the screenshot, from X:Y. */
    private static float[] point(String xy) {
        String[] parts = xy.split(":");
        return new float[] {Float.parseFloat(parts[0]), Float.parseFloat(parts[1])};
    }

    /**
     * A finger on the top window: down at one point of the screen; held there for the given time, or moved to the
     * other point at a finger's pace, in steps a frame (16 ms) apart; and up.
     */
    private static void touch(View window, long holdMillis, float[] from, float[] to) {
        int[] at = new int[2];
        window.getLocationOnScreen(at);
        long downTime = SystemClock.uptimeMillis();
        long time = downTime;
        dispatch(window, downTime, time, MotionEvent.ACTION_DOWN, from[0] - at[0], from[1] - at[1]);
        if (holdMillis > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
            time = SystemClock.uptimeMillis();
        }
        int moves = from[0] == to[0] && from[1] == to[1] ? 0 : 20;
        for (int i = 1; i <= moves; i++) {
            dispatch(window, downTime, time += 16, MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * i / moves - at[0],
                    from[1] + (to[1] - from[1]) * i / moves - at[1]);
        }
        dispatch(window, downTime, time + (moves > 0 ? 16 : 50), MotionEvent.ACTION_UP, to[0] - at[0], to[1] - at[1]);
    }

    private static void dispatch(View window, long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Selects the options-menu item with this title from the window's action bar, as its overflow menu does. */
    private static boolean selectMenuItem(View window, String title) {
        List<View> bars = new ArrayList<>();
        collect(window, v -> v instanceof ActionMenuView, bars);
        for (View bar : bars) {
            Menu menu = ((ActionMenuView) bar).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible() && item.getTitle() != null && title.equalsIgnoreCase(item.getTitle().toString().trim())) {
                    System.out.println("  (menu: " + title + ")");
                    menu.performIdentifierAction(item.getItemId(), 0);
                    return true;
                }
            }
        }
        return false;
    }

    /** The activity's window and the windows opened over it (its dialogs and popups), the top one last. */
    private static List<View> windows(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        IBinder token = activity.getWindow().getAttributes().token;
        List<View> windows = new ArrayList<>(List.of(decor));
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window == decor || !window.isShown() || !(window.getLayoutParams() instanceof WindowManager.LayoutParams)) continue;
            IBinder owner = ((WindowManager.LayoutParams) window.getLayoutParams()).token;
            if (owner != null && (owner == token || owner == decor.getWindowToken())) windows.add(window);
        }
        return windows;
    }

    /** Lets the main looper, delayed posts and background work run until the screen settles. */
    private static void settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            for (View window : windows(activity)) computeScroll(window); // what a drawn frame does for scrolling views
            Thread.sleep(50);
        }
    }

    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) computeScroll(group.getChildAt(i));
        }
    }

    private int screenNumber;
    private Toast lastToast;

    private void show(Activity activity) throws IOException {
        int number = ++screenNumber;
        List<View> windows = windows(activity);
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + number + ": " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        for (View window : windows) {
            if (window != root) System.out.println("  -- " + window.getClass().getSimpleName() + " over it:");
            for (String text : texts(window)) System.out.println("  " + text);
            List<View> webViews = new ArrayList<>();
            collect(window, v -> v instanceof WebView, webViews);
            for (View webView : webViews) {
                System.out.println("  page: " + ((WebView) webView).getUrl());
                HostWebView shadow = Shadow.extract(webView);
                for (String script : shadow.scripts) System.out.println("  script: " + script);
                shadow.scripts.clear();
            }
        }
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        File png = new File("target/screens/" + number + "-" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            for (View window : windows) {
                int[] at = new int[2];
                window.getLocationOnScreen(at);
                canvas.save();
                canvas.translate(at[0], at[1]);
                window.draw(canvas);
                canvas.restore();
            }
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + png.getAbsolutePath());
        }
    }

    /** Whether the view shows on the screen: shown, and some of it within its window. */
    private static boolean onScreen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** The texts on the screen in the window, in drawing order; a password shows as the dots that it draws. */
    private static List<String> texts(View window) {
        List<View> views = new ArrayList<>();
        collect(window, v -> v instanceof TextView && onScreen(v), views);
        List<String> texts = new ArrayList<>();
        for (View view : views) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getTransformationMethod() instanceof PasswordTransformationMethod
                    ? textView.getTransformationMethod().getTransformation(textView.getText(), textView) : textView.getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        return texts;
    }

    /** The first view on the screen, in drawing order, that matches. */
    private static View find(View view, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        collect(view, v -> onScreen(v) && match.test(v), found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View view, Predicate<View> match, List<View> found) {
        if (match.test(view)) found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), match, found);
        }
    }

    private static void copyTree(Path from, Path to) {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        }
    }
}
