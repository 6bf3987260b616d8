/*
 * Covers the main screen on top of LinkedApp's linked start: layout, the summary notification, the
 * service binding, the link status through drops, readings from YV and PM packets, About, the menu
 * and the ack codes. Packets go through WellWellMonitor's exchange and the main looper is idled,
 * so each assert sees what the app posted from its link threads.
 */
package tordavex.source.wellnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.GridLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1, 3, 4 and 12 to 14: start, link, live readings, About, menu and acks. */
@RunWith(RobolectricTestRunner.class)
public class WellNowTest extends LinkedApp {

    @Test
    public void startShowsTheScreenPostsTheSummaryAndBindsTheListener() {
        Activity activity = main.get();
        GridLayout grid = activity.findViewById(R.id.main_grid);
        // The graph is the grid's last child and is drawn square.
        assertTrue(grid.getChildAt(grid.getChildCount() - 1) instanceof ImageView);
        ImageView graph = (ImageView) grid.getChildAt(grid.getChildCount() - 1);
        assertEquals(graph.getWidth(), graph.getHeight());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The main screen's summary is posted under id 40301, with the text Monitoring the well.
        Notification summary = shadowOf(nm).getNotification(40301);
        assertEquals("WellNow active", summary.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Monitoring the well", summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(host.service);
        // Exactly one service connection is bound at this point.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void linkShowsTheMonitorAnswersEachPacketAndComesBackAfterADrop() throws Exception {
        Activity activity = main.get();
        // Once linked, the status names the monitor's address and name.
        assertEquals("Connected to 00:06:66:4B:57:57 [Well Well]", text(activity, "txt_Connect"));
        assertAck(0xc2, exchange(PM_IDLE));

        monitor.drop();
        // The drop is seen on a link thread, so the test polls up to 100 × 50 ms = 5 s, idling
        // each time so the posted status text is applied.
        for (int i = 0; (i < 100) && !"Not connected".equals(text(activity, "txt_Connect")); i++) {
            Thread.sleep(50);
            host.idle();
        }
        assertEquals("Not connected", text(activity, "txt_Connect"));
        // awaitLinks(2, …) waits for a second link, so the app reconnects by itself after the
        // drop.
        assertTrue(monitor.awaitLinks(2, 10000));
        host.idle();
        assertEquals("Connected to 00:06:66:4B:57:57 [Well Well]", text(activity, "txt_Connect"));
        assertAck(0xc2, exchange(PM_IDLE));

        // Out of range, each try's socket is closed
        monitor.setInRange(false);
        monitor.drop();
        // Polls up to 200 × 50 ms = 10 s until at least one try has been refused and no refused
        // socket is still open.
        for (int i = 0; (i < 200) && ((monitor.refusedCount() == 0) || (monitor.refusedOpen() > 0)); i++) Thread.sleep(50);
        assertTrue(monitor.refusedCount() > 0);
        assertEquals(0, monitor.refusedOpen());
    }

    @Test
    public void readingsFillTheGrid() throws Exception {
        Activity activity = main.get();
        // b_Use24h is static and is set directly, so the test picks the display form without the
        // system setting.
        WellNow.b_Use24h = false;
        exchange(YV);
        // Words are scaled as the asserts show, for example 09b5 = 2485 reads 248.5.
        assertEquals("248.5", text(activity, "txt_VoltHi"));
        assertEquals("230.1", text(activity, "txt_VoltLow"));
        assertEquals("---", text(activity, "txt_RunMax"));
        assertEquals("231.0", text(activity, "txt_RunMin"));
        assertEquals("---", text(activity, "txt_PhAStL"));
        assertEquals("24.50", text(activity, "txt_PhAStH"));
        assertEquals("7.85", text(activity, "txt_PhBRunL"));
        assertEquals("7", text(activity, "txt_DayCount"));
        assertEquals("1", text(activity, "txt_NightCount"));
        assertEquals("95", text(activity, "txt_LastCycleTime"));
        assertEquals("1.2", text(activity, "txt_MonVer"));
        assertEquals("2.1", text(activity, "tv_PSVersion"));
        // The same last-cycle start reads 2:35PM in 12-hour form and 14:35 in 24-hour form.
        assertEquals("2:35PM", text(activity, "txt_LastCycleStart"));
        WellNow.b_Use24h = true;
        exchange(YV);
        assertEquals("14:35", text(activity, "txt_LastCycleStart"));

        // A PM packet updates the live readings: 031b = 795 reads 7.95, 0316 = 790 reads 7.90 and
        // 093a = 2362 reads 236.2.
        exchange("0a 504d 031b 0316 093a 00");
        assertEquals("7.95", text(activity, "txt_PhA"));
        assertEquals("7.90", text(activity, "txt_PhB"));
        assertEquals("236.2", text(activity, "txt_VoltNow"));
    }

    @Test
    public void aboutShowsVersionAndTranslators() {
        // About is built on its own, with no link.
        Activity about = Robolectric.buildActivity(WellNowAbout.class).setup().get();
        assertEquals("1.00", text(about, "txt_AppVersion"));
        assertEquals("English (original)\nDeutsch\nEspañol", text(about, "txt_translators"));
        assertEquals("Alex Sample", text(about, "txt_author"));
    }

    @Test
    public void menuOpensTheScreensWithListenerActive() {
        ShadowActivity shadow = shadowOf(main.get());
        assertTrue(shadow.clickMenuItem(R.id.action_config));
        Intent config = shadow.getNextStartedActivity();
        assertEquals(WellNowConfig.class.getName(), config.getComponent().getClassName());
        // Config and Alarms are started with ListenerActive set to true; About's extras are not
        // checked.
        assertTrue(config.getBooleanExtra("ListenerActive", false));
        assertTrue(shadow.clickMenuItem(R.id.action_alarms));
        Intent alarms = shadow.getNextStartedActivity();
        assertEquals(WellNowAlarms.class.getName(), alarms.getComponent().getClassName());
        assertTrue(alarms.getBooleanExtra("ListenerActive", false));
        assertTrue(shadow.clickMenuItem(R.id.action_about));
        assertEquals(WellNowAbout.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // An item that the menu does not handle returns false.
        assertFalse(main.get().onOptionsItemSelected(new RoboMenuItem(R.id.btnow)));
    }

    @Test
    public void acksFollowTheLogsAndTheLifecycle() throws Exception {
        // With the main screen in front, the idle packet gets c2. After a full volts log it gets
        // 82, which a pause and resume keep and a stop and restart turn back to c2.
        assertAck(0xc2, exchange(PM_IDLE));
        exchange("f3 5656" + "0960".repeat(120));
        assertAck(0x82, exchange(PM_IDLE));
        main.pause().resume();
        assertAck(0x82, exchange(PM_IDLE));
        main.pause().stop().restart().start().resume();
        assertAck(0xc2, exchange(PM_IDLE));

        // A rotation binds the new screen and lets the old one go
        exchange("f3 5656" + "0960".repeat(120));
        // The old connection is read before recreate so the test can check it was unbound; the new
        // screen answers c2 after the log.
        Object oldConnection = ReflectionHelpers.getField(main.get(), "mConnection");
        main.recreate();
        host.idle();
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(oldConnection));
        assertAck(0xc2, exchange(PM_IDLE));
    }
}
