/*
 * Checks the main screen's graph by recording, through a Robolectric canvas shadow, every string
 * drawn and searching those labels. Pump-cycle PM packets are written to three log files in the
 * app's files directory as big-endian two-byte words and copied into arrays on the main screen.
 * The 5656 and 4949 packets bring the monitor's own logs. Taps and long taps on the graph and on
 * the reading texts switch what the graph draws and each trace's colour.
 */
package tordavex.source.wellnow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Jobs 5 to 7: cycle logs, the monitor's logs and the graph's controls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GraphTest.LabelledCanvas.class)
public class GraphTest extends LinkedApp {

    /** Keeps the texts drawn on each canvas, so that the graph's labels can be read back. */
    @Implements(Canvas.class)
    public static class LabelledCanvas extends ShadowLegacyCanvas {
        /**
         * Static, so it collects draws from every canvas; it is reset before each test and after
         * each check, so old labels cannot satisfy a later check.
         */
        static String labels = "";

        @Override
        @Implementation
        protected void drawText(String text, int start, int end, float x, float y, Paint paint) {
            // Only this drawText overload is recorded.
            labels += text.substring(start, end) + "\n";
            super.drawText(text, start, end, x, y, paint);
        }
    }

    @Before
    public void forgetLabels() {
        LabelledCanvas.labels = "";
    }

    /** Checks the labels drawn since the last check. */
    private static void assertGraphShows(String... texts) {
        String drawn = LabelledCanvas.labels;
        LabelledCanvas.labels = "";
        // Each text is matched as a substring of all labels drawn, and a failure prints them all.
        for (String text : texts) assertTrue(drawn, drawn.contains(text));
    }

    private byte[] log(int name) throws Exception {
        // The file name comes from the app's string resource, so the same name the app writes is
        // read.
        return Files.readAllBytes(new File(host.app.getFilesDir(), host.app.getString(name)).toPath());
    }

    @Test
    public void aPumpCycleIsLoggedInBigEndianPairsAndReadBack() throws Exception {
        exchange(PM_IDLE);
        // Of this opening packet only the first current, 00f0 = 240 → 2.40 A, is logged; its
        // second current and volts are not.
        exchange("0a 504d 00f0 00e6 0906 00");   // starts: 2.40 A
        exchange("0a 504d 0078 0076 0910 00");   // 1.20 A, 1.18 A, 232.0 V
        // The closing packet logs only its volts, 0980 = 2432 → 243.2 V.
        byte[] lastAnswer = exchange("0a 504d 0000 0000 0980 00");   // ends: 243.2 V
        assertAck(0xc2, lastAnswer);
        assertArrayEquals(new byte[]{0x00, (byte) 0xf0, 0x00, 0x78}, log(R.string.i0_logfile));
        assertArrayEquals(new byte[]{0x00, 0x76}, log(R.string.i1_logfile));
        assertArrayEquals(new byte[]{0x09, 0x10, 0x09, (byte) 0x80}, log(R.string.v_logfile));
        // The screen's arrays hold the same samples scaled: 240 → 2.40 A, 2320 → 232.0 V.
        assertArrayEquals(new double[]{2.40, 1.20}, ReflectionHelpers.getField(main.get(), "a_Local_I_Data0"), 1e-9);
        assertArrayEquals(new double[]{1.18}, ReflectionHelpers.getField(main.get(), "a_Local_I_Data1"), 1e-9);
        assertArrayEquals(new double[]{232.0, 243.2}, ReflectionHelpers.getField(main.get(), "a_Local_V_Data"), 1e-9);

        ImageView graph = ReflectionHelpers.getField(main.get(), "img_graph");
        // A tap switches to the cycle just logged, whose labels include its last volts and first
        // current.
        graph.performClick();
        assertGraphShows("243.2 V", "2.40 A");
    }

    @Test
    public void theMonitorsLogsAreDrawnAndAcked() throws Exception {
        // Each log packet holds 120 words; 0964 = 2404 gives the 240.4 V label. The answers differ
        // after each log: c2, 82, then 02 on the idle packet.
        assertAck(0xc2, exchange("f3 5656 0960 0964" + "0000".repeat(118)));
        assertAck(0x82, exchange("f3 4949 0320" + "0000".repeat(119)));
        assertAck(0x02, exchange(PM_IDLE));
        assertGraphShows("240.4 V", "8.00 A");
    }

    @Test
    public void tapsSwitchTheGraphAndTheTraceColours() throws Exception {
        exchange("f3 5656 0960 0964" + "0000".repeat(118));
        exchange("f3 4949 0320 0190" + "0000".repeat(118));
        ImageView graph = ReflectionHelpers.getField(main.get(), "img_graph");
        graph.performLongClick();
        // A long tap shows power: 1920 W equals 240.0 V × 8.00 A, the first entries of the two
        // logs.
        assertGraphShows("1920 W");
        graph.performClick();
        // A tap switches to the local cycle, which has none here; another tap plus a long tap
        // brings back the volts graph.
        assertGraphShows("No data");
        graph.performClick();
        graph.performLongClick();
        assertGraphShows("240.4 V");

        TextView volts = ReflectionHelpers.getField(main.get(), "txt_VoltNow");
        // Each tap on a reading changes its trace colour to the ARGB value asserted, and a long
        // tap sets it back to white.
        volts.performClick();
        assertEquals(0xff3fffff, volts.getCurrentTextColor());
        volts.performClick();
        assertEquals(0xff0fffff, volts.getCurrentTextColor());
        volts.performLongClick();
        assertEquals(0xffffffff, volts.getCurrentTextColor());
        TextView phaseB = ReflectionHelpers.getField(main.get(), "txt_PhB");
        // Tapping phase B also sets i_calc_phase to 1.
        phaseB.performClick();
        assertEquals(0xffffff3f, phaseB.getCurrentTextColor());
        assertEquals(1, (int) ReflectionHelpers.getField(main.get(), "i_calc_phase"));
    }
}
