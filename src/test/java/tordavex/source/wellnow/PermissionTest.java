/*
 * Runs without LinkedApp's set-up, so BLUETOOTH is not granted, and feeds each permission answer
 * to the activity by hand. The status text and started services show two outcomes: a grant with
 * the adapter off starts no service, while a grant with it on starts the service, which then
 * links.
 */
package tordavex.source.wellnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tordavex.source.wellnow.LinkedApp.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 2: without BLUETOOTH, WellNow asks for it and shows what came of it. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private final WellNowHost host = new WellNowHost();

    @After
    public void close() throws Exception {
        host.close();
    }

    @Test
    public void permissionIsAskedForAndItsAnswerShown() throws Exception {
        // Launching asks for BLUETOOTH and starts no service before an answer.
        Activity activity = host.launch().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.BLUETOOTH, request.requestedPermissions[0]);
        assertNull(host.service);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("No Bluetooth permission", text(activity, "txt_Connect"));
        // With the adapter off, the grant only changes the text to Bluetooth is off, and no
        // service start is pending.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Bluetooth is off", text(activity, "txt_Connect"));
        assertNull(shadowOf(host.app).peekNextStartedService());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // serve creates the service the app has just started; the first link must follow within 10
        // s.
        host.serve();
        assertNotNull(host.service);
        assertTrue(host.monitor.awaitLinks(1, 10000));
    }
}
