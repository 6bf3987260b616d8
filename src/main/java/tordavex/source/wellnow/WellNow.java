/*
 * Shows live and logged readings from a pump monitor in one activity: a grid of text fields built
 * in code, plus a square graph drawn into a bitmap. Readings arrive as messages on the static
 * handler created in onCreate, which fills the text fields, stores monitor logs and redraws the
 * graph. The bound WellNowListener service is sent "ack" values whose bits are cleared as each log
 * arrives and reset by lifecycle events. ReadFiles loads logged data from the app's files
 * directory into the local arrays, and Draw_VI_Graph plots either those or the monitor logs,
 * optionally as power. Tapping a value cycles its trace colour, and tapping or long-pressing the
 * graph flips the graph mode bits.
 */
package tordavex.source.wellnow;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * The fields are shared between lifecycle callbacks, click listeners and the message handler,
 * which all run on the thread that created the activity, so no locking is used around them.
 */
public class WellNow extends Activity {
    private TextView txt_VoltHi,txt_VoltLow,txt_VoltNow,txt_PhA,txt_PhB;
    private TextView txt_RunMin,txt_RunMax,txt_PhAStH,txt_PhAStL;
    private TextView txt_PhARunH,txt_PhARunL,txt_PhBStH,txt_PhBStL,txt_PhBRunH;
    private TextView txt_PhBRunL,txt_DayCount,txt_NightCount,txt_LastCycleStart;
    private TextView txt_LastCycleTime, txt_Connect, txt_MonVer, tv_PSVersion;
    private ImageView img_graph;
    private String s_Noti_Grp;
    private boolean b_Have_BT = false;
    private boolean mBound = false;
    protected Notification notif_summ;
    private NotificationManager mNM;
    /**
     * i_GraphMode is a bit set built from these values: bit GRAPH_MON picks the monitor logs over
     * the local files, and bit GRAPH_PWR plots volts times amps. Both bits can be set at once.
     */
    private static final int GRAPH_MON = 1, GRAPH_PWR = 2;

    /**
     * Read by the message handler to decide whether the last start time is shown as received or
     * converted to a 12 hour clock; refreshed from the system setting on every onCreate.
     */
    public static Boolean b_Use24h = true;
    /**
     * Public and static so other classes can post to it without a reference to this activity; each
     * onCreate replaces it, so messages reach the newest instance.
     */
    public static Handler msgHandler;
    /**
     * Monitor logs are set only by the handler when log messages arrive and stay null until then,
     * which keeps the monitor graph on its "no data" message.
     */
    private double[] a_Monitor_V_Data;
    private double[] a_Monitor_I_Data;
    /**
     * Local logs are filled only by ReadFiles: volts and the two phase currents. A missing or
     * unreadable file leaves the previous array, possibly null, in place.
     */
    private double[] a_Local_V_Data;
    private double[] a_Local_I_Data0;
    private double[] a_Local_I_Data1;
    /**
     * ARGB colour of each trace, indexed by COLOR_VOLT, COLOR_I0 and COLOR_I1; the same colour is
     * used for the matching text field and graph paint.
     */
    private int[] a_Colors;
    /**
     * The XOR mask the next tap applies to each colour. Each mask covers two adjacent bits of the
     * RGB part and is moved on by shift2_24 after use.
     */
    private int[] a_CMasks;
    /**
     * i_calc_phase picks the current used for the power graph: 0 for phase A, nonzero for phase B.
     * i_ACK_Val is the value last sent to the service as "ack".
     */
    private int i_calc_phase, i_GraphMode, i_ACK_Val;
    /**
     * Only valid while mBound is true; every write to it is guarded by that flag.
     */
    WellNowListener mService;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_BT = 40723;
    private static final boolean DEBUG = false;
    private static final int COLOR_VOLT = 0;
    private static final int COLOR_I0 = 1;
    private static final int COLOR_I1 = 2;
    /**
     * Id of the group summary notification; onDestroy also cancels the id one above it.
     */
    private int NOTIFICATION = 40301;

    public WellNow() {
        super();
        b_Have_BT = false;
        mBound = false;
        a_Colors = new int[]{0xffffffff, 0xffffffff, 0xffffffff};
        a_CMasks = new int[]{0x00c00000, 0x0000c000, 0x000000c0};
        i_calc_phase = 0;
        // The graph starts on the monitor logs, with power mode off.
        i_GraphMode = GRAPH_MON;
        // The full ack value; the handler clears bit 0x40 when a voltage log arrives and bit 0x80
        // when a current log arrives.
        i_ACK_Val = 0xc2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The orientation decides the grid shape and where the graph goes.
        Boolean portrait = (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation);

        super.onCreate(savedInstanceState);
        // The permission check and service start happen only on a fresh creation; when the
        // activity is recreated from saved state, b_Have_BT is restored from it.
        if (savedInstanceState == null) {
            // Permission is not granted
            if (PackageManager.PERMISSION_DENIED == checkSelfPermission("android.permission.BLUETOOTH")) {
                b_Have_BT = false;
                // No explanation needed; request the permission
                requestPermissions(new String[]{"android.permission.BLUETOOTH"}, REQUEST_BT);
                // The callback method gets the result of the request.
            } else {
                b_Have_BT = true;
                // The service is started as well as bound later, so it can keep running after this
                // activity unbinds; onDestroy decides whether to stop it.
                startService(new Intent(this, WellNowListener.class));
            }
        } else {
            b_Have_BT = savedInstanceState.getBoolean("b_Have_BT");
        }
        setTheme(android.R.style.Theme_Holo);
        setContentView(R.layout.activity_main);
        GridLayout gl = findViewById(R.id.main_grid);
        // Portrait uses 13 rows by 4 columns with the graph below the values; landscape uses 11
        // rows by 5 columns with the graph in column 4 beside them.
        if (portrait) {
            gl.setRowCount(13);
            gl.setColumnCount(4);
        } else {
            gl.setRowCount(11);
            gl.setColumnCount(5);
        }
        // Set TextSize by multiplier of the original TextView.
        b_Use24h = DateFormat.is24HourFormat(this);
        TextView txt_Sized = findViewById(R.id.textmain);
        // Takes the template view's size in pixels, enlarges it by 1.2 and divides by density so
        // setTextSize, which expects scaled units, gets the same physical size. For example, 32 px
        // at density 2.0 gives 19.2.
        float fl_TxtSize = (1.2f * txt_Sized.getTextSize()) /
                getResources().getDisplayMetrics().density;
        txt_VoltLow = new TextView(this);

        txt_VoltLow.setTextSize(fl_TxtSize);
        // Each row pairs a low value in column 1 with a high value in column 3; the live voltage
        // sits between them in column 2.
        gl.addView(txt_VoltLow, new GridLayout.LayoutParams(GridLayout.spec(0, 1), GridLayout.spec(1, 1)));
        txt_VoltNow = new TextView(this);
        txt_VoltNow.setTextSize(fl_TxtSize);
        txt_VoltNow.setTextColor(a_Colors[COLOR_VOLT]);
        txt_VoltNow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Flips the two masked bits of the colour. Starting from white 0xffffffff, the
                // first tap with mask 0x00c00000 gives 0xff3fffff; the mask then moves to
                // 0x00300000 for the next tap.
                a_Colors[COLOR_VOLT] ^= a_CMasks[COLOR_VOLT];     // Shift the masks
                a_CMasks[COLOR_VOLT] = shift2_24(COLOR_VOLT);
                txt_VoltNow.setTextColor(a_Colors[COLOR_VOLT]);
                // The image is cleared before redrawing because Draw_VI_Graph copies the view's
                // current content onto its new bitmap first; without this, the old plot would show
                // underneath.
                img_graph.setImageBitmap(null);
                Draw_VI_Graph();
            }
        });
        txt_VoltNow.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                // A long press restores white and the starting mask for the voltage trace, then
                // redraws.
                a_Colors[COLOR_VOLT] = 0xffffffff;
                a_CMasks[COLOR_VOLT] = 0x00c00000;
                txt_VoltNow.setTextColor(a_Colors[COLOR_VOLT]);
                img_graph.setImageBitmap(null);
                Draw_VI_Graph();
                return true;
            }
        });
        gl.addView(txt_VoltNow, new GridLayout.LayoutParams(GridLayout.spec(0, 1), GridLayout.spec(2, 1)));
        txt_VoltHi = new TextView(this);
        txt_VoltHi.setTextSize(fl_TxtSize);
        gl.addView(txt_VoltHi, new GridLayout.LayoutParams(GridLayout.spec(0, 1), GridLayout.spec(3, 1)));
        txt_RunMin = new TextView(this);
        txt_RunMin.setTextSize(fl_TxtSize);
        gl.addView(txt_RunMin, new GridLayout.LayoutParams(GridLayout.spec(1, 1), GridLayout.spec(1, 1)));
        txt_RunMax = new TextView(this);
        txt_RunMax.setTextSize(fl_TxtSize);
        gl.addView(txt_RunMax, new GridLayout.LayoutParams(GridLayout.spec(1, 1), GridLayout.spec(3, 1)));
        txt_PhA = new TextView(this);
        txt_PhA.setTextSize(fl_TxtSize);
        txt_PhA.setTextColor(a_Colors[COLOR_I0]);
        txt_PhA.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                a_Colors[COLOR_I0] ^= a_CMasks[COLOR_I0];     // Shift the masks
                a_CMasks[COLOR_I0] = shift2_24(COLOR_I0);
                txt_PhA.setTextColor(a_Colors[COLOR_I0]);
                img_graph.setImageBitmap(null);
                // Tapping phase A also makes phase A the current used by the power graph; tapping
                // phase B sets phase B.
                i_calc_phase = 0;
                Draw_VI_Graph();
            }
        });
        txt_PhA.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                a_Colors[COLOR_I0] = 0xffffffff;
                a_CMasks[COLOR_I0] = 0x0000c000;
                txt_PhA.setTextColor(a_Colors[COLOR_I0]);
                img_graph.setImageBitmap(null);
                Draw_VI_Graph();
                return true;
            }
        });
        gl.addView(txt_PhA, new GridLayout.LayoutParams(GridLayout.spec(2, 1), GridLayout.spec(1, 1)));
        txt_PhB = new TextView(this);
        txt_PhB.setTextSize(fl_TxtSize);
        txt_PhB.setTextColor(a_Colors[COLOR_I1]);
        txt_PhB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                a_Colors[COLOR_I1] ^= a_CMasks[COLOR_I1];     // Shift the masks
                a_CMasks[COLOR_I1] = shift2_24(COLOR_I1);
                txt_PhB.setTextColor(a_Colors[COLOR_I1]);
                img_graph.setImageBitmap(null);
                i_calc_phase = 1;
                Draw_VI_Graph();
            }
        });
        txt_PhB.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                a_Colors[COLOR_I1] = 0xffffffff;
                a_CMasks[COLOR_I1] = 0x000000c0;
                txt_PhB.setTextColor(a_Colors[COLOR_I1]);
                img_graph.setImageBitmap(null);
                Draw_VI_Graph();
                return true;
            }
        });
        gl.addView(txt_PhB, new GridLayout.LayoutParams(GridLayout.spec(2, 1), GridLayout.spec(3, 1)));
        txt_PhAStL = new TextView(this);
        txt_PhAStL.setTextSize(fl_TxtSize);
        gl.addView(txt_PhAStL, new GridLayout.LayoutParams(GridLayout.spec(3, 1), GridLayout.spec(1, 1)));
        txt_PhAStH = new TextView(this);
        txt_PhAStH.setTextSize(fl_TxtSize);
        gl.addView(txt_PhAStH, new GridLayout.LayoutParams(GridLayout.spec(3, 1), GridLayout.spec(3, 1)));
        txt_PhBStL = new TextView(this);
        txt_PhBStL.setTextSize(fl_TxtSize);
        gl.addView(txt_PhBStL, new GridLayout.LayoutParams(GridLayout.spec(4, 1), GridLayout.spec(1, 1)));
        txt_PhBStH = new TextView(this);
        txt_PhBStH.setTextSize(fl_TxtSize);
        gl.addView(txt_PhBStH, new GridLayout.LayoutParams(GridLayout.spec(4, 1), GridLayout.spec(3, 1)));
        txt_PhARunL = new TextView(this);
        txt_PhARunL.setTextSize(fl_TxtSize);
        gl.addView(txt_PhARunL, new GridLayout.LayoutParams(GridLayout.spec(5, 1), GridLayout.spec(1, 1)));
        txt_PhARunH = new TextView(this);
        txt_PhARunH.setTextSize(fl_TxtSize);
        gl.addView(txt_PhARunH, new GridLayout.LayoutParams(GridLayout.spec(5, 1), GridLayout.spec(3, 1)));
        txt_PhBRunL = new TextView(this);
        txt_PhBRunL.setTextSize(fl_TxtSize);
        gl.addView(txt_PhBRunL, new GridLayout.LayoutParams(GridLayout.spec(6, 1), GridLayout.spec(1, 1)));
        txt_PhBRunH = new TextView(this);
        txt_PhBRunH.setTextSize(fl_TxtSize);
        gl.addView(txt_PhBRunH, new GridLayout.LayoutParams(GridLayout.spec(6, 1), GridLayout.spec(3, 1)));
        txt_DayCount = new TextView(this);
        txt_DayCount.setTextSize(fl_TxtSize);
        gl.addView(txt_DayCount, new GridLayout.LayoutParams(GridLayout.spec(7, 1), GridLayout.spec(1, 1)));
        txt_NightCount = new TextView(this);
        txt_NightCount.setTextSize(fl_TxtSize);
        gl.addView(txt_NightCount, new GridLayout.LayoutParams(GridLayout.spec(7, 1), GridLayout.spec(3, 1)));
        txt_LastCycleStart = new TextView(this);
        txt_LastCycleStart.setTextSize(fl_TxtSize);
        gl.addView(txt_LastCycleStart, new GridLayout.LayoutParams(GridLayout.spec(8, 1), GridLayout.spec(1, 1)));
        txt_LastCycleTime = new TextView(this);
        txt_LastCycleTime.setTextSize(fl_TxtSize);
        gl.addView(txt_LastCycleTime, new GridLayout.LayoutParams(GridLayout.spec(8, 1), GridLayout.spec(3, 1)));
        tv_PSVersion = new TextView(this);
        tv_PSVersion.setTextSize(fl_TxtSize);
        gl.addView(tv_PSVersion, new GridLayout.LayoutParams(GridLayout.spec(9, 1), GridLayout.spec(1, 1)));
        txt_MonVer = new TextView(this);
        txt_MonVer.setTextSize(fl_TxtSize);
        gl.addView(txt_MonVer, new GridLayout.LayoutParams(GridLayout.spec(9, 1), GridLayout.spec(3, 1)));
        txt_Connect = new TextView(this);
        txt_Connect.setTextSize(fl_TxtSize);
        // The connection status takes row 10 and spans columns 0 to 3.
        gl.addView(txt_Connect, new GridLayout.LayoutParams(GridLayout.spec(10, 1), GridLayout.spec(0, 4)));
        img_graph = new ImageView(this);
        img_graph.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A tap toggles only the GRAPH_MON bit, switching between monitor logs and local
                // files and leaving power mode as it is.
                i_GraphMode ^= GRAPH_MON;     // Simple toggle
                img_graph.setImageBitmap(null);
                Draw_VI_Graph();
            }
        });
        img_graph.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                // A long press toggles power mode and resets the power calculation to phase A.
                i_GraphMode ^= GRAPH_PWR;     // Simple toggle
                img_graph.setImageBitmap(null);
                i_calc_phase = 0;
                Draw_VI_Graph();
                return true;
            }
        });
        if (portrait)
            gl.addView(img_graph, new GridLayout.LayoutParams(GridLayout.spec(11, 1), GridLayout.spec(0, 4)));
        else
            gl.addView(img_graph, new GridLayout.LayoutParams(GridLayout.spec(0, 11), GridLayout.spec(4, 1)));
        // Size the graph from the device's screen size
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display dis_Disp = wm.getDefaultDisplay();
        DisplayMetrics mets_Screen = new DisplayMetrics();
        dis_Disp.getMetrics(mets_Screen);

        // Portrait uses half the longer screen side and landscape four tenths of it. For a 1080 by
        // 1920 screen that is 960 px in portrait and 768 px in landscape.
        int i_GraphHt = 0;
        // Half of the longer screen side in portrait, 4/10ths of it in landscape
        if (portrait) {
            // Half size
            if (mets_Screen.widthPixels > mets_Screen.heightPixels)
                i_GraphHt = mets_Screen.widthPixels / 2;
            else i_GraphHt = mets_Screen.heightPixels / 2;
        } else {
            // 4/10's size always
            if (mets_Screen.widthPixels > mets_Screen.heightPixels)
                i_GraphHt = (mets_Screen.widthPixels * 4) / 10;
            else i_GraphHt = (mets_Screen.heightPixels * 4) / 10;
        }
        // Width is set equal to height, so the graph is always square.
        img_graph.getLayoutParams().height = i_GraphHt;
        img_graph.getLayoutParams().width = i_GraphHt;
        img_graph.requestLayout();
        // Restores the connection text saved by onSaveInstanceState, since the new TextView starts
        // empty.
        if (savedInstanceState != null) {
            txt_Connect.setText(savedInstanceState.getString("txt_Connect"));
        }
        // Local logs are loaded now, but nothing is drawn yet because the graph view has no size
        // until layout; the first plot comes from a tap or a handler message.
        ReadFiles();
        msgHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // arg1 is checked before arg2, so a message with arg1 of 0x81 or 0x82 is handled
                // there whatever its arg2 holds.
                if (0x81 == msg.arg1) {  // update stuff, like changing connected status
                    // An empty device name means the link is down; any other text is shown as the
                    // connected device.
                    if (((String) msg.obj).length() == 0)
                        txt_Connect.setText(getResources().getString(R.string.not_connected));
                    else {
                        txt_Connect.setText(getResources().getString(R.string.connected_to) + " " + msg.obj);
                        // A new connection restarts the ack at its full value, with both log bits
                        // set again.
                        i_ACK_Val = 0xc2;
                        if (mBound) mService.write("ack", i_ACK_Val);
                    }
                } else if (0x82 == msg.arg1) { // update GraphView if logged vals are changed
                    ReadFiles();
                    img_graph.setImageBitmap(null);
                    Draw_VI_Graph();
                } else if (0x5956 == msg.arg2) { // System values
                    // The payload type is chosen by arg2, and obj must be the matching struct or
                    // the cast throws.
                    WellNowListener.struct_SysVals mySV = (WellNowListener.struct_SysVals) msg.obj;
                    txt_MonVer.setText(mySV.WW_App_Ver);
                    txt_VoltHi.setText(mySV.s_V_Line_H);
                    txt_VoltLow.setText(mySV.s_V_Line_L);
                    // Limit values go through IsNotMinMax so that 0 or 65535 are shown as "---".
                    txt_RunMax.setText(IsNotMinMax(mySV.s_V_Run_H));
                    txt_RunMin.setText(IsNotMinMax(mySV.s_V_Run_L));
                    txt_PhAStH.setText(IsNotMinMax(mySV.s_I0_Start_H));
                    txt_PhAStL.setText(IsNotMinMax(mySV.s_I0_Start_L));
                    txt_PhBStH.setText(IsNotMinMax(mySV.s_I1_Start_H));
                    txt_PhBStL.setText(IsNotMinMax(mySV.s_I1_Start_L));
                    txt_DayCount.setText(mySV.c_Cycle_Count_Day);
                    txt_NightCount.setText(mySV.c_Night_Cycle_Count);
                    txt_PhARunH.setText(IsNotMinMax(mySV.s_I0_Run_H));
                    txt_PhARunL.setText(IsNotMinMax(mySV.s_I0_Run_L));
                    txt_PhBRunH.setText(IsNotMinMax(mySV.s_I1_Run_H));
                    txt_PhBRunL.setText(IsNotMinMax(mySV.s_I1_Run_L));
                    txt_LastCycleTime.setText(mySV.s_Sec_Last_Run);
                    tv_PSVersion.setText(mySV.s_PSVer);
                    if (!WellNow.b_Use24h) {
                        // Convert the 24 hour time to a 12 hour display
                        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
                        Date tm_temp = Calendar.getInstance().getTime();
                        try {
                            tm_temp = fmt.parse(mySV.s_Tm_Last_Start);
                        } catch (Exception e) {
                            txt_LastCycleStart.setText(mySV.s_Tm_Last_Start);
                            return;
                        }
                        SimpleDateFormat disp_fmt = new SimpleDateFormat("h:mma");
                        txt_LastCycleStart.setText(disp_fmt.format(tm_temp));
                    } else {
                        txt_LastCycleStart.setText(mySV.s_Tm_Last_Start);
                    }
                } else if (0x504d == msg.arg2) { // Pump values
                    WellNowListener.struct_Pump myVals = (WellNowListener.struct_Pump) msg.obj;
                    txt_PhA.setText(myVals.s_I0_RT);
                    txt_VoltNow.setText(myVals.s_V_RT);
                    txt_PhB.setText(myVals.s_I1_RT);
                } else if (0x5656 == msg.arg2) { // Voltage log
                    // Clearing bit 0x40 tells the service the voltage log arrived: 0xc2 becomes
                    // 0x82, and 0x02 once the current log has also cleared 0x80.
                    i_ACK_Val &= ~(0x40);
                    if (mBound) mService.write("ack", i_ACK_Val);   // Acknowledge with bit 0x40 cleared
                    WellNowListener.struct_VLog myVals = (WellNowListener.struct_VLog) msg.obj;
                    a_Monitor_V_Data = myVals.s_Cycle_Log_V;
                    // The graph is redrawn only in monitor mode; in local mode the new log is
                    // stored but the picture stays as it was.
                    if (GRAPH_MON == (i_GraphMode & GRAPH_MON)) {
                        img_graph.setImageBitmap(null);
                        Draw_VI_Graph();
                    }
                } else if (0x4949 == msg.arg2) { // Current logs
                    // Clearing bit 0x80 marks the current log as received: 0xc2 becomes 0x42, or
                    // 0x82 becomes 0x02 after the voltage log.
                    i_ACK_Val &= ~(0x80);
                    if (mBound) mService.write("ack", i_ACK_Val);   // Acknowledge with bit 0x80 cleared
                    WellNowListener.struct_ILog myVals = (WellNowListener.struct_ILog) msg.obj;
                    a_Monitor_I_Data = myVals.s_Cycle_Log_I;
                    if (GRAPH_MON == (i_GraphMode & GRAPH_MON)) {
                        img_graph.setImageBitmap(null);
                        Draw_VI_Graph();
                    }
                }
            }
        };
    }
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, WellNowListener.class);
        // Group key shared with the summary notification, so notifications posted to this group
        // collect under it.
        s_Noti_Grp = getPackageName() + ".ALARM";
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent intent_Noti = new Intent(this, WellNowAlarms.class);
        // Tapping the summary notification opens the WellNowAlarms activity.
        PendingIntent pi_Go = PendingIntent.getActivity(this, 0, intent_Noti, 0);
        notif_summ = new Notification.Builder(this)
                .setSmallIcon(R.drawable.smol_ico)
                .setContentTitle(getResources().getString(R.string.active))
                .setContentText(getResources().getString(R.string.monitor))
                .setGroup(s_Noti_Grp)
                .setContentIntent(pi_Go)
                .setGroupSummary(true).build();

        // Posted on every start under the same id, so it replaces the previous summary rather than
        // adding another.
        mNM.notify(NOTIFICATION, notif_summ);
        // Bind to the listener service
        if (b_Have_BT) bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        if (mBound) mService.write("ack", i_ACK_Val);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Resends the current ack, keeping whatever log bits have already been cleared.
        if (mBound) mService.write("ack", i_ACK_Val);
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // ACK 11000010
        i_ACK_Val = 0xc2;
        if (mBound) mService.write("ack", i_ACK_Val);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the connection text and whether the listener runs are saved; every other field is
        // refilled by later handler messages.
        outState.putString("txt_Connect", txt_Connect.getText().toString());
        outState.putBoolean("b_Have_BT", b_Have_BT);
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shutdown logic runs only when the activity is really finishing, not when it is destroyed
        // for a configuration change.
        if (isFinishing()) {
            // The preference file and the key inside it are both named by the keep_service string,
            // and a missing value reads as 0, which means stop the service.
            SharedPreferences sp_Srvc = getSharedPreferences(getString(R.string.keep_service), MODE_PRIVATE);
            int keep_srv = sp_Srvc.getInt(getString(R.string.keep_service), 0);
            if ((0 == keep_srv)) {
                if (mBound) {
                    unbindService(mConnection);
                    mBound = false;
                }
                // Both notification ids are cancelled before the service is stopped.
                mNM.cancel(NOTIFICATION);   // remove the notifications
                mNM.cancel(NOTIFICATION + 1);
                stopService(new Intent(this, WellNowListener.class));
            } else {   // Keep the service running
                // When the service is kept running, it is sent ack 0x01 instead of being stopped.
                i_ACK_Val = 0x01;
                if (mBound) mService.write("ack", i_ACK_Val);
            }
        }
        // A started service outlives its binding, so the connection goes with this activity.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean b_HaveOption = true;
        switch (item.getItemId()) {
            case R.id.action_config:
                intent = new Intent(this, WellNowConfig.class);
                // ListenerActive tells the next activity whether the Bluetooth service was
                // started.
                intent.putExtra("ListenerActive", b_Have_BT);
                startActivity(intent);
                break;
            case R.id.action_alarms:
                intent = new Intent(this, WellNowAlarms.class);
                intent.putExtra("ListenerActive", b_Have_BT);
                startActivity(intent);
                break;
            case R.id.action_about:
                intent = new Intent(this, WellNowAbout.class);
                startActivity(intent);
                break;
            default:
                b_HaveOption = false;
                break;
        }
        // Returns false for any item not handled here, so the framework can still deal with it.
        return b_HaveOption;
    }
    /**
     * Receives the binder of the local service; the first write after every new binding sends the
     * full ack 0xc2.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the listener service, cast the IBinder and get its instance
            WellNowListener.LocalBinder binder = (WellNowListener.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            i_ACK_Val = 0xc2;
            mService.write("ack", i_ACK_Val);
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only mBound is cleared; mService keeps its old reference, but every use checks
            // mBound first.
            mBound = false;
        }
    };
    /**
     * Decides whether a formatted number is a real reading. Thousands and decimal separators are
     * removed before parsing, so "6,553.5" becomes 65535 and shows "---", while "12.3" parses as
     * 123 and is returned unchanged. Text that is still not an integer makes parseInt throw
     * NumberFormatException, which is not caught here.
     */
    private String IsNotMinMax(String in) {
        int i_In;
        String s_Test = in.replace(",", "").replace(".", "");     // Strip separators from the number
        i_In = Integer.parseInt(s_Test);
        return ((i_In == 0) || (65535 == i_In)) ? "---" : in;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_BT: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        BluetoothAdapter bt_Adapter = BluetoothAdapter.getDefaultAdapter();
                        // Permission alone is not enough: the default adapter must exist and be
                        // switched on before the service is started; otherwise the status line
                        // explains why.
                        if ((bt_Adapter != null) && bt_Adapter.isEnabled()) {
                            b_Have_BT = true;
                            startService(new Intent(this, WellNowListener.class));
                            bindService(new Intent(this, WellNowListener.class), mConnection, Context.BIND_AUTO_CREATE);
                        } else {
                            txt_Connect.setText(getResources().getString(R.string.no_bt));
                        }
                    } else {
                        txt_Connect.setText(getResources().getString(R.string.no_bt_permission));
                    }
                }
            }
        }
    }
    /**
     * Loads the three log files (volts, phase A and phase B currents) from the app's files
     * directory into the local arrays. Each file is read as 16 bit big-endian values, and the list
     * data_chunk is reused for all three, being cleared after each file.
     */
    private void ReadFiles() {
        File l_Log;
        ArrayList<Integer> data_chunk = new ArrayList<Integer>(256);
        FileInputStream flog_Hndl;
        try {
            l_Log = new File(getFilesDir(), getResources().getString(R.string.v_logfile));
            if (l_Log.exists() && (!l_Log.isDirectory())) {
                // Log entries are big-endian 16 bit values
                flog_Hndl = new FileInputStream(l_Log);
                // Reads two bytes at a time and stops at end of file, so a trailing odd byte is
                // dropped.
                while (true) {
                    int l_byte0 = flog_Hndl.read();
                    int l_byte1;
                    if (-1 == l_byte0) break;
                    else l_byte1 = flog_Hndl.read();
                    if (-1 == l_byte1) break;
                    // Bytes 0x04 and 0xD2 give 1234, which becomes 123.4 V here or 12.34 A for a
                    // current file.
                    data_chunk.add(((l_byte0 & 0xff) << 8) | (l_byte1 & 0xff));
                }
                flog_Hndl.close();
            }
        } catch (Exception e) {
            // Any read error throws away the whole partial file, so the previous array is kept.
            data_chunk.clear();
        }
        // The array is replaced only when the file produced at least one value; a missing or empty
        // file leaves the old array, or null, in place.
        if (data_chunk.size() > 0) {
            a_Local_V_Data = new double[data_chunk.size()];
            for (int i = 0; i < data_chunk.size(); i++) {
                // Voltage values are stored in tenths, so dividing by 10 gives volts.
                a_Local_V_Data[i] = data_chunk.get(i) / 10.0;
            }
            data_chunk.clear();
        }
        try {
            l_Log = new File(getFilesDir(), getResources().getString(R.string.i0_logfile));
            if (l_Log.exists() && (!l_Log.isDirectory())) {
                flog_Hndl = new FileInputStream(l_Log);
                while (true) {
                    int l_byte0 = flog_Hndl.read();
                    int l_byte1;
                    if (-1 == l_byte0) break;
                    else l_byte1 = flog_Hndl.read();
                    if (-1 == l_byte1) break;
                    data_chunk.add(((l_byte0 & 0xff) << 8) | (l_byte1 & 0xff));
                }
                flog_Hndl.close();
            }
        } catch (Exception e) {
            data_chunk.clear();
        }
        if (data_chunk.size() > 0) {
            a_Local_I_Data0 = new double[data_chunk.size()];
            for (int i = 0; i < data_chunk.size(); i++) {
                // Current values are stored in hundredths, so dividing by 100 gives amps.
                a_Local_I_Data0[i] = data_chunk.get(i) / 100.0;
            }
            data_chunk.clear();
        }
        try {
            l_Log = new File(getFilesDir(), getResources().getString(R.string.i1_logfile));
            if (l_Log.exists() && (!l_Log.isDirectory())) {
                flog_Hndl = new FileInputStream(l_Log);
                while (true) {
                    int l_byte0 = flog_Hndl.read();
                    int l_byte1;
                    if (-1 == l_byte0) break;
                    else l_byte1 = flog_Hndl.read();
                    if (-1 == l_byte1) break;
                    data_chunk.add(((l_byte0 & 0xff) << 8) | (l_byte1 & 0xff));
                }
                flog_Hndl.close();
            }
        } catch (Exception e) {
            data_chunk.clear();
        }
        if (data_chunk.size() > 0) {
            a_Local_I_Data1 = new double[data_chunk.size()];
            for (int i = 0; i < data_chunk.size(); i++) {
                // Phase B currents use the same hundredths scale as phase A.
                a_Local_I_Data1[i] = data_chunk.get(i) / 100.0;
            }
            data_chunk.clear();
        }
    }
    // Moves the colour mask two bits down, wrapping back to the top byte
    private int shift2_24(int i_Color) {
        // Moves the mask two bits lower, staying within the low 24 bits. For example, 0x00c00000
        // becomes 0x00300000, then 0x000c0000, and so on down to 0x00000003.
        int i_ret = (a_CMasks[i_Color] >> 2) & 0xffffff;
        // After 0x00000003 the shift gives 0, so the mask wraps to 0x00c00000; each trace
        // therefore cycles through all RGB bit pairs, whatever mask it started with.
        if (i_ret == 0) i_ret = 0x00c00000;
        return i_ret;
    }
    /**
     * Builds a new bitmap the size of the graph view and plots voltage (or power) against its own
     * min and max, and the currents against a shared min and max, then labels both ranges. It
     * picks monitor or local data from bit GRAPH_MON and converts to power from bit GRAPH_PWR,
     * using i_calc_phase.
     */
    private void Draw_VI_Graph() {
        // Before layout the view reports zero size and a bitmap cannot be created, so nothing is
        // drawn.
        if ((img_graph.getWidth() == 0) || (img_graph.getHeight() == 0)) return;
        double[] a_V_Data = null, a_I0_Data = null, a_I1_Data = null;

        Bitmap b_graph = Bitmap.createBitmap(img_graph.getWidth(), img_graph.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c_Canvas = new Canvas(b_graph);
        Paint p_Grap_V = null, p_Grap_I = null, p_Grap_I1 = null;
        // Copies the view's current look onto the bitmap; callers clear the image first so only
        // the background is copied.
        img_graph.draw(c_Canvas);
        // Monitor mode needs both monitor logs, and since the monitor supplies only one current
        // log, no second phase is plotted.
        if (GRAPH_MON == (i_GraphMode & GRAPH_MON)) {  // Monitor graph
            if ((null != a_Monitor_V_Data) && (null != a_Monitor_I_Data)) {
                // Drop the trailing zeros of each log
                int i_LastNonZero;
                for (i_LastNonZero = a_Monitor_V_Data.length - 1; i_LastNonZero >= 0; i_LastNonZero--) {
                    if (a_Monitor_V_Data[i_LastNonZero] != 0) break;
                }
                if (i_LastNonZero < 0) a_V_Data = null;
                else a_V_Data = Arrays.copyOfRange(a_Monitor_V_Data, 0, i_LastNonZero + 1);
                for (i_LastNonZero = a_Monitor_I_Data.length - 1; i_LastNonZero >= 0; i_LastNonZero--) {
                    if (a_Monitor_I_Data[i_LastNonZero] != 0) break;
                }
                if (i_LastNonZero < 0) a_I0_Data = null;
                else a_I0_Data = Arrays.copyOfRange(a_Monitor_I_Data, 0, i_LastNonZero + 1);
                a_I1_Data = null;
                p_Grap_V = new Paint();
                p_Grap_V.setColor(a_Colors[COLOR_VOLT]);
                p_Grap_I = new Paint();
                p_Grap_I.setColor(a_Colors[COLOR_I0]);
            }
        } else {                          // Local graph - Graph volts/current, local data only
            // Local mode draws only when all three local arrays are loaded; the phase B trace uses
            // the COLOR_I1 paint.
            if ((null != a_Local_V_Data) && (null != a_Local_I_Data0) && (null != a_Local_I_Data1)) {
                a_V_Data = a_Local_V_Data;
                a_I0_Data = a_Local_I_Data0;
                a_I1_Data = a_Local_I_Data1;
                p_Grap_V = new Paint();
                p_Grap_V.setColor(a_Colors[COLOR_VOLT]);
                p_Grap_I = new Paint();
                p_Grap_I.setColor(a_Colors[COLOR_I0]);
                p_Grap_I1 = new Paint();
                p_Grap_I1.setColor(a_Colors[COLOR_I1]);
            }
        }
        // The graph counts as blank unless the voltage data and the phase A data each hold at
        // least one nonzero value; a null array also counts as blank.
        boolean b_BlankVals = true;
        if ((a_V_Data != null)) {
            for (double d_each : a_V_Data) {
                if (d_each != 0.0) {
                    b_BlankVals = false;
                    break;
                }
            }
            if (!b_BlankVals) {
                b_BlankVals = true;
                if (a_I0_Data != null) {
                    for (double d_each : a_I0_Data) {
                        if (d_each != 0.0) {
                            b_BlankVals = false;
                            break;
                        }
                    }
                }
            }
        }
        if (b_BlankVals) {
            Rect bounds = new Rect();
            Paint p_Talk = new Paint();
            // Center the message using its text bounds
            p_Talk.setColor(a_Colors[COLOR_VOLT]);
            // The message height is a twentieth of the graph, for example 40 px on an 800 px
            // graph, and its position is set from its measured bounds.
            p_Talk.setTextSize(b_graph.getHeight() / 20);
            String str_Msg = getResources().getString(R.string.no_data);
            p_Talk.getTextBounds(str_Msg, 0, str_Msg.length(), bounds);
            c_Canvas.drawText(str_Msg, 0, str_Msg.length(), (b_graph.getWidth() - bounds.width()) / 2.0f,
                    (b_graph.getHeight() - bounds.height()) / 2.0f, p_Talk);
            img_graph.setImageBitmap(b_graph);
            return;
        }
        // Power mode multiplies voltage by the chosen phase's current sample by sample, trimmed to
        // the shorter array; for example, 240.0 V times 12.5 A gives 3000.0 W.
        if (GRAPH_PWR == (i_GraphMode & GRAPH_PWR)) {  // Power graph
            double[] temp_graph;
            // Phase B is used only if it was chosen and its data exists, which happens only with
            // local data; otherwise phase A is used.
            if ((0 != i_calc_phase) && (null != a_I1_Data)) {
                temp_graph = new double[Math.min(a_V_Data.length, a_I1_Data.length)];
                for (int i_scale = 0; i_scale < temp_graph.length; i_scale++)
                    temp_graph[i_scale] = a_V_Data[i_scale] * a_I1_Data[i_scale];
                a_V_Data = temp_graph;
                a_I1_Data = null;
                // Both current arrays are cleared, so in power mode only the power trace and the
                // watt labels are drawn.
                a_I0_Data = null;
                p_Grap_V.setColor(a_Colors[COLOR_VOLT]);
            } else {
                temp_graph = new double[Math.min(a_V_Data.length, a_I0_Data.length)];
                for (int i_scale = 0; i_scale < temp_graph.length; i_scale++)
                    temp_graph[i_scale] = a_V_Data[i_scale] * a_I0_Data[i_scale];
                a_V_Data = temp_graph;
                a_I1_Data = null;
                a_I0_Data = null;
                p_Grap_V.setColor(a_Colors[COLOR_VOLT]);
            }
        }
        double d_Max = 0.0, d_Min = 0.0;
        if (a_V_Data != null) {
            // Find the largest and smallest values to scale the plot
            d_Max = 0.0;
            // The minimum starts very high and the maximum at 0, so the first sample sets the
            // minimum.
            d_Min = 99999999;
            for (int x_i = 0; x_i < a_V_Data.length; x_i++) {
                if (a_V_Data[x_i] > d_Max) d_Max = a_V_Data[x_i];
                if (a_V_Data[x_i] < d_Min) d_Min = a_V_Data[x_i];
            }
            float xPoint = (float) b_graph.getWidth() / a_V_Data.length;
            // Each sample is spread across the full height. With an 800 px graph, a minimum of 230
            // and a maximum of 250, yScale is 40; a sample of 240 then lands at 800 + (230 - 240)
            // × 40 = 400, the middle.
            float yScale = b_graph.getHeight() / (float) (d_Max - d_Min);
            float yHeight = b_graph.getHeight();
            p_Grap_V.setStrokeWidth(3.0f);
            // Draws one segment between each pair of neighbouring samples, so n samples give n − 1
            // segments; x moves by width / n per sample, for example 2 px for 400 samples on 800
            // px.
            for (int x_i = 0; ((x_i + 1) < a_V_Data.length); x_i++) {
                // y pixels are inverted: the smallest value lands on the bottom edge
                c_Canvas.drawLine(xPoint * x_i, yHeight + ((float) (d_Min - a_V_Data[x_i])) * yScale,
                        xPoint * (x_i + 1), yHeight + ((float) (d_Min - a_V_Data[x_i+1])) * yScale, p_Grap_V);
            }
        }
        // Both phases share one range, so their traces are drawn on the same vertical scale and
        // can be compared directly.
        double d_I_Max = 0.0, d_I_Min = 99999999;
        // The amp labels take the colour of the trace holding the extreme value
        Paint p_Txt_Max = p_Grap_I, p_Txt_Min = p_Grap_I;
        if (a_I0_Data != null) {
            for (int x_i = 0; x_i < a_I0_Data.length; x_i++) {
                // Strict comparisons mean a tie keeps the earlier winner, so phase A keeps the
                // label colour unless phase B goes strictly beyond it.
                if (a_I0_Data[x_i] > d_I_Max) {
                    d_I_Max = a_I0_Data[x_i];
                    p_Txt_Max = p_Grap_I;
                }
                if (a_I0_Data[x_i] < d_I_Min) {
                    d_I_Min = a_I0_Data[x_i];
                    p_Txt_Min = p_Grap_I;
                }
            }
        }
        if (a_I1_Data != null) {
            for (int x_i = 0; x_i < a_I1_Data.length; x_i++) {
                if (a_I1_Data[x_i] > d_I_Max) {
                    d_I_Max = a_I1_Data[x_i];
                    p_Txt_Max = p_Grap_I1;
                }
                if (a_I1_Data[x_i] < d_I_Min) {
                    d_I_Min = a_I1_Data[x_i];
                    p_Txt_Min = p_Grap_I1;
                }
            }
        }
        if (a_I0_Data != null) {
            float xPoint = (float) b_graph.getWidth() / a_I0_Data.length;
            // The current range comes from both phases, so a phase that never reaches the extremes
            // will not fill the full height.
            float yScale = b_graph.getHeight() / (float) (d_I_Max - d_I_Min);
            float yHeight = b_graph.getHeight();
            p_Grap_I.setStrokeWidth(3.0f);
            for (int x_i = 0; ((x_i + 1) < a_I0_Data.length); x_i++) {
                c_Canvas.drawLine(xPoint * x_i, yHeight + ((float) d_I_Min - (float) a_I0_Data[x_i]) * yScale,
                        xPoint * (x_i + 1), yHeight + ((float) d_I_Min - (float) a_I0_Data[x_i+1]) * yScale, p_Grap_I);
            }
            if (a_I1_Data != null) {
                xPoint = (float) b_graph.getWidth() / a_I1_Data.length;
                p_Grap_I1.setStrokeWidth(3.0f);
                for (int x_i = 0; ((x_i + 1) < a_I1_Data.length); x_i++) {
                    c_Canvas.drawLine(xPoint * x_i, yHeight + ((float) d_I_Min - (float) a_I1_Data[x_i]) * yScale,
                            xPoint * (x_i + 1), yHeight + ((float) d_I_Min - (float) a_I1_Data[x_i+1]) * yScale, p_Grap_I1);
                }
            }
        }
        if (a_I1_Data != null) {
            // Second phase again, scaled to its own length
            float xPoint = (float) b_graph.getWidth() / a_I1_Data.length;
            float yScale = b_graph.getHeight() / (float) (d_I_Max - d_I_Min);
            float yHeight = b_graph.getHeight();
            p_Grap_I.setStrokeWidth(3.0f);
            for (int x_i = 0; ((x_i + 1) < a_I1_Data.length); x_i++) {
                c_Canvas.drawLine(xPoint * x_i, yHeight + ((float) d_I_Min - (float) a_I1_Data[x_i]) * yScale,
                        xPoint * (x_i + 1), yHeight + ((float) d_I_Min - (float) a_I1_Data[x_i+1]) * yScale, p_Grap_I);
            }
            p_Grap_I1.setStrokeWidth(3.0f);
            for (int x_i = 0; ((x_i + 1) < a_I1_Data.length); x_i++) {
                c_Canvas.drawLine(xPoint * x_i, yHeight + ((float) d_I_Min - (float) a_I1_Data[x_i]) * yScale,
                        xPoint * (x_i + 1), yHeight + ((float) d_I_Min - (float) a_I1_Data[x_i+1]) * yScale, p_Grap_I1);
            }
        }
        Rect bounds = new Rect();
        // All labels use a twentieth of the graph height, the same size as the "no data" message.
        p_Grap_V.setTextSize(b_graph.getHeight() / 20);
        String str_Msg;
        if (GRAPH_PWR == (i_GraphMode & GRAPH_PWR)) {  // Power graph labels
            // The value is put into a format string taken from resources; in power mode d_Max and
            // d_Min hold the largest and smallest wattage.
            str_Msg = String.format("\u203e " + getResources().getString(R.string.fmt_watt) + " \u203e", d_Max);
            p_Grap_V.getTextBounds(str_Msg, 0, str_Msg.length(), bounds);
            // The upper label's baseline is set to its own text height so it touches the top edge;
            // the lower label sits 5 px above the bottom.
            c_Canvas.drawText(str_Msg, 0, str_Msg.length(), 1, bounds.height(), p_Grap_V);
            str_Msg = String.format("_ " + getResources().getString(R.string.fmt_watt) + " _", d_Min);
            p_Grap_V.getTextBounds(str_Msg, 0, str_Msg.length(), bounds);
            c_Canvas.drawText(str_Msg, 0, str_Msg.length(), 1, b_graph.getHeight() - 5, p_Grap_V);
        } else {
            str_Msg = String.format("\u203e " + getResources().getString(R.string.fmt_volt) + " \u203e", d_Max);
            p_Grap_V.getTextBounds(str_Msg, 0, str_Msg.length(), bounds);
            c_Canvas.drawText(str_Msg, 0, str_Msg.length(), 1, bounds.height(), p_Grap_V);
            str_Msg = String.format("_ " + getResources().getString(R.string.fmt_volt) + " _", d_Min);
            p_Grap_V.getTextBounds(str_Msg, 0, str_Msg.length(), bounds);
            c_Canvas.drawText(str_Msg, 0, str_Msg.length(), 1, b_graph.getHeight() - 5, p_Grap_V);
        }
        if (a_I0_Data != null) {
            // The amp labels are right-aligned 23 px in from the edge and each uses the colour of
            // the trace that held its extreme value.
            p_Txt_Max.setTextSize(b_graph.getHeight() / 20);
            str_Msg = String.format("\u203e " + getResources().getString(R.string.fmt_amp) + " \u203e", d_I_Max);
            p_Txt_Max.getTextBounds(str_Msg, 0, str_Msg.length(), bounds);
            c_Canvas.drawText(str_Msg, 0, str_Msg.length(), b_graph.getWidth() - bounds.width() - 23, bounds.height(), p_Txt_Max);
            p_Txt_Min.setTextSize(b_graph.getHeight() / 20);
            str_Msg = String.format("_ " + getResources().getString(R.string.fmt_amp) + " _", d_I_Min);
            p_Txt_Min.getTextBounds(str_Msg, 0, str_Msg.length(), bounds);
            c_Canvas.drawText(str_Msg, 0, str_Msg.length(), b_graph.getWidth() - bounds.width() - 23, b_graph.getHeight() - 5, p_Txt_Min);
        }
        // The finished bitmap replaces the cleared image in one step.
        img_graph.setImageBitmap(b_graph);
    }
}
