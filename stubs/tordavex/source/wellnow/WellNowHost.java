/*
 * The start, and the host's part that Robolectric doesn't play by itself: it grants BLUETOOTH (an
 * install-time permission that the manifest declares), bonds the "Well Well" stand-in, launches the
 * manifest's launcher activity, creates WellNowListener when the app starts it, hands its binder to the
 * app's bindService and destroys it when the app stops it.
 *
 * main() plays a packet file (one packet a line in hex, # comments) to the app, prints the main screen's
 * texts in grid order, the notifications posted and the bytes that the app sent back, writes PNGs of the
 * screen under target/ (as it is, then after a tap on the graph), and exits.
 */
package tordavex.source.wellnow;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class WellNowHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final WellWellMonitor monitor = WellWellMonitor.bond();
    public ServiceController<WellNowListener> service;
    // The service that the app's next start creates; binds reach its binder even before that, as they
    // do on a device, where the host holds a bind until the service is up
    private ServiceController<WellNowListener> next = prepare();

    public void grantBluetooth() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
    }

    /** Starts the manifest's launcher activity the way the launcher does. */
    public ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).create();
        serve();
        controller.start().postCreate(null).resume().visible();
        idle();
        return controller;
    }

    private ServiceController<WellNowListener> prepare() {
        Intent intent = new Intent(app, WellNowListener.class);
        ServiceController<WellNowListener> prepared = Robolectric.buildService(WellNowListener.class, intent);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WellNowListener.class), prepared.get().onBind(intent));
        return prepared;
    }

    /** Creates or destroys WellNowListener as the app starts or stops it. */
    public void serve() {
        while (shadowOf(app).getNextStartedService() != null) {
            if (service == null) service = next.create().startCommand(0, 1);
        }
        if ((shadowOf(app).getNextStoppedService() != null) && (service != null)) {
            service.destroy();
            service = null;
            next = prepare();
        }
    }

    /** Runs what the app's threads have posted to the main thread. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends the app as its process ends: the service goes, the link drops and the link threads end. */
    public void close() throws InterruptedException {
        if (service != null) service.destroy();
        service = null;
        monitor.drop();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(WellNowListener.class.getName() + "$")) thread.join(10000);
        }
    }

    public static void main(String[] args) {
        System.setProperty("wellnow.packets", (args.length > 0) ? args[0] : "");
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void run() throws Exception {
            WellNowHost host = new WellNowHost();
            host.grantBluetooth();
            Activity main = host.launch().get();
            if (!host.monitor.awaitLinks(1, 10000)) throw new AssertionError("The app never linked to the monitor");
            host.idle();
            String file = System.getProperty("wellnow.packets");
            List<String> lines = file.isEmpty() ? new ArrayList<>() : Files.readAllLines(Paths.get(file));
            for (String line : lines) {
                String packet = line.replaceAll("#.*", "").trim();
                if (packet.isEmpty()) continue;
                byte[] sent = WellWellMonitor.hex(packet);
                byte[] answer = host.monitor.exchange(sent);
                host.idle();
                System.out.println("sent " + new String(sent, 1, 2) + ", app answered " + hexOf(answer));
            }
            System.out.println("Main screen:");
            ViewGroup grid = main.findViewById(R.id.main_grid);
            List<View> cells = new ArrayList<>();
            for (int i = 0; i < grid.getChildCount(); i++) cells.add(grid.getChildAt(i));
            // Cells in one grid row share a baseline
            cells.sort((a, b) -> (a.getTop() + a.getBaseline() != b.getTop() + b.getBaseline())
                    ? (a.getTop() + a.getBaseline() - b.getTop() - b.getBaseline()) : (a.getLeft() - b.getLeft()));
            for (View cell : cells) {
                if ((cell instanceof TextView) && (((TextView) cell).getText().length() > 0)) {
                    System.out.println("  " + ((TextView) cell).getText());
                }
            }
            System.out.println("Notifications:");
            NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                System.out.println("  " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            snapshot(main, "target/wellnow.png");
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (grid.getChildAt(i) instanceof ImageView) grid.getChildAt(i).performClick();
            }
            snapshot(main, "target/wellnow-local.png");
            host.close();
        }

        private static void snapshot(Activity activity, String path) throws Exception {
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            new File(path).getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + path);
        }

        private static String hexOf(byte[] bytes) {
            if (bytes == null) return "nothing";
            StringBuilder text = new StringBuilder();
            for (byte b : bytes) text.append(String.format("%02x ", b & 0xff));
            return text.toString().trim();
        }
    }
}
