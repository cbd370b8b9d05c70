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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import java.util.stream.Stream;

/**
 * Starts the app as Android would, with Robolectric as its host (run through the README's start command):
 * the stand-in server, then the application, then the launcher activity (or -Dactivity=, with -Dextras=k=v,...
 * and -Ddata=URI) through its life cycle, following each activity it starts. For every screen it prints the
 * visible texts and the path of a PNG screenshot. The app's data (preferences, databases, files) is kept in
 * target/app-state between starts; -Dfresh=true starts from a new install. -Dclick=TEXT,... taps, in order, the
 * first visible view showing each text, as the user would on the screens that come up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.HostApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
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

        List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        int maxScreens = Integer.getInteger("screens", 6);
        List<String> clicks = new ArrayList<>(List.of(System.getProperty("click", "").split(",")));
        clicks.removeIf(String::isEmpty);
        while (intent != null && screens.size() < maxScreens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!screens.isEmpty()) screens.get(screens.size() - 1).pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            screens.add(controller);
            settle();
            show(controller.get(), screens.size());
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (intent == null && !clicks.isEmpty()) {
                View view = findText(controller.get().getWindow().getDecorView(), clicks.remove(0));
                if (view == null) continue;
                System.out.println("  (tap: " + ((TextView) view).getText() + ")");
                // A tap reaches the nearest view that takes clicks.
                while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                view.performClick();
                settle(controller.get().getWindow().getDecorView());
                show(controller.get(), screens.size());
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            while (intent != null && (intent.getComponent() == null
                    || !intent.getComponent().getPackageName().equals(app.getPackageName()))) {
                System.out.println("  (starts outside the app: " + intent + ")");
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        settle();
        deleteTree(STATE.toPath());
        copyTree(app.getDataDir().toPath(), STATE.toPath());
    }

    /** Lets the main looper, delayed posts and background work run until the screen settles. */
    private static void settle() throws InterruptedException {
        settle(null);
    }

    private static void settle(View root) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (root != null) computeScroll(root); // what a drawn frame does for scrolling views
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

    private static void show(Activity activity, int number) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + number + ": " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        for (String text : texts) System.out.println("  " + text);
        File png = new File("target/screens/" + number + "-" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + png.getAbsolutePath());
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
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
