/*
 * Shows the monitor's active alarms one at a time, with calibration values, and lets the user page
 * through alarms, silence them, reset calibration and choose whether the service is kept. Data
 * arrives through the static msgHandler, whose messages are told apart by arg2 and carry either a
 * struct_Alarms or a struct_CalVals; the handler stores the struct and redraws the matching views.
 * When the launching intent says the listener is active, onStart binds WellNowListener, and while
 * bound the activity writes an "ack" on connect, start, resume and restart. The silence and
 * recalibrate buttons edit the stored structs and send them back through the service.
 */
package tordavex.source.wellnow;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class WellNowAlarms extends Activity {

    private static final boolean DEBUG = false;

    WellNowListener mService;
    public static Handler msgHandler;
    /**
     * Last alarm set from the handler; it stays null until the first alarm message, and btPrev and
     * btNext only read it once the count is nonzero.
     */
    WellNowListener.struct_Alarms Alarm_Display_Val;
    /**
     * Last calibration set received; bt_Recal does nothing while it is null.
     */
    WellNowListener.struct_CalVals Cal_Display_Val;

    private TextView txt_AlarmIdCt;
    private TextView txt_AlarmName;
    private TextView txt_AlarmDesc;

    private TextView txt_VCal;
    private TextView txt_ACal;
    private TextView txt_BCal;
    private TextView txt_TCal;

    private TextView txt_Baud;
    private TextView txt_Skip;
    /**
     * i_AlarmCt counts the nonzero alarm entries and i_AlarmShown is the 1-based position on
     * screen, with 0 meaning none shown yet.
     */
    private int i_newAlarmCt = 0;
    private int i_AlarmCt = 0;
    private int i_AlarmShown = 0;
    /**
     * Taken from the ListenerActive extra; without extras it stays false and the service is never
     * bound.
     */
    private boolean b_Have_BT = false;

    /**
     * Set true only in onServiceConnected and false on disconnect or in onDestroy; every write to
     * mService is guarded by it.
     */
    private boolean mBound = false;                 // Bind Service

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        boolean b_PortraitMode = Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation;
        super.onCreate(savedInstanceState);

        setTheme(android.R.style.Theme_Holo);
        setContentView(R.layout.activity_alarms);

        GridLayout alarm_grid = this.findViewById(R.id.alarms_grid);
        alarm_grid.setRowCount(11);
        alarm_grid.setColumnCount(3);

        TextView lbl_VCalibrate = this.findViewById(R.id.lblvcal);
        // Same pixel-to-scaled conversion as the about screen: 1.2 times the calibration label
        // here, 2.0 times for the alarm name and 1.333 times for the description.
        float fsize = (lbl_VCalibrate.getTextSize() * 1.2f) / getResources().getDisplayMetrics().density;

        txt_AlarmName = new TextView(this);
        txt_AlarmName.setTextSize((lbl_VCalibrate.getTextSize() * 2.0f) / getResources().getDisplayMetrics().density);
        // The name spans columns 0 and 1 of row 1, the count sits in column 2 of that row, and the
        // description spans all three columns of row 2.
        alarm_grid.addView(txt_AlarmName, new GridLayout.LayoutParams(
                GridLayout.spec(1,1),GridLayout.spec(0,2)));

        txt_AlarmIdCt = new TextView(this);
        txt_AlarmIdCt.setTextSize(fsize);
        alarm_grid.addView(txt_AlarmIdCt, new GridLayout.LayoutParams(
                GridLayout.spec(1,1),GridLayout.spec(2,1)));

        txt_AlarmDesc = new TextView(this);
        txt_AlarmDesc.setTextSize((lbl_VCalibrate.getTextSize() * 1.333f) / getResources().getDisplayMetrics().density);
        txt_AlarmDesc.setMaxEms(18);
        alarm_grid.addView(txt_AlarmDesc, new GridLayout.LayoutParams(
                GridLayout.spec(2,1), GridLayout.spec(0,3)));

        // Calibration, baud and skip values fill column 1 of rows 4 to 9.
        txt_VCal = new TextView(this);
        txt_VCal.setTextSize(fsize);
        alarm_grid.addView(txt_VCal, new GridLayout.LayoutParams(
                GridLayout.spec(4,1), GridLayout.spec(1,1)));

        txt_ACal = new TextView(this);
        txt_ACal.setTextSize(fsize);
        alarm_grid.addView(txt_ACal, new GridLayout.LayoutParams(
                GridLayout.spec(5,1), GridLayout.spec(1,1)));

        txt_BCal = new TextView(this);
        txt_BCal.setTextSize(fsize);
        alarm_grid.addView(txt_BCal, new GridLayout.LayoutParams(
                GridLayout.spec(6,1), GridLayout.spec(1,1)));

        txt_TCal = new TextView(this);
        txt_TCal.setTextSize(fsize);
        alarm_grid.addView(txt_TCal, new GridLayout.LayoutParams(
                GridLayout.spec(7,1), GridLayout.spec(1,1)));

        txt_Baud = new TextView(this);
        txt_Baud.setTextSize(fsize);
        alarm_grid.addView(txt_Baud, new GridLayout.LayoutParams(
                GridLayout.spec(8,1), GridLayout.spec(1,1)));

        txt_Skip = new TextView(this);
        txt_Skip.setTextSize(fsize);
        alarm_grid.addView(txt_Skip, new GridLayout.LayoutParams(
                GridLayout.spec(9, 1), GridLayout.spec(1, 1)));

        ToggleButton keep_toggle = this.findViewById(R.id.alarms_svc);
        SharedPreferences sp = getSharedPreferences(getString(R.string.keep_service), MODE_PRIVATE);
        // The preferences file and the key are both named by the keep_service string; any nonzero
        // int checks the toggle, and a missing entry reads as 0.
        keep_toggle.setChecked(0 != sp.getInt(getString(R.string.keep_service), 0));

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            b_Have_BT = false;
        } else {
            b_Have_BT = extras.getBoolean("ListenerActive");
        }

        // Replaced on each onCreate; the no-argument Handler binds to the current thread's looper,
        // which is the main thread here, so the view updates run on the UI thread.
        msgHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Alarm messages: recount the nonzero entries, clamp the shown position into
                // 1..count and show that entry; with no alarms the count cell shows the well_now
                // text and the name and description are cleared.
                if (21075 == msg.arg2) {
                    Alarm_Display_Val = (WellNowListener.struct_Alarms) msg.obj;
                    i_AlarmCt = 0;
                    for (int i = 0; i < Alarm_Display_Val.c_Alarms.length; i++) {
                        if (0x0 != Alarm_Display_Val.c_Alarms[i]) {
                            i_AlarmCt++;
                        }
                    }
                    // Keeps an old position valid when the new set is shorter: showing 3/3 and
                    // then receiving two alarms shows 2/2.
                    if (i_AlarmShown > i_AlarmCt) {
                        i_AlarmShown = i_AlarmCt;
                    }
                    if (0 < i_AlarmCt) {
                        if (0 == i_AlarmShown) {
                            i_AlarmShown = 1;
                        }
                        txt_AlarmIdCt.setText(Integer.toString(i_AlarmShown) + "/" + Integer.toString(i_AlarmCt));
                        // The resource name uses the low four bits in hex, so an entry of 0x1B
                        // selects fault_name_b and fault_desc_b; the entry is picked by array
                        // position, not by rank among the nonzero entries.
                        txt_AlarmName.setText(getResources().getString(getResources().getIdentifier("fault_name_" +
                                Integer.toString(Alarm_Display_Val.c_Alarms[i_AlarmShown-1] & 0x0F, 16), "string", getPackageName())));
                        txt_AlarmDesc.setText(getResources().getString(getResources().getIdentifier("fault_desc_" +
                                Integer.toString(Alarm_Display_Val.c_Alarms[i_AlarmShown-1] & 0x0F, 16), "string", getPackageName())));
                    } else {
                        txt_AlarmIdCt.setText(getResources().getString(R.string.well_now));
                        txt_AlarmName.setText("");
                        txt_AlarmDesc.setText("");
                    }
                } else if (17217 == msg.arg2) {
                    // Calibration messages fill the six value views from the received struct.
                    Cal_Display_Val = (WellNowListener.struct_CalVals) msg.obj;
                    txt_VCal.setText(Cal_Display_Val.V_Cal_Run);
                    txt_ACal.setText(Cal_Display_Val.I0_Run);
                    txt_BCal.setText(Cal_Display_Val.I1_Run);
                    txt_TCal.setText(Cal_Display_Val.Time_Run);
                    txt_Baud.setText(Cal_Display_Val.s_Baud_Tmr);
                    txt_Skip.setText(Cal_Display_Val.c_LogSkip);
                }
            }
        };
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Bind to the listener service
        Intent intent = new Intent(this, WellNowListener.class);

        // bindService is asynchronous and mBound is set only in the callback, so on a first start
        // the ack goes out from onServiceConnected rather than below.
        if (b_Have_BT) {
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }

        if (mBound) {
            mService.write("ack", 9);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-sends the ack each time the activity returns to the foreground while bound.
        if (mBound) {
            mService.write("ack", 9);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mBound) {
            mService.write("ack", 9);
        }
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
        // Drops the static reference to this activity's handler; unbindService throws for a
        // connection that was never bound, hence the guard.
        msgHandler = null;
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * On connect, the local binder yields the service instance, and the flag is set before the ack
     * so that later guarded writes go through; on disconnect, only the flag is cleared.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            WellNowListener.LocalBinder binder = (WellNowListener.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            mService.write("ack", 9);
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Steps back one alarm, stopping at 1, after first pulling a position past the count back to
     * the count, then redraws the same three views as the handler.
     */
    public void btPrev(View view) {
        if (0 < i_AlarmCt) {
            if (i_AlarmShown > i_AlarmCt) {
                i_AlarmShown = i_AlarmCt;
            } else if (i_AlarmShown > 1) {
                i_AlarmShown--;
            }
            txt_AlarmIdCt.setText(Integer.toString(i_AlarmShown) + "/" + Integer.toString(i_AlarmCt));
            txt_AlarmName.setText(getResources().getString(getResources().getIdentifier("fault_name_" +
                    Integer.toString(Alarm_Display_Val.c_Alarms[i_AlarmShown-1] & 0x0F, 16), "string", getPackageName())));
            txt_AlarmDesc.setText(getResources().getString(getResources().getIdentifier("fault_desc_" +
                    Integer.toString(Alarm_Display_Val.c_Alarms[i_AlarmShown-1] & 0x0F, 16), "string", getPackageName())));
        } else {
            txt_AlarmIdCt.setText(getResources().getString(R.string.well_now));
            txt_AlarmName.setText("");
            txt_AlarmDesc.setText("");
        }
    }

    /**
     * Mirror of btPrev moving forward and stopping at the count; at 2/3 it moves to 3/3 and stays
     * there on further presses.
     */
    public void btNext(View view) {
        if (0 < i_AlarmCt) {
            if (i_AlarmShown > i_AlarmCt) {
                i_AlarmShown = i_AlarmCt;
            } else if (i_AlarmShown < i_AlarmCt) {
                i_AlarmShown++;
            }
            txt_AlarmIdCt.setText(Integer.toString(i_AlarmShown) + "/" + Integer.toString(i_AlarmCt));
            txt_AlarmName.setText(getResources().getString(getResources().getIdentifier("fault_name_" +
                    Integer.toString(Alarm_Display_Val.c_Alarms[i_AlarmShown-1] & 0x0F, 16), "string", getPackageName())));
            txt_AlarmDesc.setText(getResources().getString(getResources().getIdentifier("fault_desc_" +
                    Integer.toString(Alarm_Display_Val.c_Alarms[i_AlarmShown-1] & 0x0F, 16), "string", getPackageName())));
        } else {
            txt_AlarmIdCt.setText(getResources().getString(R.string.well_now));
            txt_AlarmName.setText("");
            txt_AlarmDesc.setText("");
        }
    }

    /**
     * Zeroes the four run values as "0" strings and, when bound, sends the struct tagged "CA"; the
     * text views keep their old values until the next calibration message.
     */
    public void bt_Recal(View view) {
        if (null == Cal_Display_Val) {
            return;
        }
        Cal_Display_Val.V_Cal_Run = "0";
        Cal_Display_Val.I0_Run = "0";
        Cal_Display_Val.I1_Run = "0";
        Cal_Display_Val.Time_Run = "0";
        if (mBound) {
            mService.write("CA",
                    Cal_Display_Val);
        }
    }

    /**
     * Sets bit 0x10 on each entry from 0x01 through 0x10 (0x03 becomes 0x13), leaving zero entries
     * and those above 0x10 as they are, then sends the set tagged "RS" when bound. The low four
     * bits that choose the fault text are unchanged.
     */
    public void btSilence( View view ) {
        if (null != Alarm_Display_Val) {
            for (int i = 0; i < Alarm_Display_Val.c_Alarms.length; i++) {
                if ((0 < Alarm_Display_Val.c_Alarms[i]) && (0x11 > Alarm_Display_Val.c_Alarms[i])) {
                    Alarm_Display_Val.c_Alarms[i] |= 0x10;
                }
            }
            if (mBound) {
                mService.write("RS",
                        Alarm_Display_Val);
            }
        }
    }

    /**
     * Stores 0xFF when checked and 0 otherwise; onCreate treats any nonzero value as checked, and
     * apply writes in the background.
     */
    public void btMonitor( View view ) {
        // Get the preferences storage object
        SharedPreferences sp = getSharedPreferences(getString(R.string.keep_service), MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();

        ToggleButton keep_toggle = (ToggleButton) view;
        if (keep_toggle.isChecked()) {
            ed.putInt(getString(R.string.keep_service), 0xFF);
        } else {
            ed.putInt(getString(R.string.keep_service), 0);
        }
        ed.apply();
    }

}
