/*
 * Drives the app's fault handling through WellWellMonitor. Each fault packet is sent with exchange
 * and the main looper is idled, so the test can then read the posted notifications, the Alarms
 * screen's fields or the app's answer bytes. The Silence and Recalibrate buttons queue packets
 * that the app hands back only as its answer to a later packet of the matching kind, so each check
 * pairs a click with the next exchange. The last two tests finish the main screen, and
 * WellNowHost.serve then shows whether the listener service and its link outlive it, as set by the
 * keep-monitoring toggle.
 */
package tordavex.source.wellnow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tordavex.source.wellnow.WellWellMonitor.hex;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 8 to 10: the alarm notification, the Alarms screen and keep monitoring. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest extends LinkedApp {
    /**
     * Fault packet used throughout; the tests show it raises two alarms, Low volts then Phase
     * imbalance, counted 1/2 and 2/2 on the Alarms screen.
     */
    private static final String RS_1_7 = "09 5253 01 07 00 00 00 00";
    /**
     * Calibration packet whose fields show as 240.0, 8.00, 7.84, 95, 600 and 3; for example the
     * word 0960 (2400) reads 240.0.
     */
    private static final String CA = "0e 4341 0960 0320 0310 005f 0258 03";

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds the Alarms screen from the intent that the menu click started, so it gets the same
     * extras as on a device; idling applies anything posted while it was set up.
     */
    private ActivityController<WellNowAlarms> openAlarms() {
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.action_alarms));
        ActivityController<WellNowAlarms> alarms = Robolectric.buildActivity(WellNowAlarms.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        host.idle();
        return alarms;
    }

    /** The layout's button that calls the given onClick method. */
    private static Button button(Activity activity, String label) {
        GridLayout grid = activity.findViewById(R.id.alarms_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Buttons are matched by their shown text, not their id, so a changed label makes the
            // lookup throw below.
            if ((grid.getChildAt(i) instanceof Button) && label.equals(((Button) grid.getChildAt(i)).getText().toString())) {
                return (Button) grid.getChildAt(i);
            }
        }
        throw new AssertionError("No button " + label);
    }

    @Test
    public void newFaultsAreNotifiedOncePerLink() throws Exception {
        // The first fault packet posts alarm 1, one line per fault joined by CR LF, in the app's
        // alarm group, plus a group summary under id 40302.
        exchange(RS_1_7);
        Notification alarm = shadowOf(notifications()).getNotification(1);
        assertEquals("Well unWell", alarm.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Low volts\r\nPhase imbalance", alarm.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(host.app.getPackageName() + ".ALARM", alarm.getGroup());
        Notification summary = shadowOf(notifications()).getNotification(40302);
        assertEquals("WellNow active", summary.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(alarm.getGroup(), summary.getGroup());

        // Clearing the tray lets the next asserts see only new posts: repeating the same faults,
        // and the packet after, post nothing.
        notifications().cancelAll();
        exchange(RS_1_7);
        exchange("09 5253 11 17 00 00 00 00");
        assertNull(shadowOf(notifications()).getNotification(1));
        // A packet with a different alarm pattern posts id 1 again, and its text holds only High
        // volts.
        exchange("09 5253 07 02 00 00 00 00");
        assertEquals("High volts", shadowOf(notifications()).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void alarmsScreenStepsThroughAlarmsAndSilencesAndRecalibrates() throws Exception {
        Activity alarms = openAlarms().get();
        // Before any fault, the idle PM packet gets a two-byte ack ending in 9.
        assertAck(9, exchange(PM_IDLE));
        exchange(RS_1_7);
        assertEquals("1/2", text(alarms, "txt_AlarmIdCt"));
        assertEquals("Low volts", text(alarms, "txt_AlarmName"));
        assertEquals("Line voltage fell below the low voltage alarm.", text(alarms, "txt_AlarmDesc"));
        // Prev at the first alarm and Next at the last leave the index unchanged, so stepping
        // stays within 1..count.
        button(alarms, "Prev").performClick();
        assertEquals("1/2", text(alarms, "txt_AlarmIdCt"));
        button(alarms, "Next").performClick();
        assertEquals("2/2", text(alarms, "txt_AlarmIdCt"));
        assertEquals("Phase imbalance", text(alarms, "txt_AlarmName"));
        button(alarms, "Next").performClick();
        assertEquals("2/2", text(alarms, "txt_AlarmIdCt"));
        button(alarms, "Prev").performClick();
        assertEquals("1/2", text(alarms, "txt_AlarmIdCt"));

        // Silence is not sent at once: the next PM packet still gets a plain ack, the next RS_1_7
        // gets the silence reply, and the one after is acked plainly again, so the reply goes out
        // once.
        button(alarms, "Silence").performClick();
        assertAck(9, exchange(PM_IDLE));
        assertArrayEquals(hex("09 5253 11 17 00 00 00 00 00"), exchange(RS_1_7));
        assertAck(9, exchange(RS_1_7));

        // The calibration fields fill only once a CA packet arrives.
        exchange(CA);
        assertEquals("240.0", text(alarms, "txt_VCal"));
        assertEquals("8.00", text(alarms, "txt_ACal"));
        assertEquals("7.84", text(alarms, "txt_BCal"));
        assertEquals("95", text(alarms, "txt_TCal"));
        assertEquals("600", text(alarms, "txt_Baud"));
        assertEquals("3", text(alarms, "txt_Skip"));
        // Recalibrate queues a CA reply that zeroes the first four words and keeps the received
        // 0258 and the final 03.
        button(alarms, "Recalibrate").performClick();
        assertArrayEquals(hex("0e 4341 0000 0000 0000 0000 0258 03"), exchange(CA));

        // An all-zero fault packet empties the list: the counter reads Well now and the name is
        // blank.
        exchange("09 5253 00 00 00 00 00 00");
        assertEquals("Well now", text(alarms, "txt_AlarmIdCt"));
        assertEquals("", text(alarms, "txt_AlarmName"));
    }

    @Test
    public void aRotatedAlarmsScreenStillSilences() throws Exception {
        ActivityController<WellNowAlarms> controller = openAlarms();
        // After rotation the new instance must still get fault updates and queue Silence, or
        // RS_1_7 would get a plain ack.
        controller.recreate();
        host.idle();
        exchange(RS_1_7);
        assertEquals("1/2", text(controller.get(), "txt_AlarmIdCt"));
        button(controller.get(), "Silence").performClick();
        assertArrayEquals(hex("09 5253 11 17 00 00 00 00 00"), exchange(RS_1_7));
    }

    @Test
    public void keepMonitoringKeepsTheLinkAfterTheMainScreen() throws Exception {
        Activity alarms = openAlarms().get();
        ToggleButton keep = alarms.findViewById(R.id.alarms_svc);
        // Keep monitoring is switched on before the main screen goes; that is what keeps the
        // service alive below.
        keep.performClick();
        assertTrue(keep.isChecked());
        main.get().finish();
        main.pause().stop().destroy();
        // serve acts on the stop or start requests made while the main screen was destroyed; here
        // the service is not destroyed.
        host.serve();
        assertNotNull(host.service);
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        // With only the Alarms screen left, the idle packet gets an ack ending in 01 and the link
        // stays up.
        assertAck(0x01, exchange(PM_IDLE));
        assertTrue(monitor.linked());
    }

    @Test
    public void withoutKeepMonitoringTheMainScreenStopsTheLink() throws Exception {
        ToggleButton keep = openAlarms().get().findViewById(R.id.alarms_svc);
        assertFalse(keep.isChecked());
        // Two clicks leave the toggle off again, so this checks that turning it back off undoes
        // the keep.
        keep.performClick();
        keep.performClick();
        main.get().finish();
        main.pause().stop().destroy();
        host.serve();
        // With keep monitoring off, serve destroys the service and no notification is left, the
        // summary included.
        assertNull(host.service);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        exchange(PM_IDLE);
        // A packet is sent first, then the test polls up to 100 × 50 ms = 5 s for the link to
        // drop.
        for (int i = 0; (i < 100) && monitor.linked(); i++) Thread.sleep(50);
        assertFalse(monitor.linked());
        // No second link may form within a further 5 s, so the app does not reconnect once its
        // service is gone.
        assertFalse(monitor.awaitLinks(2, 5000));
    }
}
