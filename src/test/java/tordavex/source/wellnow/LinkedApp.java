package tordavex.source.wellnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tordavex.source.wellnow.WellWellMonitor.hex;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts WellNow as its user does, with BLUETOOTH granted, and waits for its link to the monitor. */
public abstract class LinkedApp {
    // A packet of each kind that WellNow shows
    static final String YV = "24 5956 0c 09b5 08fd ffff 0906 0992 0000 032c 0316 096a 0956 0325 0311 036b 07 01 005f 0015";
    static final String PM_IDLE = "0a 504d 0000 0000 0989 00";

    WellNowHost host;
    WellWellMonitor monitor;
    ActivityController<? extends Activity> main;

    @Before
    public void startLinked() throws Exception {
        host = new WellNowHost();
        monitor = host.monitor;
        host.grantBluetooth();
        main = host.launch();
        assertTrue(monitor.awaitLinks(1, 10000));
        host.idle();
    }

    @After
    public void close() throws Exception {
        host.close();
    }

    /** Sends a packet, returns the app's answer and lets the screens take in what it posted. */
    byte[] exchange(String packet) throws Exception {
        byte[] answer = monitor.exchange(hex(packet));
        host.idle();
        return answer;
    }

    static void assertAck(int ack, byte[] answer) {
        assertEquals(String.format("ack %02x", ack), 2, answer.length);
        assertEquals(String.format("ack %02x", ack), (byte) ack, answer[1]);
    }

    static String text(Activity activity, String field) {
        return ((TextView) ReflectionHelpers.getField(activity, field)).getText().toString();
    }
}
