/*
 * Starts one activity under Robolectric, follows any activities it goes on to start, optionally
 * signs in, then prints the final screen's visible texts and writes a PNG of it. The app's
 * databases and shared preferences are copied in from target/app-state before the run and back out
 * after it, so each run continues from the data the last one left. activityClass and startIntent
 * turn the launch.* system properties into the starting intent. follow and settle drive the main
 * looper, run queued intent services and open each next activity.
 */
package com.obnotec.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obnotec.R;
import com.obnotec.controller.activities.MeconActivity;
import com.obnotec.testing.PlayServicesInstalled;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Driven by Launch.main (not a test: surefire doesn't pick it up). Properties: launch.activity
 * (simple name under com.obnotec.controller.activities, or a full class name), launch.extras
 * ("key=value;..." with values "c:X" char, "i:N" int, "l:N" long, "b:true", else text),
 * launch.signin ("email:password": signs in from the welcome or login screen reached).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayServicesInstalled.class)
public class AppRun {
    /**
     * Kept between runs. Only its databases and shared_prefs folders are copied, in either
     * direction.
     */
    private static final Path STATE = new File("target/app-state").toPath();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Done before the activity is built, so the restored data is already in place at the first
        // onCreate.
        copyTree(STATE, app.getDataDir().toPath());

        Activity activity = Robolectric.buildActivity(activityClass(), startIntent(app)).setup().get();
        activity = follow(activity);
        String signin = System.getProperty("launch.signin", "");
        // This button only leads to the login form. Following it reaches the screen with
        // btn_entrar, which the next block checks for.
        if (!signin.isEmpty() && activity.findViewById(R.id.btn_login) != null) {
            activity.findViewById(R.id.btn_login).performClick();
            activity = follow(activity);
        }
        // The e-mail is the text before the first colon and the password is everything after it,
        // so the password may itself contain colons.
        if (!signin.isEmpty() && activity.findViewById(R.id.btn_entrar) != null) {
            ((EditText) activity.findViewById(R.id.campo_email)).setText(signin.substring(0, signin.indexOf(':')));
            ((EditText) activity.findViewById(R.id.campo_senha)).setText(signin.substring(signin.indexOf(':') + 1));
            activity.findViewById(R.id.btn_entrar).performClick();
            activity = follow(activity);
        }

        System.out.println("== " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Uses the laid-out size of the decor view. With NATIVE graphics mode, draw produces real
        // pixels.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("wrote " + out.getAbsolutePath());
        // Runs last, so an exception earlier in the run leaves target/app-state unchanged.
        copyTree(app.getDataDir().toPath(), STATE);
    }

    private static Class<? extends Activity> activityClass() throws ClassNotFoundException {
        String name = System.getProperty("launch.activity", "");
        // Without the property, the run starts at MeconActivity.
        if (name.isEmpty()) {
            return MeconActivity.class;
        }
        // A name without a dot is taken as a simple name in the activities package, so
        // "InicioActivity" becomes com.obnotec.controller.activities.InicioActivity. asSubclass
        // throws if the class is not an Activity.
        return Class.forName(name.contains(".") ? name : "com.obnotec.controller.activities." + name).asSubclass(Activity.class);
    }

    private static Intent startIntent(Application app) throws ClassNotFoundException {
        Intent intent = new Intent(app, activityClass());
        // For example, "view=c:G;contaId=i:5" gives a char extra 'G' and an int extra 5. The value
        // is split at the first '=', so it may contain more '=' characters.
        for (String pair : System.getProperty("launch.extras", "").split(";")) {
            if (!pair.contains("=")) {
                continue;
            }
            String key = pair.substring(0, pair.indexOf('=')).trim();
            String v = pair.substring(pair.indexOf('=') + 1).trim();
            // "c:" keeps only the first character after the prefix and throws if none follows.
            if (v.startsWith("c:")) intent.putExtra(key, v.charAt(2));
            else if (v.startsWith("i:")) intent.putExtra(key, Integer.parseInt(v.substring(2)));
            else if (v.startsWith("l:")) intent.putExtra(key, Long.parseLong(v.substring(2)));
            else if (v.startsWith("b:")) intent.putExtra(key, Boolean.parseBoolean(v.substring(2)));
            else intent.putExtra(key, v);
        }
        return intent;
    }

    /** Lets background work and delayed posts finish, then opens each activity the screen starts. */
    private static Activity follow(Activity activity) throws Exception {
        // At most eight hops, so screens that keep starting one another cannot loop forever.
        for (int hop = 0; hop < 8; hop++) {
            settle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Stops when no activity was started, or when the intent has no component and so
            // cannot be built by class name.
            if (next == null || next.getComponent() == null) {
                break;
            }
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
        }
        // Settles once more so the last screen's own work finishes before it is printed.
        settle();
        return activity;
    }

    private static void settle() throws Exception {
        // Twenty rounds, each sleeping 100 ms to give background threads real time. Each round
        // then runs due main-looper tasks, advances the clock 1.5 s to run delayed posts, and runs
        // any services that work started.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
            runStartedServices();
        }
    }

    /** Robolectric only records started services: run the intent services the way Android would. */
    private static void runStartedServices() throws ClassNotFoundException {
        Intent svc;
        // Drains the queue, including services started by the ones just run.
        while ((svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(svc.getComponent().getClassName());
            // Services that are not IntentServices are taken off the queue but not run.
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService(cls.asSubclass(IntentService.class), svc).create().handleIntent().destroy();
            }
        }
    }

    private static void printTexts(View view) {
        // Skips hidden views and views with no on-screen area, together with their children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Copies the app's databases and preferences; other files of the data folder are left. */
    private static void copyTree(Path from, Path to) throws IOException {
        for (String dir : new String[]{"databases", "shared_prefs"}) {
            Path src = from.resolve(dir);
            if (!Files.isDirectory(src)) {
                continue;
            }
            Files.createDirectories(to.resolve(dir));
            try (Stream<Path> files = Files.list(src)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    // REPLACE_EXISTING overwrites files from the previous copy. Files that exist
                    // only in the destination stay.
                    Files.copy(f, to.resolve(dir).resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
