/*
 * Exercises the Config screen with LO clock packets and FG settings packets. The screen fills only
 * after both have arrived. Each edit is checked and queued once its field loses focus, and the app
 * then returns it as the answer to the next packet of the same kind. The 12- or 24-hour form
 * follows the system TIME_12_24 setting put in place before the screen opens. Clock answers carry
 * the minutes of the day in bytes 4 and 5 and the night countdown in bytes 6 and 7, worked out
 * from FG's night start and length.
 */
package tordavex.source.wellnow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tordavex.source.wellnow.WellWellMonitor.hex;

import android.app.Activity;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/** Job 11: the monitor's clock and settings on the Config screen. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest extends LinkedApp {
    // 22:15:30, night countdown 0
    private static final String LO = "08 4c4f 1e 0537 0000";
    // 210.0 V, night from 22:00 for 8.0 h, 260.0 V, start 10.00 A, run 5.00 A, start 30.00 A, run 12.00 A,
    // balance 1.50 A, run 10 s to 600 s, recalibrate 5.0, PIN 1234, start 5 s, 20 day and 4 night cycles
    private static final String FG = "22 4647 0834 0528 01e0 0a28 03e8 01f4 0bb8 04b0 0096 000a 0258 0032 31323334 05 14 04";

    /**
     * Sets the 12/24-hour choice before opening, so one test can open the screen once in each
     * form.
     */
    private ActivityController<WellNowConfig> openConfigEmpty(boolean use24h) {
        Settings.System.putString(host.app.getContentResolver(), Settings.System.TIME_12_24, use24h ? "24" : "12");
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.action_config));
        ActivityController<WellNowConfig> config = Robolectric.buildActivity(WellNowConfig.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        host.idle();
        return config;
    }

    private Activity openConfig(boolean use24h) throws Exception {
        Activity config = openConfigEmpty(use24h).get();
        // Nothing is queued yet, so the clock packet gets a plain ack 4; the FG answer is not
        // checked here.
        assertAck(4, exchange(LO));
        exchange(FG);
        return config;
    }

    /**
     * Takes focus, sets the text and drops focus, as a user leaving the field would; the tests
     * rely on the edit being acted on then, before the next exchange.
     */
    private static void edit(Activity activity, String field, String value) {
        EditText text = ReflectionHelpers.getField(activity, field);
        assertTrue(text.requestFocus());
        text.setText(value);
        text.clearFocus();
    }

    /** The clock packet that the app queued, less its seconds byte. */
    private byte[] clockSent() throws Exception {
        byte[] clock = exchange(LO);
        assertEquals(8, clock.length);
        // Zeroes the seconds byte, so the asserts compare only minutes and countdown, whatever
        // second the app read.
        clock[3] = 0;
        return clock;
    }

    @Test
    public void clockAndSettingsFillInIn24And12HourForm() throws Exception {
        Activity config = openConfig(true);
        // 22:15 comes from LO's word 0537 (1335 minutes) and 22:00 from FG's 0528 (1320 minutes).
        assertEquals("22:15", text(config, "etx_MonTime"));
        assertEquals("22:00", text(config, "etx_NiteStartTime"));
        assertEquals("8.0", text(config, "etx_NiteDur"));
        assertEquals("260.0", text(config, "etx_VAlarmH"));
        assertEquals("1.5", text(config, "etx_IAlarmBal"));
        assertEquals("1234", text(config, "etx_PairingPIN"));
        assertEquals("20", text(config, "etx_CAlarmD"));
        assertEquals("5.0", text(config, "etx_AlarmRecal"));

        config = openConfig(false);
        // In 12-hour form 22:15 reads 10:15, with the AM/PM toggle off and labelled PM.
        assertEquals("10:15", text(config, "etx_MonTime"));
        ToggleButton amPm = ReflectionHelpers.getField(config, "bt_AmPmNow");
        assertFalse(amPm.isChecked());
        assertEquals("PM", amPm.getText().toString());
        assertEquals("10:00", text(config, "etx_NiteStartTime"));
    }

    @Test
    public void editsAreCheckedAndSentWithTheNightCountdown() throws Exception {
        Activity config = openConfig(true);
        // 250.0 V goes out as 2500, 09c4, in bytes 9 and 10 of the FG reply; every other byte
        // echoes the received packet.
        edit(config, "etx_VAlarmH", "250.0");
        byte[] settings = hex(FG);
        settings[9] = 0x09;
        settings[10] = (byte) 0xc4;
        assertArrayEquals(settings, exchange(FG));

        // 1000 is refused: the field is cleared and nothing is queued, so FG gets a plain ack.
        edit(config, "etx_VAlarmH", "1000");
        assertEquals("", text(config, "etx_VAlarmH"));
        assertAck(4, exchange(FG));

        // Night runs from 22:00 for 8 h, to 06:00. At 23:00 (0564 = 1380) the countdown is 01a4 =
        // 420 minutes; at 12:00 (02d0 = 720) it is 0; at 01:00 (003c = 60) it is 012c = 300.
        edit(config, "etx_MonTime", "23:00");
        assertArrayEquals(hex("08 4c4f 00 0564 01a4"), clockSent());
        edit(config, "etx_MonTime", "12:00");
        assertArrayEquals(hex("08 4c4f 00 02d0 0000"), clockSent());
        edit(config, "etx_MonTime", "01:00");
        assertArrayEquals(hex("08 4c4f 00 003c 012c"), clockSent());
    }

    @Test
    public void editsBeforeTheMonitorsValuesAreNotTakenAndARotatedScreenStillSends() throws Exception {
        ActivityController<WellNowConfig> controller = openConfigEmpty(true);
        // Both edits come before LO and FG, so both packets still get plain acks and neither edit
        // is queued.
        edit(controller.get(), "etx_NiteDur", "7.5");
        edit(controller.get(), "etx_MonTime", "23:00");
        assertAck(4, exchange(LO));
        assertAck(4, exchange(FG));

        // After rotation the new screen needs an FG packet before it takes edits; 7.5 h then goes
        // out as 450 minutes, 01c2, changing only byte 8.
        controller.recreate();
        host.idle();
        exchange(FG);
        edit(controller.get(), "etx_NiteDur", "7.5");
        byte[] settings = hex(FG);
        settings[8] = (byte) 0xc2;
        assertArrayEquals(settings, exchange(FG));
    }

    @Test
    public void editsAreSentWithADecimalPointWhereTheLocaleUsesAComma() throws Exception {
        Locale locale = Locale.getDefault();
        // German uses a decimal comma, yet the field shows 8.0 and 7.5 still goes out as 01c2; the
        // finally block restores the default so later tests keep their locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            Activity config = openConfig(true);
            assertEquals("8.0", text(config, "etx_NiteDur"));
            edit(config, "etx_NiteDur", "7.5");
            byte[] settings = hex(FG);
            settings[8] = (byte) 0xc2;
            assertArrayEquals(settings, exchange(FG));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void phoneTimeSetsTheMonitorsClock() throws Exception {
        Activity config = openConfig(false);
        // The time is read before the click, so the minute may turn in between; the assert also
        // accepts the next minute, wrapping 1439 to 0 at midnight.
        Calendar now = Calendar.getInstance();
        config.findViewById(R.id.btnow).performClick();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        byte[] clock = clockSent();
        // Bytes 4 and 5 hold the clock's minutes of the day, big-endian.
        int sent = ((clock[4] & 0xff) << 8) | (clock[5] & 0xff);
        assertTrue(Arrays.toString(clock), (sent == minutes) || (sent == (minutes + 1) % 1440));
    }
}
