/*
 * Stand-in for the Android device: Robolectric hosts the app. Starts the stand-in ordering server,
 * launches the app's launcher activity as the device would, follows it to the screen it shows and
 * saves a picture of that screen (target/screen.png).
 */
package stub.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stub.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

public class HostStart {

    public static void main(String[] args) throws Exception {
        StandInServer server = StandInServer.start(Integer.parseInt(System.getProperty("standin.port", "18480")));
        Result result = JUnitCore.runClasses(Device.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Device {
        @Test
        public void launch() throws Exception {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = Robolectric.buildActivity(Activity.class.getClassLoader()
                    .loadClass(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only one step is followed: a launcher that finishes after starting another activity
            // is replaced by that one, and any activity it starts in turn is not run, unlike a
            // device.
            if (next != null && activity.isFinishing()) {
                activity = Robolectric.buildActivity(Activity.class.getClassLoader()
                        .loadClass(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("The app shows " + activity.getClass().getSimpleName() + ": target/screen.png");
        }
    }
}
