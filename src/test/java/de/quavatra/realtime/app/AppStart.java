package de.quavatra.realtime.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.time.Duration;

import de.quavatra.realtime.app.util.configuration.Configuration;
import uraserver.UraServer;

/**
 * Starts the app as its users would here (not a test: surefire skips it, its name does not end in Test). It starts
 * the URA server stand-in on port 18080, where res/raw/default_config.json points (or on a free port, with the
 * configuration pointed at it), lets the app's stop data update fetch the stops, feeds a location beside the
 * stand-in's Oxford Circus stops, launches the manifest's MAIN/LAUNCHER activity under Robolectric and lets it run
 * against the stand-in for a few seconds of real time. Then it prints the texts on the screen and writes a PNG of
 * the window.
 * <p>
 * System properties: appstart.seconds (default 5), appstart.png (default target/app-start.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowThreadedFilter.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        UraServer server = startUraServer();
        try {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("Stop data update: " + UraTestServer.updateStopData());

            UraTestServer.placeDevice(51.5148, -0.1418);

            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("Launcher activity: " + launcher.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcherClass =
                    (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();

            run(Long.getLong("appstart.seconds", 5) * 1000);

            View window = activity.getWindow().getDecorView();
            System.out.println("Texts on the screen:");
            printTexts(window);
            writePng(window, new File(System.getProperty("appstart.png", "target/app-start.png")));
        } finally {
            server.stop();
        }
    }

    private static UraServer startUraServer() throws IOException {
        File network = new File("stubs/ura-server/network.json");
        UraServer server;
        try {
            server = UraServer.start(18080, network);
        } catch (BindException e) {
            server = UraServer.start(0, network);
            Configuration.getConfiguration().getServer().setUrl("localhost:" + server.getPort() + "/ura");
        }
        System.out.println("URA server stand-in on http://localhost:" + server.getPort() + "/ura");
        return server;
    }

    /** Idles the main looper for the given real time, its clock kept in step with the real one. */
    private static void run(long millis) throws InterruptedException {
        long start = System.currentTimeMillis();
        long last = start;
        while (last - start < millis) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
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

    private static void writePng(View window, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
    }
}
