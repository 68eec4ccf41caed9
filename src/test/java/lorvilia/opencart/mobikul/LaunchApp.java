/*
 * Runs the app's real launch path under Robolectric with native graphics so that the final screen
 * can be drawn into a bitmap. start builds each activity from an intent's component name.
 * waitForNext pumps the main looper until the splash starts another screen or 15 seconds pass.
 * launch then starts that screen, lets it settle for 5 seconds, prints its texts and saves its
 * drawing.
 */
package lorvilia.opencart.mobikul;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the host's part of starting the app (mvn -B test -Dtest=LaunchApp, with the shop
 * stand-in running, see README). Starts the launcher from the manifest, lets it finish its work,
 * follows it to the next screen and prints what that screen shows; a PNG goes to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest, so the first screen is whichever activity is
        // declared as the launcher.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = start(launcher);
        Intent next = waitForNext(splash);
        // If no next screen starts within 15 seconds, the splash's own texts are printed instead
        // of failing.
        if (next == null) {
            System.out.println("The launcher opened no screen; it shows:\n" + ShopTest.texts(splash.getWindow().getDecorView()));
            return;
        }
        Activity screen = start(next);
        // Real sleeps alongside fake-time idling let background threads finish and their posted
        // results run.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // Picasso posts its images after a delay
            Thread.sleep(50);
        }
        View decor = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName() + " shows:\n" + ShopTest.texts(decor));
        // The size comes from the laid-out decor view, and a width or height of 0 makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        // The component must name an Activity class on the test classpath, or Class.forName or the
        // cast fails.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Intent waitForNext(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Each pass idles the main looper to run callbacks posted from other threads, and the
            // 20 ms sleep gives those threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }
}
