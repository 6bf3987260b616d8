package tordavex.source.wellnow;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps a Bluetooth link to the paired "Well Well" pump controller, assembles the packets it
 * sends, forwards them to the UI handlers and writes the pump cycle logs to files.
 */

public class WellNowListener extends Service {
    // The binder instance we return...
    private final IBinder mBinder = new LocalBinder();

    // Debug mode switch
    private static final boolean DEBUG = false;

    // Bluetooth communications thread manager
    private CommMgr cMgr;

    // Miscellaneous service system goings on...
    private NotificationManager mNM;
    private int NOTIFICATION = 40301;
    protected Notification notif_summ;
    private String s_Noti_Grp;

    // A number of arrays to help us gather data from responses... that we'll write to files:
    private double[] a_Local_V_Data;            // These will be re-formed from ArrayLists down below...
    private double[] a_Local_I_Data0;
    private double[] a_Local_I_Data1;
    private volatile ConcurrentHashMap <String, byte[]> a_TxHash = new ConcurrentHashMap<String, byte[]>();  // Messages for the remote, keyed by the 2 char packet signatures... non-persistant, shared with the UI thread

    // Some other helper variables...
    private Boolean b_Running = false;          // Used to monitor the beginning and end of cycles for data curve logs
    private ArrayList<Double> al_Local_V_New = null;
    private ArrayList<Double> al_Local_I0_New = null;
    private ArrayList<Double> al_Local_I1_New = null;
    private String s_UnpairMAC = "";

    // (CA) Calibration/configuration values structure (filtered from serial comms)
    class struct_CalVals {
        public final int c_Size    = 14;
        public final String cc_Name0 = "C";
        public final String cc_Name1 = "A";

        public String V_Cal_Run;
        public String I0_Run;
        public String I1_Run;
        public String Time_Run;
        public String s_Baud_Tmr;
        public String c_LogSkip;
    }
    // (LO) System clock structure
    class struct_SysClk {
        public final int c_Size    = 8;
        public final String cc_Name0 = "L";
        public final String cc_Name1 = "O";

        public String tm_Seconds;
        public String tm_Minutes;
        public String s_Night_Timer;
    }
    // (RS) Alarms structure that returns/sets error conditions...
    class struct_Alarms {
        private final int MAX_ALARMS = 6;
        public final int c_Size     = 9;
        public final String cc_Name0 = "R";
        public final String cc_Name1 = "S";

        public byte[] c_Alarms;
    }
    // (FG) Configuration/alarm trip settings value structure
    class struct_CfgVals {
        public final int c_Size     = 34;
        public final String cc_Name0 = "F";
        public final String cc_Name1 = "G";

        public String V_Alarm_L;
        public String Night_Start;
        public String Night_Len;
        public String V_Alarm_H;
        public String I_Start_Alarm_L;
        public String I_Run_Alarm_L;
        public String I_Start_Alarm_H;
        public String I_Run_Alarm_H;
        public String I_Balance_Alarm;
        public String Time_Run_Alarm_L;
        public String Time_Run_Alarm_H;
        public String V_Recalibrate;
        public String Pairing_PIN;
        public String Motor_Start_Sec;
        public String Cycle_Day_Alarm;
        public String Cycle_Night_Alarm;
    }
    // (YV) System status and version values structure
    class struct_SysVals {
        public final int c_Size     = 34;
        public final String cc_Name0 = "Y";
        public final String cc_Name1 = "V";

        public String WW_App_Ver;
        public String s_V_Line_H;
        public String s_V_Line_L;
        public String s_V_Run_H;
        public String s_V_Run_L;
        public String s_I0_Start_H;
        public String s_I0_Start_L;
        public String s_I0_Run_H;
        public String s_I0_Run_L;
        public String s_I1_Start_H;
        public String s_I1_Start_L;
        public String s_I1_Run_H;
        public String s_I1_Run_L;
        public String s_Tm_Last_Start;
        public String c_Cycle_Count_Day;
        public String c_Night_Cycle_Count;
        public String s_Sec_Last_Run;
        public String s_PSVer;
    }

    // (PM) Pump motor run-time real-time telemetry struct
    class struct_Pump {
        public final int c_Size     = 10;
        public final String cc_Name0 = "P";
        public final String cc_Name1 = "M";

        public String s_I0_RT;
        public String s_I1_RT;
        public String s_V_RT;
    }
    // (VV) Cycle log VOLTAGES as they were sampled during the last pump cycle structure
    class struct_VLog {
        private final int CYCLE_LOG_CT = 120;
        public final int c_Size        = 243;
        public final String cc_Name0   = "V";
        public final String cc_Name1   = "V";

        public double[] s_Cycle_Log_V;
    }
    // (II) Cycle log CURRENT as it was sampled during the last pump cycle structure
    class struct_ILog {
        private final int CYCLE_LOG_CT = 120;
        public final int c_Size        = 243;
        public final String cc_Name0   = "I";
        public final String cc_Name1   = "I";

        public double[] s_Cycle_Log_I;
    }

    /**
     * Keeps a CommWorker running against the paired bluetooth device, reconnecting with a
     * linear backoff whenever the link drops.
     */
    private class CommMgr extends Thread {
        private UUID dev_uu;
        private BluetoothDevice BT_paired_dev;
        private Boolean b_StopComm = false;

        private CommWorker cw;

        private CommMgr(BluetoothDevice dev1, UUID u_i) {
            this.dev_uu = u_i;
            this.BT_paired_dev = dev1;
        }


        public void stopComm() {
            this.b_StopComm = true;
            if (null != this.cw) { this.cw.stopComm(); }
        }

        @Override
        public void run() {
            int i_Retries = 0, i_wait = 2;
            while (!this.b_StopComm) {
                // Initialize our comm thread
                this.cw = new CommWorker(BT_paired_dev, dev_uu);
                // Trigger comm activities with paired BT device
                this.cw.start();
                try {
                    this.cw.join();
                    Thread.sleep(2000);
                } catch (Exception ea) { }
                i_wait = this.cw.getValue();
                this.cw = null;
                try {
                    Message m = WellNow.msgHandler.obtainMessage(129, 129, 129);
                    m.obj = "";
                    WellNow.msgHandler.sendMessage(m);
                } catch (Exception e) { }

                // If the link ended normally, we recycle this thread immediately to establish a new one...
                // ... otherwise we wait a bit, using a linear backoff until we have a link to the controller.
                if (i_wait == 0) { i_Retries = 0; }
                else {
                    if (i_Retries <= 30) { i_Retries++; }
                    else { i_Retries = 30; }
                    try {
                        sleep(i_Retries * 1000);        // Linear backoff timer
                    } catch (Exception eb) { }
                }
            }
        }
    }

    /**
     *  Thread that owns one bluetooth connection, reassembles the incoming packets and answers each one
     */
    private class CommWorker extends Thread {
        private BluetoothSocket bt_sock;
        private InputStream rxd;
        private OutputStream txd;

        private Boolean b_StopComm  = false;
        private String s_BTNameStr  = "";

        private byte[] a_Alarms_Masked = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }; // Alarms already notified during this session
        private volatile int i_ret_val = 0;

        private CommWorker(BluetoothDevice dev1, UUID u_i) {
            WellNowListener.this.a_TxHash = new ConcurrentHashMap<String, byte[]>();  // Initialize storage for any message we need to send to the pump controller
            byte[] msg = {0x02, 0x02};                                      // Default acknowledge response
            WellNowListener.this.a_TxHash.put("ack", msg);                  // The ack response will have the default length of 2 bytes..

            InputStream tmp_rx = null;
            OutputStream tmp_tx = null;
            BluetoothSocket tmp_s = null; try { tmp_s = dev1.createInsecureRfcommSocketToServiceRecord(u_i); } catch (Exception e) { }
            bt_sock = tmp_s;
            if (bt_sock != null) {
                try { tmp_rx = bt_sock.getInputStream();  } catch (IOException e0) { }
                try { tmp_tx = bt_sock.getOutputStream(); } catch (IOException e0) { }
            }
            rxd = tmp_rx;
            txd = tmp_tx;

            this.s_BTNameStr = dev1.getAddress() + " [" + dev1.getName() + "]";
        }

        public void stopComm() {
            this.b_StopComm = true;
        }

        public int getValue() { return this.i_ret_val; }

        @Override
        public void run() {
            byte[] buf_Msg      = { 0x01 };             // Keep-alive byte sent when there's nothing else to answer with
            byte[] a_PktBuf_Tmp = new byte[128];
            byte[] a_PktBuf     = new byte[512];
            int s_TimeStart     = Calendar.getInstance().get(Calendar.SECOND);
            int i_Packet_Last   = 0;                    // Number of bytes currently held in a_PktBuf
            int i_PacketLen = 0, i_SyncCt = 0, i_CycleLogCt = 0;
            int i_Loop = 0, i_Sample = 0, i_Header = 0;
            int i_NumBytes = 0;
            int i_loop_timeout = 0;
            Boolean b_PacketBegin = false;              // Set when leading zero bytes are skipped before the next packet
            String s_PacketSignal = "";

            // Data containers reused through every pass of the loop...
            struct_CalVals SCalVals = new struct_CalVals();
            struct_SysClk SSysClk   = new struct_SysClk();
            struct_Alarms SAlarms   = new struct_Alarms();
            struct_CfgVals SCfgVals = new struct_CfgVals();
            struct_SysVals SSysVals = new struct_SysVals();
            struct_VLog SVLog       = new struct_VLog();
            struct_ILog SILog       = new struct_ILog();
            struct_Pump SPump       = new struct_Pump();


            // Need to make sure there's a socket here, otherwise shut down right away
            if (null != this.bt_sock) {


                try { this.bt_sock.connect(); }
                catch (IOException ea) {
                    try { this.bt_sock.close(); } catch (IOException eq) { }
                    this.i_ret_val = 2;        // No socket connect
                    return;
                }
            } else { this.i_ret_val = 1; return; }

            Message m;

            // Update the UI on connect success (link is now est.)
            try {
                m = WellNow.msgHandler.obtainMessage(129, 129, 129);
                m.obj = this.s_BTNameStr;
                WellNow.msgHandler.sendMessage(m);
            } catch (Exception e) { }

            /**
             * MAIN COMMUNICATION LOOP
             */
            while (this.bt_sock.isConnected() && !this.b_StopComm) {
                i_NumBytes = 0;

                // Read the incoming bytes...
                try { i_NumBytes = this.rxd.read(a_PktBuf_Tmp); }
                catch (IOException eb) {
                    try {
                        this.rxd.close();
                        this.txd.close();
                        this.bt_sock.close();
                    }   catch (IOException eq) { }
                    this.rxd = null;
                    this.txd = null;
                    this.bt_sock = null;
                    this.i_ret_val = WellNowListener.this.a_TxHash.size() + 256; // Nonsteady state / loss of link
                    return;
                }

                if (i_NumBytes > 0) {
                    // When skipping leading zeros, only copy from the first non-zero byte on;
                    // otherwise append everything to the packet buffer (wrapping to the start when full).
                    if (b_PacketBegin) {
                        Boolean b_DataFound = false;
                        for (i_Loop = 0; i_Loop < i_NumBytes; i_Loop++) {
                            if (a_PktBuf_Tmp[i_Loop] != 0x00) { b_DataFound = true; break; }     // Look for a non-zero byte in temp buffer
                        }

                        if (b_DataFound) {
                            b_PacketBegin = false;

                            // If the incoming data would exceed the buffer, start over at the beginning of it
                            if ((i_Packet_Last + (i_NumBytes - i_Loop)) > a_PktBuf.length) {
                                i_Packet_Last = 0;
                            }

                            // Copy the data out the temp buffer from "i_Loop" (beginning of data) to the current insertion point
                            System.arraycopy(a_PktBuf_Tmp, i_Loop, a_PktBuf, i_Packet_Last, (i_NumBytes - i_Loop));
                            i_Packet_Last += (i_NumBytes - i_Loop);
                        }
                    } else {
                        if ((i_Packet_Last + i_NumBytes) > a_PktBuf.length) {
                            i_Packet_Last = 0;
                        }
                        System.arraycopy(a_PktBuf_Tmp, 0, a_PktBuf, i_Packet_Last, i_NumBytes);
                        i_Packet_Last += i_NumBytes;
                    }
                }

                /**
                 * WELLNOW PACKET PARSE COMPONENT
                 */
                if (i_Packet_Last >= 0x08) {    // No sense in checking when there is less than 8 bytes of data
                    i_PacketLen = a_PktBuf[0x00] & 0xFF;
                    s_PacketSignal = new String(Arrays.copyOfRange(a_PktBuf, 0x01 , 0x03 ));
                    i_SyncCt = (a_PktBuf[0x01] & 0xFF) << 8 | (a_PktBuf[0x02] & 0xFF);  // Signature bytes, passed on as message codes

                    // Wait until the whole packet is in the buffer
                    if ((i_Packet_Last >= i_PacketLen) && (i_PacketLen > 0)) {

                        // A set of packets we can handle
                        if (s_PacketSignal.equals("CA") || s_PacketSignal.equals("FG") || s_PacketSignal.equals("RS") ||
                                s_PacketSignal.equals("LO") || s_PacketSignal.equals("YV") || s_PacketSignal.equals("PM") ||
                                s_PacketSignal.equals("VV") || s_PacketSignal.equals("II")) {

                            if (s_PacketSignal.equals("CA")) {
                                SCalVals.V_Cal_Run = String.format(Locale.US, "%01.01f", ((a_PktBuf[0x03] & 0xFF) << 8 | (a_PktBuf[0x04] & 0xFF)) / 10.0);
                                SCalVals.I0_Run = String.format(Locale.US, "%01.02f", ((a_PktBuf[0x05] & 0xFF) << 8 | (a_PktBuf[0x06] & 0xFF)) / 100.00);
                                SCalVals.I1_Run = String.format(Locale.US, "%01.02f", ((a_PktBuf[0x07] & 0xFF) << 8 | (a_PktBuf[0x08] & 0xFF)) / 100.00);
                                SCalVals.Time_Run = String.format("%d", ((a_PktBuf[0x09] & 0xFF) << 8 | (a_PktBuf[0x0A] & 0xFF)));
                                SCalVals.s_Baud_Tmr = String.format("%d", ((a_PktBuf[0x0B] & 0xFF) << 8 | (a_PktBuf[0x0C] & 0xFF)));
                                SCalVals.c_LogSkip = String.format("%d", a_PktBuf[0x0D] & 0xFF);
                            } else if (s_PacketSignal.equals("FG")) {
                                SCfgVals.V_Alarm_L = String.format(Locale.US, "%01.01f", ((a_PktBuf[0x03] & 0xFF) << 8 | (a_PktBuf[0x04] & 0xFF)) / 10.0); // V val
                                SCfgVals.Night_Start = min_to_24hr(((a_PktBuf[0x05] & 0xFF) << 8 | (a_PktBuf[0x06] & 0xFF))); // Minute count
                                SCfgVals.Night_Len = String.format(Locale.US, "%01.01f", ((a_PktBuf[0x07] & 0xFF) << 8 | (a_PktBuf[0x08] & 0xFF)) / 60.0); // Minutes to hours
                                SCfgVals.V_Alarm_H = String.format(Locale.US, "%01.01f", ((a_PktBuf[0x09] & 0xFF) << 8 | (a_PktBuf[0x0A] & 0xFF)) / 10.0);
                                SCfgVals.I_Start_Alarm_L = String.format(Locale.US, "%01.02f", ((a_PktBuf[0x0B] & 0xFF) << 8 | (a_PktBuf[0x0C] & 0xFF)) / 100.00); // I val
                                SCfgVals.I_Run_Alarm_L = String.format(Locale.US, "%01.02f", ((a_PktBuf[0x0D] & 0xFF) << 8 | (a_PktBuf[0x0E] & 0xFF)) / 100.00);
                                SCfgVals.I_Start_Alarm_H = String.format(Locale.US, "%01.02f", ((a_PktBuf[0x0F] & 0xFF) << 8 | (a_PktBuf[0x10] & 0xFF)) / 100.00);
                                SCfgVals.I_Run_Alarm_H = String.format(Locale.US, "%01.02f", ((a_PktBuf[0x11] & 0xFF) << 8 | (a_PktBuf[0x12] & 0xFF)) / 100.00);
                                SCfgVals.I_Balance_Alarm = String.format(Locale.US, "%01.02f",((a_PktBuf[0x13] & 0xFF) << 8 | (a_PktBuf[0x14] & 0xFF)) / 100.00);
                                SCfgVals.Time_Run_Alarm_L = String.format("%d", ((a_PktBuf[0x15] & 0xFF) << 8 | (a_PktBuf[0x16] & 0xFF)) );
                                SCfgVals.Time_Run_Alarm_H = String.format("%d", ((a_PktBuf[0x17] & 0xFF) << 8 | (a_PktBuf[0x18] & 0xFF)) );
                                SCfgVals.V_Recalibrate = String.format(Locale.US, "%01.01f", ((a_PktBuf[0x19] & 0xFF) << 8 | (a_PktBuf[0x1A] & 0xFF)) / 10.0);
                                SCfgVals.Pairing_PIN = new String(Arrays.copyOfRange(a_PktBuf, 0x1B, 0x1F), StandardCharsets.US_ASCII); //PIN
                                SCfgVals.Motor_Start_Sec = String.format("%d", a_PktBuf[0x1F] & 0xFF); // Pump start delay
                                SCfgVals.Cycle_Day_Alarm = String.format("%d", a_PktBuf[0x20] & 0xFF); // Daytime cycle count alarm
                                SCfgVals.Cycle_Night_Alarm = String.format("%d", a_PktBuf[0x21] & 0xFF); // Nighttime cycle count alarm
                            } else if (s_PacketSignal.equals("LO")) {
                                SSysClk.tm_Seconds = String.format("%d", a_PktBuf[0x03] & 0xFF);
                                SSysClk.tm_Minutes = min_to_24hr(((a_PktBuf[0x04] & 0xFF) << 8 | (a_PktBuf[0x05] & 0xFF))) ;
                                SSysClk.s_Night_Timer = String.format("%d", ((a_PktBuf[0x06] & 0xFF) << 8 | (a_PktBuf[0x07] & 0xFF)));

                            } else if (s_PacketSignal.equals("RS")) {
                                // This is one attention grabbing message... notification + inline display...
                                SAlarms.c_Alarms = Arrays.copyOfRange(a_PktBuf, 0x03, 0x09);

                                // There are 6 of these...
                                String FaultStr = "";
                                for (int i = 0; i < SAlarms.c_Alarms.length; i++) {
                                    if (((SAlarms.c_Alarms[i] & 0xF0) == 0) && ((SAlarms.c_Alarms[i] & 0x0F) != 0)) {
                                        boolean isDuplicate = false;    // Each fault is notified only once a session
                                        for(int k = 0; k < a_Alarms_Masked.length; k++) {
                                            if ((byte)(SAlarms.c_Alarms[i] & 0x0F) == a_Alarms_Masked[k]) {
                                                isDuplicate = true;
                                                break;
                                            }
                                        }

                                        // New one that hasn't been triggered yet... remember it and add it to the fault text
                                        if (!isDuplicate) {
                                            for(int k = 0; k < a_Alarms_Masked.length; k++) {
                                                if (a_Alarms_Masked[k] == 0x00) { a_Alarms_Masked[k] = (byte)(SAlarms.c_Alarms[i] & 0x0F); break; }
                                            }

                                            // Parse into something readable
                                            FaultStr = ((FaultStr.length() != 0) ? (FaultStr + "\r\n") : FaultStr) +
                                                    getResources().getString(getResources().getIdentifier("fault_name_" + Integer.toString(SAlarms.c_Alarms[i] & 0x0F, 16), "string", getPackageName()));
                                        }
                                    }
                                }

                                // A sound accompanies the notification...
                                if (FaultStr.length() > 0) {
                                    // Send notification of fault in Well controller and play the default notification sound
                                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    PendingIntent pendingAlarms = PendingIntent.getActivity(WellNowListener.this, 0, new Intent(WellNowListener.this, WellNowAlarms.class), 0);
                                    Notification n = new Notification.Builder(WellNowListener.this).setSmallIcon(R.drawable.smol_ico)
                                            .setContentTitle("Well unWell").setContentText(FaultStr).setContentIntent(pendingAlarms).setGroup(s_Noti_Grp)
                                            .setPriority(Notification.PRIORITY_HIGH).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).build();
                                    mNotificationManager.notify(1, n);

                                    // Resend the group summary notification
                                    mNotificationManager.notify(NOTIFICATION + 1, notif_summ);
                                }

                            } else if (s_PacketSignal.equals("YV")) {
                                SSysVals.WW_App_Ver = String.format("%01.01f", (a_PktBuf[0x03] & 0xFF) / 10.0);
                                SSysVals.s_V_Line_H = String.format("%01.01f", ((a_PktBuf[0x04] & 0xFF) << 8 | (a_PktBuf[0x05] & 0xFF)) / 10.0);
                                SSysVals.s_V_Line_L = String.format("%01.01f", ((a_PktBuf[0x06] & 0xFF) << 8 | (a_PktBuf[0x07] & 0xFF)) / 10.0);
                                SSysVals.s_V_Run_H = String.format("%01.01f", ((a_PktBuf[0x08] & 0xFF) << 8 | (a_PktBuf[0x09] & 0xFF)) / 10.0);
                                SSysVals.s_V_Run_L = String.format("%01.01f", ((a_PktBuf[0x0A] & 0xFF) << 8 | (a_PktBuf[0x0B] & 0xFF)) / 10.0);
                                SSysVals.s_I0_Start_H = String.format("%01.02f", ((a_PktBuf[0x0C] & 0xFF) << 8 | (a_PktBuf[0x0D] & 0xFF)) / 100.0);
                                SSysVals.s_I0_Start_L = String.format("%01.02f", ((a_PktBuf[0x0E] & 0xFF) << 8 | (a_PktBuf[0x0F] & 0xFF)) / 100.0);
                                SSysVals.s_I0_Run_H = String.format("%01.02f", ((a_PktBuf[0x10] & 0xFF) << 8 | (a_PktBuf[0x11] & 0xFF)) / 100.0);
                                SSysVals.s_I0_Run_L = String.format("%01.02f", ((a_PktBuf[0x12] & 0xFF) << 8 | (a_PktBuf[0x13] & 0xFF)) / 100.0);
                                SSysVals.s_I1_Start_H = String.format("%01.02f", ((a_PktBuf[0x14] & 0xFF) << 8 | (a_PktBuf[0x15] & 0xFF)) / 100.0);
                                SSysVals.s_I1_Start_L = String.format("%01.02f", ((a_PktBuf[0x16] & 0xFF) << 8 | (a_PktBuf[0x17] & 0xFF)) / 100.0);
                                SSysVals.s_I1_Run_H = String.format("%01.02f", ((a_PktBuf[0x18] & 0xFF) << 8 | (a_PktBuf[0x19] & 0xFF)) / 100.0);
                                SSysVals.s_I1_Run_L = String.format("%01.02f", ((a_PktBuf[0x1A] & 0xFF) << 8 | (a_PktBuf[0x1B] & 0xFF)) / 100.0);
                                SSysVals.s_Tm_Last_Start = min_to_24hr(((a_PktBuf[0x1C] & 0xFF) << 8 | (a_PktBuf[0x1D] & 0xFF))) ;
                                SSysVals.c_Cycle_Count_Day = String.format("%d", a_PktBuf[0x1E] & 0xFF);
                                SSysVals.c_Night_Cycle_Count = String.format("%d", a_PktBuf[0x1F] & 0xFF);
                                SSysVals.s_Sec_Last_Run = String.format("%d", ((a_PktBuf[0x20] & 0xFF) << 8 | (a_PktBuf[0x21] & 0xFF))) ;
                                SSysVals.s_PSVer = String.format("%01.01f", ((a_PktBuf[0x22] & 0xFF) << 8 | (a_PktBuf[0x23] & 0xFF)) / 10.0) ;

                            } else if (s_PacketSignal.equals("PM")) {
                                SPump.s_I0_RT = String.format(Locale.US, "%01.02f", ((a_PktBuf[0x03] & 0xFF) << 8 | (a_PktBuf[0x04] & 0xFF)) / 100.00);
                                SPump.s_I1_RT = String.format(Locale.US, "%01.02f", ((a_PktBuf[0x05] & 0xFF) << 8 | (a_PktBuf[0x06] & 0xFF)) / 100.00);
                                SPump.s_V_RT = String.format(Locale.US, "%01.01f", ((a_PktBuf[0x07] & 0xFF) << 8 | (a_PktBuf[0x08] & 0xFF)) / 10.0);
                                if (b_Running) {
                                    if (Double.parseDouble(SPump.s_I1_RT) != 0) {
                                        al_Local_I1_New.add(Double.parseDouble(SPump.s_I1_RT));    // Add to I1 list only when it is being used (running on 2 legs...)
                                    }
                                    al_Local_V_New.add((Double.parseDouble(SPump.s_V_RT)));
                                }

                                // A zero I0 reading ends a running cycle; the collected samples are then written to the log files
                                double d_LastI_Val = Double.parseDouble(SPump.s_I0_RT);
                                if (b_Running) {
                                    if (d_LastI_Val == 0) {
                                        b_Running = false;

                                        a_Local_V_Data = new double[al_Local_V_New.size()];
                                        for(int i = 0; i < al_Local_V_New.size(); i++) {
                                            a_Local_V_Data[i] = al_Local_V_New.get(i);
                                        }
                                        al_Local_V_New.clear();

                                        a_Local_I_Data0 = new double[al_Local_I0_New.size()];
                                        for(int i = 0; i < al_Local_I0_New.size(); i++) {
                                            a_Local_I_Data0[i] = al_Local_I0_New.get(i);
                                        }
                                        al_Local_I0_New.clear();

                                        a_Local_I_Data1 = new double[al_Local_I1_New.size()];
                                        for(int i = 0; i < al_Local_I1_New.size(); i++) {
                                            a_Local_I_Data1[i] = al_Local_I1_New.get(i);
                                        }
                                        al_Local_I1_New.clear();


                                        try (FileOutputStream outputStream = new FileOutputStream(new File(WellNowListener.this.getFilesDir(), getResources().getString(R.string.v_logfile)))) {
                                            for (i_Sample = 0; i_Sample < a_Local_V_Data.length; i_Sample++) {
                                                long l_Val = Math.round(a_Local_V_Data[i_Sample] * 10);
                                                outputStream.write(new byte[]{(byte) (l_Val >> 8), (byte) l_Val});
                                            }
                                        } catch (Exception eu) { try { deleteFile(getResources().getString(R.string.v_logfile)); } catch (Exception ew) { } }  // If there were any errors writing the log file, delete it altogether...

                                        try (FileOutputStream outputStream = new FileOutputStream(new File(WellNowListener.this.getFilesDir(), getResources().getString(R.string.i0_logfile)))) {
                                            for (i_Sample = 0; i_Sample < a_Local_I_Data0.length; i_Sample++) {
                                                long l_Val = Math.round(a_Local_I_Data0[i_Sample] * 100);
                                                outputStream.write(new byte[]{(byte) (l_Val >> 8), (byte) l_Val});
                                            }
                                        } catch (Exception eu) { try { deleteFile(getResources().getString(R.string.i0_logfile)); } catch (Exception ew) { } }  // If there were any errors writing the log file, delete it altogether...

                                        try (FileOutputStream outputStream = new FileOutputStream(new File(WellNowListener.this.getFilesDir(), getResources().getString(R.string.i1_logfile)))) {
                                            for (i_Sample = 0; i_Sample < a_Local_I_Data1.length; i_Sample++) {
                                                long l_Val = Math.round(a_Local_I_Data1[i_Sample] * 100);
                                                outputStream.write(new byte[]{(byte) (l_Val >> 8), (byte) l_Val});
                                            }
                                        } catch (Exception eu) { try { deleteFile(getResources().getString(R.string.i1_logfile)); } catch (Exception ew) { } }  // If there were any errors writing the log file, delete it altogether...


                                        // Tell the UI that new cycle logs are available
                                        try {
                                            m = WellNow.msgHandler.obtainMessage(130, 130, 130);
                                            m.obj = 130;
                                            WellNow.msgHandler.sendMessage(m);
                                        } catch (Exception e) { }

                                    } else { al_Local_I0_New.add(d_LastI_Val); }
                                } else if (d_LastI_Val != 0) {
                                    // Not running yet and a nonzero current arrived: a new cycle begins
                                    b_Running = true;
                                    al_Local_I0_New.add(d_LastI_Val);
                                }
                            } else if (s_PacketSignal.equals("VV")) {
                                SVLog.s_Cycle_Log_V = new double[SVLog.CYCLE_LOG_CT];
                                for(i_CycleLogCt = 0; i_CycleLogCt < SVLog.CYCLE_LOG_CT; i_CycleLogCt++) {
                                    SVLog.s_Cycle_Log_V[i_CycleLogCt] = ((a_PktBuf[(i_CycleLogCt * 2) + 0x03] & 0xFF) << 8 | (a_PktBuf[(i_CycleLogCt * 2) + 0x04] & 0xFF)) / 10.0;
                                }
                            } else if (s_PacketSignal.equals("II")) {
                                SILog.s_Cycle_Log_I = new double[SILog.CYCLE_LOG_CT];
                                for(i_CycleLogCt = 0; i_CycleLogCt < SILog.CYCLE_LOG_CT; i_CycleLogCt++) {
                                    SILog.s_Cycle_Log_I[i_CycleLogCt] = ((a_PktBuf[(i_CycleLogCt * 2) + 0x03] & 0xFF) << 8 | (a_PktBuf[(i_CycleLogCt * 2) + 0x04] & 0xFF)) / 100.0;
                                }
                            }

                            // Kick messages to the UI handlers to update the interface...
                            try {
                                if (s_PacketSignal.equals("YV") || s_PacketSignal.equals("PM") ||
                                        s_PacketSignal.equals("VV") || s_PacketSignal.equals("II")) {
                                    m = WellNow.msgHandler.obtainMessage(i_SyncCt, a_PktBuf[0x00], i_SyncCt);
                                    if (s_PacketSignal.equals("YV")) {
                                        m.obj = SSysVals;
                                    } else if (s_PacketSignal.equals("PM")) {
                                        m.obj = SPump;
                                    } else if (s_PacketSignal.equals("VV")) {
                                        m.obj = SVLog;
                                    } else {
                                        m.obj = SILog;
                                    }
                                    WellNow.msgHandler.sendMessage(m);
                                } else if (s_PacketSignal.equals("FG") || s_PacketSignal.equals("LO")) {
                                    if (!a_TxHash.containsKey(s_PacketSignal)) {
                                        m = WellNowConfig.msgHandler.obtainMessage(i_SyncCt, a_PktBuf[0x00], i_SyncCt);
                                        if (s_PacketSignal.equals("FG")) {
                                            m.obj = SCfgVals;   // Set/Req params
                                        } else {
                                            m.obj = SSysClk;    // System clock set response
                                        }
                                        WellNowConfig.msgHandler.sendMessage(m);
                                    }
                                } else if (s_PacketSignal.equals("CA") || s_PacketSignal.equals("RS")) {
                                    // Only pass the data on when no outgoing message of the same type is queued
                                    if (!a_TxHash.containsKey(s_PacketSignal)) {
                                        m = WellNowAlarms.msgHandler.obtainMessage(i_SyncCt, a_PktBuf[0x00], i_SyncCt);
                                        if (s_PacketSignal.equals("CA")) {
                                            m.obj = SCalVals;
                                        } else {
                                            m.obj = SAlarms;
                                        }
                                        WellNowAlarms.msgHandler.sendMessage(m);
                                    }
                                }
                            } catch (Exception e) { }

                            // Answer the packet: a queued message of the same type, else the ack, else a keep-alive byte
                            if (a_TxHash.containsKey(s_PacketSignal)) {
                                byte[] a_TxMsg = a_TxHash.get(s_PacketSignal);
                                try {
                                    this.txd.write(a_TxMsg);
                                } catch (IOException eb) {
                                    this.i_ret_val = WellNowListener.this.a_TxHash.size() + 512; // Nonsteady state / tx fail / msg backlog
                                    try {
                                        this.rxd.close();
                                        this.txd.close();
                                        this.bt_sock.close();
                                    }   catch (IOException eq) { }
                                    this.rxd = null;
                                    this.txd = null;
                                    this.bt_sock = null;
                                    return;
                                }

                                a_TxHash.remove(s_PacketSignal, a_TxMsg);     // Clean up, unless a newer message was queued meanwhile

                            } else if (a_TxHash.containsKey("ack")) {
                                try {
                                    this.txd.write(a_TxHash.get("ack"));
                                } catch (IOException eb) {
                                    this.i_ret_val = WellNowListener.this.a_TxHash.size() + 768; // Nonsteady state / tx fail / msg backlog
                                    try {
                                        this.rxd.close();
                                        this.txd.close();
                                        this.bt_sock.close();
                                    }   catch (IOException eq) { }
                                    this.rxd = null;
                                    this.txd = null;
                                    this.bt_sock = null;
                                    return;
                                }

                            } else {
                                // Transmit byte...
                                try {
                                    this.txd.write(buf_Msg);
                                } catch (IOException eb) {
                                    this.i_ret_val = WellNowListener.this.a_TxHash.size() + 1024; // Nonsteady state / tx fail / msg backlog
                                    try {
                                        this.rxd.close();
                                        this.txd.close();
                                        this.bt_sock.close();
                                    }   catch (IOException eq) { }
                                    this.rxd = null;
                                    this.txd = null;
                                    this.bt_sock = null;
                                    return;
                                }
                            }

                            // Drop the handled packet from the front of the buffer, then any zero bytes after it
                            System.arraycopy(a_PktBuf, i_PacketLen, a_PktBuf, 0, i_Packet_Last - i_PacketLen);
                            i_Packet_Last -= i_PacketLen;
                            if (i_Packet_Last > 0) {
                                Boolean b_DataFound = false;
                                for (i_Loop = 0; i_Loop < i_Packet_Last; i_Loop++) {
                                    if (a_PktBuf[i_Loop] != 0x00) { b_DataFound = true; break; }
                                }
                                if (b_DataFound) {
                                    if (i_Loop > 0) {
                                        System.arraycopy(a_PktBuf, i_Loop, a_PktBuf, 0, i_Packet_Last - i_Loop);
                                        i_Packet_Last -= i_Loop;
                                        b_PacketBegin = false;
                                    }
                                } else {
                                    i_Packet_Last = 0;
                                    b_PacketBegin = true;
                                }
                            } else {
                                b_PacketBegin = true;
                            }
                            i_loop_timeout = 0;
                        } else {
                            // Unknown packet: after more than 3 of these in a row the connection is dropped.
                            i_loop_timeout++;
                            if (i_loop_timeout > 3) {
                                try {
                                    this.rxd.close();
                                } catch (IOException ep) { }
                                try {
                                    this.txd.close();
                                } catch (IOException ep) { }
                                try {
                                    this.bt_sock.close();
                                } catch (IOException ep) { }
                                this.rxd = null;
                                this.txd = null;
                                this.bt_sock = null;
                                return;
                            }

                            // Search for something that looks like a packet header: a known length followed
                            // by two upper case signature letters.
                            Boolean b_pRel = false;
                            for (i_Header = 0; i_Header < i_Packet_Last - 3; i_Header++) {
                                if (a_PktBuf[i_Header]     == SCalVals.c_Size || a_PktBuf[i_Header]     == SSysClk.c_Size || a_PktBuf[i_Header]     == (byte) SAlarms.c_Size ||
                                        a_PktBuf[i_Header] == (byte) SCfgVals.c_Size || a_PktBuf[i_Header] == (byte) SSysVals.c_Size || a_PktBuf[i_Header] == (byte) SVLog.c_Size ||
                                        a_PktBuf[i_Header] == (byte) SILog.c_Size    || a_PktBuf[i_Header] == (byte) SPump.c_Size) {
                                    if ((a_PktBuf[i_Header + 1] >= 0x41 && a_PktBuf[i_Header + 1] <= 0x5A) &&
                                            (a_PktBuf[i_Header + 2] >= 0x41 && a_PktBuf[i_Header + 2] <= 0x5A)) {
                                        b_pRel = true;
                                        break;
                                    }
                                }
                            }

                            // When a possible header is found, shift it to the front of the buffer and try again;
                            // otherwise clear the buffer.
                            if (b_pRel) {
                                System.arraycopy(a_PktBuf, i_Header, a_PktBuf, 0, i_Packet_Last - i_Header);
                                i_Packet_Last -= i_Header;
                            } else { i_Packet_Last = 0; }
                        }
                    } else if (i_PacketLen <= 0) {
                        // Zero length byte: skip the leading zeros in the buffer
                        Boolean b_DataFound = false;
                        for (i_Loop = 0; i_Loop < i_Packet_Last; i_Loop++) {
                            if (a_PktBuf[i_Loop] != 0x00) { b_DataFound = true; break; }
                        }
                        if (b_DataFound) {
                            if (i_Loop > 0) {
                                System.arraycopy(a_PktBuf, i_Loop, a_PktBuf, 0, i_Packet_Last - i_Loop);
                                i_Packet_Last -= i_Loop;
                                b_PacketBegin = false;
                            }
                        } else {
                            i_Packet_Last = 0;
                            b_PacketBegin = true;
                        }
                    }
                } else if ((Calendar.getInstance().get(Calendar.SECOND) - s_TimeStart + 60) % 60 > 3) {
                    i_Packet_Last = 0;     // Clear the contents...
                }
                s_TimeStart = Calendar.getInstance().get(Calendar.SECOND);
            }

            // Clean up comms...
            try {
                this.rxd.close();
                this.txd.close();
                this.bt_sock.close();
            }   catch (IOException eq) { }
            this.rxd = null;
            this.txd = null;
            this.bt_sock = null;
        }
    }

    /**
     * Local service connectivity section...
     */
    // Service class needs an implementation of onBind(), this should
    // end up returning the connection to an Activity.
    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        WellNowListener getService() {
            // Return this instance of the service so clients can call public methods
            return WellNowListener.this;
        }
    }

    @Override
    public void onCreate() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = null;

        al_Local_V_New  = new ArrayList<>(256);
        al_Local_I0_New = new ArrayList<>(256);
        al_Local_I1_New = new ArrayList<>(256);


        // Alarm notifications join WellNow's group, under the same summary
        s_Noti_Grp = getPackageName() + ".ALARM";
        notif_summ = new Notification.Builder(this)
                .setSmallIcon(R.drawable.smol_ico)
                .setContentTitle(getResources().getString(R.string.active))
                .setContentText(getResources().getString(R.string.monitor))
                .setGroup(s_Noti_Grp)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, WellNowAlarms.class), 0))
                .setGroupSummary(true).build();

        if (null == cMgr) {
            // Retrieve the paired device from the list of bonded devices.
            pairedDevices = mBluetoothAdapter.getBondedDevices();

            // Look thru list of bonded devices for the controller's name, "Well Well"
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getName().equals("Well Well")) {
                        ParcelUuid[] uuids = device.getUuids();
                        UUID uuid_i = uuids[0].getUuid();
                        cMgr = new CommMgr(device, uuid_i);
                        cMgr.start();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent arg0, int flag, int startId) {
        // Let it continue running until it is stopped...
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (null != cMgr) { cMgr.stopComm(); }
    }

    /**
     * Queues the acknowledge response sent back after each received packet
     */
    public void write(String s_Sig, int i_Ack) {
        byte[] msg = new byte[2];
        msg[0] = (byte) msg.length;
        msg[1] = (byte) i_Ack;
        a_TxHash.put("ack", msg);
    }

    /**
     * Queues an (RS) alarms packet, sent in answer to the next packet with signature s_Sig
     */
    public void write(String s_Sig, struct_Alarms alarms) {
        byte[] msg = new byte[10];
        msg[0] = (byte) alarms.c_Size;
        msg[1] = alarms.cc_Name0.getBytes()[0];
        msg[2] = alarms.cc_Name1.getBytes()[0];
        msg[3] = alarms.c_Alarms[0];
        msg[4] = alarms.c_Alarms[1];
        msg[5] = alarms.c_Alarms[2];
        msg[6] = alarms.c_Alarms[3];
        msg[7] = alarms.c_Alarms[4];
        msg[8] = alarms.c_Alarms[5];
        a_TxHash.put(s_Sig, msg);
    }

    /**
     * Queues a (CA) calibration packet, sent in answer to the next packet with signature s_Sig
     */
    public void write(String s_Sig, struct_CalVals vals) {
        byte[] msg = new byte[vals.c_Size];
        msg[0] = (byte) vals.c_Size;
        msg[1] = vals.cc_Name0.getBytes()[0];
        msg[2] = vals.cc_Name1.getBytes()[0];
        msg[3] = (byte) (Math.round(Float.parseFloat(vals.V_Cal_Run) * 10.0) >> 8);
        msg[4] = (byte) Math.round(Float.parseFloat(vals.V_Cal_Run) * 10.0);
        msg[5] = (byte) (Math.round(Float.parseFloat(vals.I0_Run) * 100.0) >> 8);
        msg[6] = (byte) Math.round(Float.parseFloat(vals.I0_Run) * 100.0);
        msg[7] = (byte) (Math.round(Float.parseFloat(vals.I1_Run) * 100.0) >> 8);
        msg[8] = (byte) Math.round(Float.parseFloat(vals.I1_Run) * 100.0);
        msg[9] = (byte) (Integer.parseInt(vals.Time_Run) >> 8);
        msg[10] = (byte) Integer.parseInt(vals.Time_Run);
        msg[11] = (byte) (Integer.parseInt(vals.s_Baud_Tmr) >> 8);
        msg[12] = (byte) Integer.parseInt(vals.s_Baud_Tmr);
        msg[13] = (byte) Integer.parseInt(vals.c_LogSkip);
        a_TxHash.put(s_Sig, msg);
    }

    /**
     * Queues a (FG) configuration packet, sent in answer to the next packet with signature s_Sig
     */
    public void write(String s_Sig, struct_CfgVals vals) {
        byte[] msg = new byte[vals.c_Size];
        msg[0] = (byte) vals.c_Size;
        msg[1] = vals.cc_Name0.getBytes()[0];
        msg[2] = vals.cc_Name1.getBytes()[0];
        msg[3] = (byte) (Math.round(Float.parseFloat(vals.V_Alarm_L) * 10.0) >> 8);
        msg[4] = (byte) Math.round(Float.parseFloat(vals.V_Alarm_L) * 10.0);

        // Night start time goes out as minutes after midnight
        SimpleDateFormat sdf_HrMin = new SimpleDateFormat("HH:mm");
        SimpleDateFormat sdf_Hr = new SimpleDateFormat("HH");
        SimpleDateFormat sdf_Min = new SimpleDateFormat("mm");
        Date dat = Calendar.getInstance().getTime();
        try {
            dat = sdf_HrMin.parse(vals.Night_Start);
        } catch (Exception e) {
            return;
        }
        msg[5] = (byte) (Integer.parseInt(sdf_Hr.format(dat)) * 60 + Integer.parseInt(sdf_Min.format(dat)) >> 8);
        msg[6] = (byte) (Integer.parseInt(sdf_Hr.format(dat)) * 60 + Integer.parseInt(sdf_Min.format(dat)));
        msg[7] = (byte) (Math.round(Float.parseFloat(vals.Night_Len) * 60.0f) >> 8);
        msg[8] = (byte) Math.round(Float.parseFloat(vals.Night_Len) * 60.0f);
        msg[9] = (byte) (Math.round(Float.parseFloat(vals.V_Alarm_H) * 10.0) >> 8);
        msg[10] = (byte) Math.round(Float.parseFloat(vals.V_Alarm_H) * 10.0);
        msg[11] = (byte) (Math.round(Float.parseFloat(vals.I_Start_Alarm_L) * 100.0) >> 8);
        msg[12] = (byte) Math.round(Float.parseFloat(vals.I_Start_Alarm_L) * 100.0);
        msg[13] = (byte) (Math.round(Float.parseFloat(vals.I_Run_Alarm_L) * 100.0) >> 8);
        msg[14] = (byte) Math.round(Float.parseFloat(vals.I_Run_Alarm_L) * 100.0);
        msg[15] = (byte) (Math.round(Float.parseFloat(vals.I_Start_Alarm_H) * 100.0) >> 8);
        msg[16] = (byte) Math.round(Float.parseFloat(vals.I_Start_Alarm_H) * 100.0);
        msg[17] = (byte) (Math.round(Float.parseFloat(vals.I_Run_Alarm_H) * 100.0) >> 8);
        msg[18] = (byte) Math.round(Float.parseFloat(vals.I_Run_Alarm_H) * 100.0);
        msg[19] = (byte) (Math.round(Float.parseFloat(vals.I_Balance_Alarm) * 100.0) >> 8);
        msg[20] = (byte) Math.round(Float.parseFloat(vals.I_Balance_Alarm) * 100.0);
        msg[21] = (byte) (Integer.parseInt(vals.Time_Run_Alarm_L) >> 8);
        msg[22] = (byte) Integer.parseInt(vals.Time_Run_Alarm_L);
        msg[23] = (byte) (Integer.parseInt(vals.Time_Run_Alarm_H) >> 8);
        msg[24] = (byte) Integer.parseInt(vals.Time_Run_Alarm_H);
        msg[25] = (byte) (Math.round(Float.parseFloat(vals.V_Recalibrate) * 10.0) >> 8);
        msg[26] = (byte) Math.round(Float.parseFloat(vals.V_Recalibrate) * 10.0);
        msg[27] = vals.Pairing_PIN.getBytes()[0];
        msg[28] = vals.Pairing_PIN.getBytes()[1];
        msg[29] = vals.Pairing_PIN.getBytes()[2];
        msg[30] = vals.Pairing_PIN.getBytes()[3];
        msg[31] = (byte) Integer.parseInt(vals.Motor_Start_Sec);
        msg[32] = (byte) Integer.parseInt(vals.Cycle_Day_Alarm);
        msg[33] = (byte) Integer.parseInt(vals.Cycle_Night_Alarm);
        a_TxHash.put(s_Sig, msg);
    }

    /**
     * Queues a (LO) system clock packet, sent in answer to the next packet with signature s_Sig
     */
    public void write(String s_Sig, struct_SysClk clk) {
        byte[] msg = new byte[clk.c_Size];
        msg[0] = (byte) clk.c_Size;
        msg[1] = clk.cc_Name0.getBytes()[0];
        msg[2] = clk.cc_Name1.getBytes()[0];
        msg[3] = (byte) Integer.parseInt(clk.tm_Seconds);

        // Clock time goes out as minutes after midnight
        SimpleDateFormat sdf_HrMin = new SimpleDateFormat("HH:mm");
        SimpleDateFormat sdf_Hr = new SimpleDateFormat("HH");
        SimpleDateFormat sdf_Min = new SimpleDateFormat("mm");
        Date dat = Calendar.getInstance().getTime();
        try {
            dat = sdf_HrMin.parse(clk.tm_Minutes);
        } catch (Exception e) {
            return;
        }
        msg[4] = (byte) (Integer.parseInt(sdf_Hr.format(dat)) * 60 + Integer.parseInt(sdf_Min.format(dat)) >> 8);
        msg[5] = (byte) (Integer.parseInt(sdf_Hr.format(dat)) * 60 + Integer.parseInt(sdf_Min.format(dat)));
        msg[6] = (byte) (Integer.parseInt(clk.s_Night_Timer) >> 8);
        msg[7] = (byte) Integer.parseInt(clk.s_Night_Timer);
        a_TxHash.put(s_Sig, msg);
    }

    // Converts minutes after midnight to a 24-hr "HH:mm" string

    private String min_to_24hr(int min) {
        int h = (min - (min % 60)) / 60;
        int m = min  % 60;

        return String.format("%02d:%02d", h, m);
    }
}
