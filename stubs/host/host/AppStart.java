// The app's start on its host: Robolectric stands in for the Android device. It starts the back-end
// stand-in, launches the launcher activity that the manifest names, and then follows the activities
// that come up, printing each one and saving a PNG screenshot of each (with the dialog on top, if one
// shows) to target/screens/. Run by the README's start command; not part of the test suite.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;

import app.net.RetrofitClient;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {
    private static final int MAX_SCREENS = Integer.getInteger("start.screens", 6);

    @Test
    public void start() throws Exception {
        // The app sends System.out to its own log files, as on a device: print through the console kept here.
        PrintStream console = System.out;
        BackendServer server = BackendServer.start(0);
        System.setProperty(RetrofitClient.BACKEND_PROPERTY, server.baseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
            if (found.isEmpty()) throw new IllegalStateException("the manifest names no launcher activity");
            Intent next = launcher.setClassName(app, found.get(0).activityInfo.name);
            File dir = new File("target/screens");
            dir.mkdirs();
            for (int i = 1; next != null && i <= MAX_SCREENS; i++) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(cls, next).setup().get();
                settle();
                File png = new File(dir, String.format("%02d-%s.png", i, cls.getSimpleName()));
                save(activity, png);
                console.println("activity " + i + ": " + cls.getName() + " -> " + png.getPath());
                next = shadowOf(app).getNextStartedActivity();
            }
        } finally {
            server.stop();
            System.clearProperty(RetrofitClient.BACKEND_PROPERTY);
        }
    }

    /** Runs the main looper while the app's background work (network on loopback) comes back. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static void save(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            View top = dialog.getWindow().getDecorView();
            canvas.drawARGB(120, 0, 0, 0);
            canvas.save();
            canvas.translate((w - top.getWidth()) / 2f, (h - top.getHeight()) / 2f);
            top.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
