package net.melsafen.jhub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.pluginapi.config.GlobalConfigProvider;

import stubs.server.StubServer;

/**
 * The start command (README): the host's part only. It creates the Application of the manifest,
 * launches the launcher activity, runs the main looper and follows each activity that is started
 * until a screen stays, then prints that screen's class and visible texts and writes a PNG of it.
 * The app talks to the server stand-in in stubs/server.
 */
@RunWith(StartApp.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    static final String APP = "net.melsafen.jhub.JHubApp";

    /**
     * Falls back to a plain Application while the app's own class is not in the build yet. Like
     * Android, which installs a default handler for uncaught exceptions before the app runs, it
     * installs one that prints the crash.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass, defaultInjector().bind(GlobalConfigProvider.class, () -> reachable(APP)
                    ? new Config.Builder().build()
                    : new Config.Builder().setApplication(Application.class).build()).build());
            if (Thread.getDefaultUncaughtExceptionHandler() == null) {
                Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
            }
        }
    }

    /** Starts the server stand-in and points the app at it, then creates the manifest's providers. */
    public static void serve(Application app) throws Exception {
        StubServer.start();
        StubServer.pointPreferences(app);
        startProviders(app);
    }

    /** Creates the manifest's content providers, as Android does before the app runs (Robolectric doesn't). */
    public static void startProviders(Application app) throws Exception {
        // Each test's app has its own files: FileProvider's roots, kept once per process, are read anew.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (int i = 0; providers != null && i < providers.length; i++) {
            try {
                Robolectric.setupContentProvider(Class.forName(providers[i].name).asSubclass(ContentProvider.class),
                        providers[i].authority);
            } catch (SecurityException e) {
                // Robolectric's provider info lacks grantUriPermissions, which FileProvider checks.
            }
        }
    }

    static boolean reachable(String name) {
        try {
            Class.forName(name, false, StartApp.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (!APP.equals(app.getClass().getName())) {
            System.out.println("START: not reached: " + APP + " is not in the build yet");
            return;
        }
        // -Dstart.qualifiers=television starts the app on a TV configuration.
        if (System.getProperty("start.qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers"));
        }
        // The server stand-in (stubs/server) takes the place of the app's server.
        serve(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null) {
            String name = intent.getComponent().getClassName();
            if (!reachable(name)) {
                System.out.println("START: not reached: " + name + " is not in the build yet");
                break;
            }
            System.out.println("START: " + name);
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
            activity = controller.get();
            // A screen stays once it starts no other in 10 s of the looper's clock (the server's threads get real time between steps).
            Activity shown = activity;
            int[] steps = {0};
            Wait.until(() -> shadowOf(shown).peekNextStartedActivity() != null || ++steps[0] > 50, Duration.ofMillis(200));
            intent = shadowOf(activity).getNextStartedActivity();
            // On the first run the user taps the intro's start button.
            View start = activity.findViewById(activity.getResources().getIdentifier("btnStart", "id", activity.getPackageName()));
            if (intent == null && start != null && start.isShown()) {
                System.out.println("START: tap btnStart");
                start.performClick();
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        if (activity == null) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("SCREEN: " + activity.getClass().getName());
        printTexts(root);
        File png = new File("target/start.png").getAbsoluteFile();
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png);
    }

    static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("TEXT: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
