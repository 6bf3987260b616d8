/*
 * Runs a settings screen that shows and edits a monitor's clock and configuration values, sent to
 * and from a bound WellNowListener service. onCreate builds the edit boxes into one grid laid out
 * by orientation, and gives each box a focus-loss handler that range-checks the text, stores it in
 * the shared Cfg_Display_Val or Clk_Display_Val and, when bound, writes that structure back with
 * an "LO" or "FG" tag. Incoming structures arrive through the static msgHandler, which refreshes
 * only the boxes that the user is not editing. update_Nite_Countdown recomputes the minutes left
 * in the night window whenever the clock or the night start or length changes.
 */
package tordavex.source.wellnow;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Activity that keeps two display structures in step with the user's edits and with incoming data;
 * every write to the service is gated on mBound.
 */
public class WellNowConfig extends Activity {

	/**
	 * Service instance taken from the LocalBinder in onServiceConnected; used only while mBound is
	 * true.
	 */
	WellNowListener mService;
	/**
	 * Set by the clock box's text watcher only while that box has focus, so text pushed in by
	 * msgHandler or at start-up never counts as a user edit; consumed and reset on focus loss.
	 */
	private boolean b_MonTime_Chg = false;
	/**
	 * Same role as b_MonTime_Chg, for the night start time box.
	 */
	private boolean b_NiteTime_Chg = false;
	/**
	 * Taken from the launching intent's "ListenerActive" extra; onStart binds to the service only
	 * when this is true.
	 */
	private boolean b_Have_BT = false;
	/**
	 * True from onServiceConnected until a disconnect or onDestroy.
	 */
	private boolean mBound = false;
	private TextView txt_24hr;
	private TextView txt_24hr0;
	private TextView txt_24hr1;
	private ToggleButton bt_AmPmNow;
	private ToggleButton bt_AmPmNite;
	private EditText etx_MonTime;
	private EditText etx_NiteStartTime;
	private EditText etx_NiteDur;
	private EditText etx_PairingPIN;
	private EditText etx_MotorStartSec;
	private EditText etx_VAlarmH;
	private EditText etx_VAlarmL;
	private EditText etx_IAlarmSH;
	private EditText etx_IAlarmSL;
	private EditText etx_IAlarmRH;
	private EditText etx_IAlarmRL;
	private EditText etx_IAlarmBal;
	private EditText etx_TAlarmH;
	private EditText etx_TAlarmL;
	private EditText etx_CAlarmD;
	private EditText etx_CAlarmN;
	private EditText etx_AlarmRecal;

	/**
	 * Public and static; reset on each onCreate from the device's 24-hour setting and decides
	 * whether time boxes use "HH:mm" directly or "h:mm" plus an AM/PM toggle.
	 */
	public static Boolean b_Use24h = true;

	private static final boolean DEBUG = false;
	
	/**
	 * Static so other code can post clock and config messages here; non-null only between onCreate
	 * and onDestroy.
	 */
	public static Handler msgHandler;

	/**
	 * Latest clock received with arg2 19535; null until the first one arrives, and every
	 * clock-edit path returns early while it is null.
	 */
	private WellNowListener.struct_SysClk 	Clk_Display_Val;
	/**
	 * Latest configuration received with arg2 17991; null until then, and edits made before it
	 * arrives are not stored or sent.
	 */
	private WellNowListener.struct_CfgVals 	Cfg_Display_Val;

    /**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	protected void onCreate(Bundle savedInstanceState) {
		// Orientation is read before the layout is built because the grid size and the placement
		// of the alarm boxes depend on it.
		Boolean b_Orient_Vert = false;
		if(Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) b_Orient_Vert = true;

		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so the inflated views pick it up.
		setTheme(android.R.style.Theme_Holo);

		setContentView(R.layout.activity_config);

		GridLayout grd_Main = findViewById(R.id.config_grid);
		// Portrait uses a tall 13 by 4 grid; landscape uses 8 by 9 and moves the current, time,
		// cycle and recalibration alarm boxes to the right-hand columns.
		if(b_Orient_Vert) {
			grd_Main.setRowCount(13);
			grd_Main.setColumnCount(4);
		}
		else {
			grd_Main.setRowCount(8);
			grd_Main.setColumnCount(9);
		}

		TextView txt_Hedr = findViewById(R.id.textconfig);
		// Box text is 1.2 times the header size, turned from pixels to density-independent units
		// because setTextSize expects scaled units; a 20 px header at density 2.0 gives 24 px and
		// then 12.
		float px_Text = txt_Hedr.getTextSize() * 1.2f;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float dp_Text = px_Text / metrics.density;

		b_Use24h = DateFormat.is24HourFormat(this);

		// The grid takes initial focus so no edit box is focused at start; since msgHandler skips
		// focused boxes, this lets the first incoming values fill every box.
		grd_Main.setFocusableInTouchMode(true);
		grd_Main.requestFocus();

		// Clock box: holds the monitor's current time, capped at five characters.
		etx_MonTime = new EditText(this);
		etx_MonTime.setTextSize(dp_Text);
		etx_MonTime.setSelectAllOnFocus(true);
		etx_MonTime.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
		// No-extract keeps the full-screen landscape editor from covering the grid while typing.
		etx_MonTime.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		etx_MonTime.setFilters(new InputFilter[] { new LengthFilter(5) });  // HH:mm
		etx_MonTime.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){
				if(etx_MonTime.hasFocus()) b_MonTime_Chg = true;  // not initializing, so mark as changed from prev
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// On focus loss, a pending edit is parsed and written; in 12-hour mode the toggle's label
		// is appended and parsed as "hh:mm a", so a label the parser does not accept as a marker
		// makes the edit be dropped.
		etx_MonTime.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View aView, boolean hasFocus) {
				if (!hasFocus) {
					if(b_MonTime_Chg) {
						SimpleDateFormat fmt_hm = new SimpleDateFormat("HH:mm");
						Date dt_current = Calendar.getInstance().getTime();
						// The flag is reset before the null check, so an edit made before any
						// clock has arrived is discarded rather than kept for later.
						b_MonTime_Chg = false;
						if(null == Clk_Display_Val) return;   // No clock from the monitor yet
						if(b_Use24h) {
							try {
								dt_current = fmt_hm.parse(((EditText)aView).getText().toString());
							}
							catch (Exception e) {
								return;
							}
							// The value sent is always re-formatted as 24-hour "HH:mm" whichever
							// mode the user typed in; for example 1:05 with the toggle off becomes
							// "13:05".
							Clk_Display_Val.tm_Minutes = fmt_hm.format(dt_current);
							// Seconds are sent as 59 minus the device's current second, so at
							// second 15 the field becomes "44".
							Clk_Display_Val.tm_Seconds = Integer.toString(59 - Calendar.getInstance().get(Calendar.SECOND));
							// The night countdown is recomputed first so the clock structure
							// written below carries the new value.
							update_Nite_Countdown();
							if(mBound) mService.write("LO", Clk_Display_Val);
						}
						else {
							SimpleDateFormat fmt_hmap = new SimpleDateFormat("hh:mm a");
							try {
								dt_current = fmt_hmap.parse(((EditText)aView).getText().toString()+" "+bt_AmPmNow.getText().toString());
							}
							catch (Exception e) {
								return;
							}
							Clk_Display_Val.tm_Minutes = fmt_hm.format(dt_current);
							Clk_Display_Val.tm_Seconds = Integer.toString(59 - Calendar.getInstance().get(Calendar.SECOND));
							update_Nite_Countdown();
							if(mBound) mService.write("LO", Clk_Display_Val);
						}
					}
					// Clearing focus and the selection removes the highlight that
					// select-all-on-focus left behind.
					etx_MonTime.clearFocus();
					Selection.removeSelection(etx_MonTime.getText());
				}
			}
		});
		grd_Main.addView(etx_MonTime, new GridLayout.LayoutParams(GridLayout.spec(0,1), GridLayout.spec(1,1)));

		if(b_Use24h) {
			txt_24hr0 = new TextView(this);
			txt_24hr0.setText(getResources().getString(R.string.lbl_24hr));
			grd_Main.addView(txt_24hr0, new GridLayout.LayoutParams(GridLayout.spec(0,1), GridLayout.spec(2,1)));
		}
		else {
			// Checked means AM, because textOn is the AM label; the clock toggle starts checked
			// until a clock or the Now button sets it.
			bt_AmPmNow = new ToggleButton(this);
			bt_AmPmNow.setTextOff(getResources().getString(R.string.lbl_pm));
			bt_AmPmNow.setTextOn(getResources().getString(R.string.lbl_am));
			bt_AmPmNow.setOnClickListener(new OnClickListener() {
				public void onClick(View aView) {
					// Flipping AM/PM counts as an edit and moves focus to the clock box, so the
					// next focus loss there writes the new time.
					b_MonTime_Chg = true;
					etx_MonTime.requestFocus();
				}
			});
			bt_AmPmNow.setChecked(true);
			grd_Main.addView(bt_AmPmNow, new GridLayout.LayoutParams(GridLayout.spec(0,1), GridLayout.spec(2,1)));
		}

		// Night start box: same edit, parse and write flow as the clock box, but it updates
		// Night_Start in the configuration and sends it as "FG".
		etx_NiteStartTime = new EditText(this);
		etx_NiteStartTime.setTextSize(dp_Text);
		etx_NiteStartTime.setSelectAllOnFocus(true);
		etx_NiteStartTime.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
		etx_NiteStartTime.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		etx_NiteStartTime.setFilters(new InputFilter[] { new LengthFilter(5) });  // HH:mm
		etx_NiteStartTime.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){
				if(etx_NiteStartTime.hasFocus()) b_NiteTime_Chg = true;  // not initializing, so mark as changed from prev
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		etx_NiteStartTime.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View aView, boolean hasFocus) {
				if (!hasFocus) {
					if(b_NiteTime_Chg) {
						SimpleDateFormat fmt_hm = new SimpleDateFormat("HH:mm");
						Date dt_current;
						b_NiteTime_Chg = false;
						// The flag is already cleared here, so an edit made before any
						// configuration arrives is dropped.
						if(null == Cfg_Display_Val) return;   // No settings from the monitor yet
						dt_current = Calendar.getInstance().getTime();
						if(b_Use24h) {
							try {
								dt_current = fmt_hm.parse(((EditText)aView).getText().toString());
							}
							catch (Exception e) {
								return;
							}
							// As with the clock, the stored start is always 24-hour text, for
							// example "22:00" for 10:00 with the toggle off.
							Cfg_Display_Val.Night_Start = fmt_hm.format(dt_current);
							update_Nite_Countdown();
							if(mBound) mService.write("FG", Cfg_Display_Val);
						}
						else {
							SimpleDateFormat fmt_hmap = new SimpleDateFormat("hh:mm a");
							try {
								dt_current = fmt_hmap.parse(((EditText)aView).getText().toString()+" "+bt_AmPmNite.getText().toString());
							}
							catch (Exception e) {
								return;
							}
							Cfg_Display_Val.Night_Start = fmt_hm.format(dt_current);
							update_Nite_Countdown();
							if(mBound) mService.write("FG", Cfg_Display_Val);
						}
					}
					etx_NiteStartTime.clearFocus();
					Selection.removeSelection(etx_NiteStartTime.getText());
				}
			}
		});
		grd_Main.addView(etx_NiteStartTime, new GridLayout.LayoutParams(GridLayout.spec(1,1), GridLayout.spec(1,1)));

		if(b_Use24h) {
			txt_24hr1 = new TextView(this);
			txt_24hr1.setText(getResources().getString(R.string.lbl_24hr));
			grd_Main.addView(txt_24hr1, new GridLayout.LayoutParams(GridLayout.spec(1,1), GridLayout.spec(2,1)));
		}
		else {
			// The night toggle starts unchecked, meaning PM, until a configuration message sets it
			// from the stored start hour.
			bt_AmPmNite = new ToggleButton(this);
			bt_AmPmNite.setTextOff(getResources().getString(R.string.lbl_pm));
			bt_AmPmNite.setTextOn(getResources().getString(R.string.lbl_am));
			bt_AmPmNite.setOnClickListener(new OnClickListener() {
				public void onClick(View aView) {
					b_NiteTime_Chg = true;
					etx_NiteStartTime.requestFocus();
				}
			});
			grd_Main.addView(bt_AmPmNite, new GridLayout.LayoutParams(GridLayout.spec(1,1), GridLayout.spec(2,1)));
			bt_AmPmNite.setChecked(false);
		}

		// Night length in hours with one decimal; no change flag is used, so every focus loss
		// re-validates the text.
		etx_NiteDur = new EditText(this);
		etx_NiteDur.setTextSize(dp_Text);
		etx_NiteDur.setSelectAllOnFocus(true);
		etx_NiteDur.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		etx_NiteDur.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		etx_NiteDur.setFilters(new InputFilter[]{new LengthFilter(3)});  // 9.9
		etx_NiteDur.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View aView, boolean hasFocus)
			{
				if(!hasFocus) {
					// The default of 24 fails the check below, so empty or unparseable text is
					// cleared rather than sent.
					double max_dur = 24;
					try{ max_dur = Double.parseDouble(etx_NiteDur.getText().toString()); }catch (Exception e){}
					// Accepted lengths run from 0.1 to 23.9 hours; a valid value with no
					// configuration yet is left shown but not stored.
					if(max_dur < 0.1 || max_dur > 23.9) etx_NiteDur.setText("");
					else if(null != Cfg_Display_Val) {
						// Stored with one decimal, so 7 becomes "7.0", and the countdown is
						// refreshed because the window end depends on it.
						Cfg_Display_Val.Night_Len = String.format(Locale.US, "%01.01f", max_dur);
						update_Nite_Countdown();
						if(mBound) mService.write("FG", Cfg_Display_Val);
					}
					etx_NiteDur.clearFocus();
					Selection.removeSelection(etx_NiteDur.getText());
				}
			}
		});
		grd_Main.addView(etx_NiteDur, new GridLayout.LayoutParams(GridLayout.spec(2,1), GridLayout.spec(1,1)));

		// Pairing PIN box: only digits, at most four.
		etx_PairingPIN = new EditText(this);
		etx_PairingPIN.setTextSize(dp_Text);
		etx_PairingPIN.setSelectAllOnFocus(true);
		etx_PairingPIN.setInputType(InputType.TYPE_CLASS_NUMBER);
		etx_PairingPIN.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		etx_PairingPIN.setFilters(new InputFilter[]{new LengthFilter(4)});  // 1234
		etx_PairingPIN.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View aView, boolean hasFocus)
			{
				if(!hasFocus) {
					String new_pin = etx_PairingPIN.getText().toString();
					// Only exactly four digits are kept; shorter text, or any text while no
					// configuration has arrived, clears the box.
					if(4 == new_pin.length() && null != Cfg_Display_Val) {
						Cfg_Display_Val.Pairing_PIN = new_pin;
						if(mBound) mService.write("FG", Cfg_Display_Val);
					}
					else etx_PairingPIN.setText("");
					etx_PairingPIN.clearFocus();
					Selection.removeSelection(etx_PairingPIN.getText());
				}
			}
		});
		grd_Main.addView(etx_PairingPIN, new GridLayout.LayoutParams(GridLayout.spec(3,1), GridLayout.spec(1,1)));

		// Motor start seconds: whole numbers from 1 to 99.
		etx_MotorStartSec = new EditText(this);
		etx_MotorStartSec.setTextSize(dp_Text);
		etx_MotorStartSec.setSelectAllOnFocus(true);
		etx_MotorStartSec.setInputType(InputType.TYPE_CLASS_NUMBER);
		etx_MotorStartSec.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		etx_MotorStartSec.setFilters(new InputFilter[]{new LengthFilter(2)});  // 20
		etx_MotorStartSec.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View aView, boolean hasFocus)
			{
				if(!hasFocus) {
					// The default of 100 is out of range, so empty or unparseable text is cleared.
					int new_misec = 100;
					try{ new_misec = Integer.parseInt(etx_MotorStartSec.getText().toString()); }catch (Exception e){}
					if(new_misec < 1 || new_misec > 99) etx_MotorStartSec.setText("");
					else if(null != Cfg_Display_Val) {
						Cfg_Display_Val.Motor_Start_Sec = Integer.toString(new_misec);
						if(mBound) mService.write("FG", Cfg_Display_Val);
					}
					etx_MotorStartSec.clearFocus();
					Selection.removeSelection(etx_MotorStartSec.getText());
				}
			}
		});
		grd_Main.addView(etx_MotorStartSec, new GridLayout.LayoutParams(GridLayout.spec(4,1), GridLayout.spec(1,1)));

		// High voltage alarm, one decimal; it must stay above the low voltage alarm shown in
		// etx_VAlarmL.
		etx_VAlarmH = new EditText(this);
		etx_VAlarmH.setTextSize(dp_Text);
		etx_VAlarmH.setSelectAllOnFocus(true);
		etx_VAlarmH.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		etx_VAlarmH.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		etx_VAlarmH.setFilters(new InputFilter[]{new LengthFilter(5)});  // 999.9
		// Returning true consumes the Next action, so the default next-focus search is skipped and
		// focus follows this chain: low voltage, high voltage, start current low, start current
		// high, run current low, run current high.
		etx_VAlarmH.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					etx_IAlarmSL.requestFocus();
					return true;
				}
				return false;
			}
		});
		etx_VAlarmH.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View aView, boolean hasFocus)
			{
				if(!hasFocus) {
					// The default of 1000 fails the upper limit, so empty text clears the box; an
					// empty or unparseable low box counts as 0.1.
					double max_hlvac = 1000;
					try{ max_hlvac = Double.parseDouble(etx_VAlarmH.getText().toString()); }catch (Exception e){}
					double min_hlvac = 0.1;
					try{ min_hlvac = Double.parseDouble(etx_VAlarmL.getText().toString()); }catch (Exception e){}
					// Rejected when not above the low value or above 999.9; for example low 110
					// and high 100 clears the high box.
					if(max_hlvac <= min_hlvac || max_hlvac > 999.9) etx_VAlarmH.setText("");
					else if(null != Cfg_Display_Val) {
						Cfg_Display_Val.V_Alarm_H = String.format(Locale.US, "%01.01f", max_hlvac);
						if(mBound) mService.write("FG", Cfg_Display_Val);
					}
					etx_VAlarmH.clearFocus();
					Selection.removeSelection(etx_VAlarmH.getText());
				}
			}
		});
		grd_Main.addView(etx_VAlarmH, new GridLayout.LayoutParams(GridLayout.spec(5,1), GridLayout.spec(2,1)));

		// Low voltage alarm, one decimal; checked against the high box's current text.
		etx_VAlarmL = new EditText(this);
		etx_VAlarmL.setTextSize(dp_Text);
		etx_VAlarmL.setSelectAllOnFocus(true);
		etx_VAlarmL.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		etx_VAlarmL.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		etx_VAlarmL.setFilters(new InputFilter[]{new LengthFilter(5)});  // 999.9
		etx_VAlarmL.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					etx_VAlarmH.requestFocus();
					return true;
				}
				return false;
			}
		});
		etx_VAlarmL.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View aView, boolean hasFocus)
			{
				if(!hasFocus) {
					// The default of 0 fails the lower limit, so empty text clears the box; an
					// empty or unparseable high box counts as 999.9.
					double min_hlvac = 0;
					try{ min_hlvac = Double.parseDouble(etx_VAlarmL.getText().toString()); }catch (Exception e){}
					double max_hlvac = 999.9;
					try{ max_hlvac = Double.parseDouble(etx_VAlarmH.getText().toString()); }catch (Exception e){}
					// Since && binds tighter than ||, a value is rejected when it is at most 0.01,
					// or when it exceeds the high value and the high value is not 0; low 120 with
					// high 110 is cleared, but low 120 with high 0 is kept.
					if(min_hlvac <= 0.01 || (min_hlvac > max_hlvac) && (0 != max_hlvac)) etx_VAlarmL.setText("");
					else if(null != Cfg_Display_Val) {
						Cfg_Display_Val.V_Alarm_L = String.format(Locale.US, "%01.01f", min_hlvac);
						if(mBound) mService.write("FG", Cfg_Display_Val);
					}
					etx_VAlarmL.clearFocus();
					Selection.removeSelection(etx_VAlarmL.getText());
				}
			}
		});
		grd_Main.addView(etx_VAlarmL, new GridLayout.LayoutParams(GridLayout.spec(5,1), GridLayout.spec(1,1)));

		// Start current high alarm, two decimals, kept above the start current low value.
		etx_IAlarmSH = new EditText(this);
		etx_IAlarmSH.setTextSize(dp_Text);
		etx_IAlarmSH.setSelectAllOnFocus(true);
		etx_IAlarmSH.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		etx_IAlarmSH.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		etx_IAlarmSH.setFilters(new InputFilter[]{new LengthFilter(5)});  // 99.99
		etx_IAlarmSH.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					etx_IAlarmRL.requestFocus();
					return true;
				}
				return false;
			}
		});
		etx_IAlarmSH.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View aView, boolean hasFocus)
			{
				if(!hasFocus) {
					// The default of 100 is over the 99.9 limit, so empty text clears the box; an
					// empty low box counts as 0.01.
					double max_hmias = 100;
					try{ max_hmias = Double.parseDouble(etx_IAlarmSH.getText().toString()); }catch (Exception e){}
					double min_hmias = 0.01;
					try{ min_hmias = Double.parseDouble(etx_IAlarmSL.getText().toString()); }catch (Exception e){}
					if(max_hmias <= min_hmias || max_hmias > 99.9) etx_IAlarmSH.setText("");
					else if(null != Cfg_Display_Val) {
						// Two decimals are stored, so 2.5 becomes "2.50".
						Cfg_Display_Val.I_Start_Alarm_H = String.format(Locale.US, "%01.02f", max_hmias);
						if(mBound) mService.write("FG", Cfg_Display_Val);
					}
					etx_IAlarmSH.clearFocus();
					Selection.removeSelection(etx_IAlarmSH.getText());
				}
			}
		});
		grd_Main.addView(etx_IAlarmSH, new GridLayout.LayoutParams(GridLayout.spec(6,1), GridLayout.spec(2,1)));

		// Start current low alarm, two decimals.
		etx_IAlarmSL = new EditText(this);
		etx_IAlarmSL.setTextSize(dp_Text);
		etx_IAlarmSL.setSelectAllOnFocus(true);
		etx_IAlarmSL.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		etx_IAlarmSL.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		etx_IAlarmSL.setFilters(new InputFilter[]{new LengthFilter(5)});  // 99.99
		etx_IAlarmSL.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					etx_IAlarmSH.requestFocus();
					return true;
				}
				return false;
			}
		});
		etx_IAlarmSL.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View aView, boolean hasFocus)
			{
				if(!hasFocus) {
					double min_hmias = 0;
					try{ min_hmias = Double.parseDouble(etx_IAlarmSL.getText().toString()); }catch (Exception e){}
					double max_hmias = 99.9;
					try{ max_hmias = Double.parseDouble(etx_IAlarmSH.getText().toString()); }catch (Exception e){}
					// Rejected at 0.1 or below, or when above a non-zero high value, by the same
					// precedence as the voltage low check.
					if(min_hmias <= 0.1 || (min_hmias > max_hmias) && (0 != max_hmias)) etx_IAlarmSL.setText("");
					else if(null != Cfg_Display_Val) {
						Cfg_Display_Val.I_Start_Alarm_L = String.format(Locale.US, "%01.02f", min_hmias);
						if(mBound) mService.write("FG", Cfg_Display_Val);
					}
					etx_IAlarmSL.clearFocus();
					Selection.removeSelection(etx_IAlarmSL.getText());
				}
			}
		});
		grd_Main.addView(etx_IAlarmSL, new GridLayout.LayoutParams(GridLayout.spec(6,1), GridLayout.spec(1,1)));

		// Run current high alarm; it has no Next handler, so it ends the Next chain.
		etx_IAlarmRH = new EditText(this);
		etx_IAlarmRH.setTextSize(dp_Text);
		etx_IAlarmRH.setSelectAllOnFocus(true);
		etx_IAlarmRH.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		etx_IAlarmRH.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		etx_IAlarmRH.setFilters(new InputFilter[]{new LengthFilter(5)});  // 99.99
		etx_IAlarmRH.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View aView, boolean hasFocus)
			{
				if(!hasFocus) {
					double max_hmiar = 100;
					try{ max_hmiar = Double.parseDouble(etx_IAlarmRH.getText().toString()); }catch (Exception e){}
					double min_hmiar = 0.01;
					try{ min_hmiar = Double.parseDouble(etx_IAlarmRL.getText().toString()); }catch (Exception e){}
					// Accepted when above the run current low value and at most 99.9; an empty low
					// box counts as 0.01.
					if(max_hmiar <= min_hmiar || max_hmiar > 99.9) etx_IAlarmRH.setText("");
					else if(null != Cfg_Display_Val) {
						Cfg_Display_Val.I_Run_Alarm_H = String.format(Locale.US, "%01.02f", max_hmiar);
						if(mBound) mService.write("FG", Cfg_Display_Val);
					}
					etx_IAlarmRH.clearFocus();
					Selection.removeSelection(etx_IAlarmRH.getText());
				}
			}
		});
		// Portrait puts the run current pair on row 7; landscape moves the pair to row 0 in
		// columns 5 and 6.
		if(b_Orient_Vert) grd_Main.addView(etx_IAlarmRH, new GridLayout.LayoutParams(GridLayout.spec(7,1), GridLayout.spec(2,1)));
		else grd_Main.addView(etx_IAlarmRH, new GridLayout.LayoutParams(GridLayout.spec(0,1), GridLayout.spec(6,1)));

		// Run current low alarm, two decimals; Next moves focus to the run current high box.
		etx_IAlarmRL = new EditText(this);
		etx_IAlarmRL.setTextSize(dp_Text);
		etx_IAlarmRL.setSelectAllOnFocus(true);
		etx_IAlarmRL.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		etx_IAlarmRL.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		etx_IAlarmRL.setFilters(new InputFilter[]{new LengthFilter(5)});  // 99.99
		etx_IAlarmRL.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					etx_IAlarmRH.requestFocus();
					return true;
				}
				return false;
			}
		});
		etx_IAlarmRL.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View aView, boolean hasFocus)
			{
				if(!hasFocus) {
					double min_hmiar = 0;
					try{ min_hmiar = Double.parseDouble(etx_IAlarmRL.getText().toString()); }catch (Exception e){}
					double max_hmiar = 999.9;
					try{ max_hmiar = Double.parseDouble(etx_IAlarmRH.getText().toString()); }catch (Exception e){}
					// Rejected at 0.1 or below, or when above a non-zero high value; an empty high
					// box counts as 999.9.
					if(min_hmiar <= 0.1 || (min_hmiar > max_hmiar) && (0 != max_hmiar)) etx_IAlarmRL.setText("");
					else if(null != Cfg_Display_Val) {
						Cfg_Display_Val.I_Run_Alarm_L = String.format(Locale.US, "%01.02f", min_hmiar);
						if(mBound) mService.write("FG", Cfg_Display_Val);
					}
					etx_IAlarmRL.clearFocus();
					Selection.removeSelection(etx_IAlarmRL.getText());
				}
			}
		});
		if(b_Orient_Vert) grd_Main.addView(etx_IAlarmRL, new GridLayout.LayoutParams(GridLayout.spec(7,1), GridLayout.spec(1,1)));
		else grd_Main.addView(etx_IAlarmRL, new GridLayout.LayoutParams(GridLayout.spec(0,1), GridLayout.spec(5,1)));

		// Current balance alarm, one decimal, from 0.1 to 9.9.
		etx_IAlarmBal = new EditText(this);
		etx_IAlarmBal.setTextSize(dp_Text);
		etx_IAlarmBal.setSelectAllOnFocus(true);
		etx_IAlarmBal.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		etx_IAlarmBal.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		etx_IAlarmBal.setFilters(new InputFilter[]{new LengthFilter(3)});  // 9.9
		etx_IAlarmBal.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View aView, boolean hasFocus)
			{
				if(!hasFocus) {
					// The default of 0 is below the limit, so empty text clears the box.
					double max_miab = 0;
					try{ max_miab = Double.parseDouble(etx_IAlarmBal.getText().toString()); }catch (Exception e){}
					if(max_miab < 0.1 || max_miab > 9.9) etx_IAlarmBal.setText("");
					else if(null != Cfg_Display_Val) {
						Cfg_Display_Val.I_Balance_Alarm = String.format(Locale.US, "%01.01f", max_miab);
						if(mBound) mService.write("FG", Cfg_Display_Val);
					}
					etx_IAlarmBal.clearFocus();
					Selection.removeSelection(etx_IAlarmBal.getText());
				}
			}
		});
		if(b_Orient_Vert) grd_Main.addView(etx_IAlarmBal, new GridLayout.LayoutParams(GridLayout.spec(8,1), GridLayout.spec(1,1)));
		else grd_Main.addView(etx_IAlarmBal, new GridLayout.LayoutParams(GridLayout.spec(1,1), GridLayout.spec(5,1)));

		// High run time alarm, whole numbers, kept above the low run time alarm and at most 32767.
		etx_TAlarmH = new EditText(this);
		etx_TAlarmH.setTextSize(dp_Text);
		etx_TAlarmH.setSelectAllOnFocus(true);
		etx_TAlarmH.setInputType(InputType.TYPE_CLASS_NUMBER);
		etx_TAlarmH.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		etx_TAlarmH.setFilters(new InputFilter[]{new LengthFilter(5)});  // 32767
		etx_TAlarmH.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View aView, boolean hasFocus)
			{
				if(!hasFocus) {
					// The default of 32768 is one over the limit, so empty text clears the box; an
					// empty low box counts as 1.
					int max_thlvt = 32768;
					try{ max_thlvt = Integer.parseInt(etx_TAlarmH.getText().toString()); }catch (Exception e){}
					int min_thlvt = 1;
					try{ min_thlvt = Integer.parseInt(etx_TAlarmL.getText().toString()); }catch (Exception e){}
					// For example low 60 and high 60 clears the high box because the high value
					// must be strictly greater.
					if(max_thlvt <= min_thlvt || max_thlvt > 32767) etx_TAlarmH.setText("");
					else if(null != Cfg_Display_Val) {
						Cfg_Display_Val.Time_Run_Alarm_H = Integer.toString(max_thlvt);
						if(mBound) mService.write("FG", Cfg_Display_Val);
					}
					etx_TAlarmH.clearFocus();
					Selection.removeSelection(etx_TAlarmH.getText());
				}
			}
		});
		if(b_Orient_Vert) grd_Main.addView(etx_TAlarmH, new GridLayout.LayoutParams(GridLayout.spec(9,1), GridLayout.spec(2,1)));
		else grd_Main.addView(etx_TAlarmH, new GridLayout.LayoutParams(GridLayout.spec(2,1), GridLayout.spec(6,1)));

		// Low run time alarm, whole numbers of at least 1.
		etx_TAlarmL = new EditText(this);
		etx_TAlarmL.setTextSize(dp_Text);
		etx_TAlarmL.setSelectAllOnFocus(true);
		etx_TAlarmL.setInputType(InputType.TYPE_CLASS_NUMBER);
		etx_TAlarmL.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		etx_TAlarmL.setFilters(new InputFilter[]{new LengthFilter(5)});  // 32767
		etx_TAlarmL.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View aView, boolean hasFocus)
			{
				if(!hasFocus) {
					int min_thlvt = 0;
					try{ min_thlvt = Integer.parseInt(etx_TAlarmL.getText().toString()); }catch (Exception e){}
					int max_thlvt = 32767;
					try{ max_thlvt = Integer.parseInt(etx_TAlarmH.getText().toString()); }catch (Exception e){}
					// Rejected below 1, or when above a non-zero high value; an empty high box
					// counts as 32767.
					if(min_thlvt < 1 || (min_thlvt > max_thlvt) && (0 != max_thlvt)) etx_TAlarmL.setText("");
					else if(null != Cfg_Display_Val) {
						Cfg_Display_Val.Time_Run_Alarm_L = Integer.toString(min_thlvt);
						if(mBound) mService.write("FG", Cfg_Display_Val);
					}
					etx_TAlarmL.clearFocus();
					Selection.removeSelection(etx_TAlarmL.getText());
				}
			}
		});
		if(b_Orient_Vert) grd_Main.addView(etx_TAlarmL, new GridLayout.LayoutParams(GridLayout.spec(9,1), GridLayout.spec(1,1)));
		else grd_Main.addView(etx_TAlarmL, new GridLayout.LayoutParams(GridLayout.spec(2,1), GridLayout.spec(5,1)));

		// Day cycle alarm count, whole numbers from 0 to 255.
		etx_CAlarmD = new EditText(this);
		etx_CAlarmD.setTextSize(dp_Text);
		etx_CAlarmD.setSelectAllOnFocus(true);
		etx_CAlarmD.setInputType(InputType.TYPE_CLASS_NUMBER);
		etx_CAlarmD.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		etx_CAlarmD.setFilters(new InputFilter[]{new LengthFilter(3)});  //255
		etx_CAlarmD.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View aView, boolean hasFocus)
			{
				if(!hasFocus) {
					// The default of -1 fails the check, so empty text clears the box while a
					// typed 0 is kept.
					int new_cad = -1;
					try{ new_cad = Integer.parseInt(etx_CAlarmD.getText().toString()); }catch (Exception e){}
					if(new_cad < 0 || new_cad > 255) etx_CAlarmD.setText("");
					else if(null != Cfg_Display_Val) {
						Cfg_Display_Val.Cycle_Day_Alarm = Integer.toString(new_cad);
						if(mBound) mService.write("FG", Cfg_Display_Val);
					}
					etx_CAlarmD.clearFocus();
					Selection.removeSelection(etx_CAlarmD.getText());
				}
			}
		});
		if(b_Orient_Vert) grd_Main.addView(etx_CAlarmD, new GridLayout.LayoutParams(GridLayout.spec(10,1), GridLayout.spec(1,1)));
		else grd_Main.addView(etx_CAlarmD, new GridLayout.LayoutParams(GridLayout.spec(3,1), GridLayout.spec(5,1)));

		// Night cycle alarm count, checked against the same 0 to 255 range as the day count.
		etx_CAlarmN = new EditText(this);
		etx_CAlarmN.setTextSize(dp_Text);
		etx_CAlarmN.setSelectAllOnFocus(true);
		etx_CAlarmN.setInputType(InputType.TYPE_CLASS_NUMBER);
		etx_CAlarmN.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		etx_CAlarmN.setFilters(new InputFilter[]{new LengthFilter(2)});  // 99
		etx_CAlarmN.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View aView, boolean hasFocus)
			{
				if(!hasFocus) {
					int new_can = -1;
					try{ new_can = Integer.parseInt(etx_CAlarmN.getText().toString()); }catch (Exception e){}
					if(new_can < 0 || new_can > 255) etx_CAlarmN.setText("");
					else if(null != Cfg_Display_Val) {
						Cfg_Display_Val.Cycle_Night_Alarm = Integer.toString(new_can);
						if(mBound) mService.write("FG", Cfg_Display_Val);
					}
					etx_CAlarmN.clearFocus();
					Selection.removeSelection(etx_CAlarmN.getText());
				}
			}
		});
		if(b_Orient_Vert) grd_Main.addView(etx_CAlarmN, new GridLayout.LayoutParams(GridLayout.spec(11,1), GridLayout.spec(1,1)));
		else grd_Main.addView(etx_CAlarmN, new GridLayout.LayoutParams(GridLayout.spec(4,1), GridLayout.spec(5,1)));

		// Recalibration value, one decimal, from 0.1 to 15.
		etx_AlarmRecal = new EditText(this);
		etx_AlarmRecal.setTextSize(dp_Text);
		etx_AlarmRecal.setSelectAllOnFocus(true);
		etx_AlarmRecal.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		etx_AlarmRecal.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		etx_AlarmRecal.setFilters(new InputFilter[]{new LengthFilter(4)});  // 15.0
		etx_AlarmRecal.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done clears focus, which fires the focus-loss check below so the last field is
				// validated and sent without tapping elsewhere.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					v.clearFocus();
					return true;
				}
				return false;
			}
		});
		etx_AlarmRecal.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View aView, boolean hasFocus)
			{
				if(!hasFocus) {
					// The default of 0 is below the limit, so empty text clears the box.
					double max_rami = 0;
					try{ max_rami = Double.parseDouble(etx_AlarmRecal.getText().toString()); }catch (Exception e){}
					if(max_rami < 0.1 || max_rami > 15) etx_AlarmRecal.setText("");
					else if(null != Cfg_Display_Val) {
						Cfg_Display_Val.V_Recalibrate = String.format(Locale.US, "%01.01f", max_rami);
						if(mBound) mService.write("FG", Cfg_Display_Val);
					}
					etx_AlarmRecal.clearFocus();
					Selection.removeSelection(etx_AlarmRecal.getText());
				}
			}
		});
		if(b_Orient_Vert) grd_Main.addView(etx_AlarmRecal, new GridLayout.LayoutParams(GridLayout.spec(12,1), GridLayout.spec(1,1)));
		else grd_Main.addView(etx_AlarmRecal, new GridLayout.LayoutParams(GridLayout.spec(5,1), GridLayout.spec(5,1)));

		// Without extras the screen runs unbound, so edits update the local structures and boxes
		// but nothing is written.
		Bundle extras = getIntent().getExtras();
		if(extras == null) {
			b_Have_BT = false;
		} else {
			b_Have_BT = extras.getBoolean("ListenerActive");
		}

		// Handles incoming data on the main thread; arg2 selects clock or configuration and obj
		// carries the matching structure, cast without a type check.
		msgHandler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				// The same tags are used when writing, as "LO" for the clock and "FG" for the
				// configuration.
				if(19535 == msg.arg2) {       // 'L','O' packed into one int: system clock
					// While the user edits the clock box, the incoming clock is ignored entirely,
					// so Clk_Display_Val keeps the value being edited.
					if(!etx_MonTime.hasFocus()) {
						Clk_Display_Val = (WellNowListener.struct_SysClk) msg.obj;
						if(b_Use24h) {
							etx_MonTime.setText(Clk_Display_Val.tm_Minutes);
						}
						else {
							// In 12-hour mode the stored "HH:mm" is shown as "h:mm" and the hour
							// picks the toggle; "13:05" shows "1:05" with the toggle unchecked for
							// PM.
							SimpleDateFormat fmt_hma = new SimpleDateFormat("h:mm");
							SimpleDateFormat fmt_h = new SimpleDateFormat("H");
							SimpleDateFormat fmt_hm24 = new SimpleDateFormat("HH:mm");
							Date dt_current = Calendar.getInstance().getTime();
							try {
								dt_current = fmt_hm24.parse(Clk_Display_Val.tm_Minutes);
							}
							catch (Exception e) {
								// A clock that does not parse as "HH:mm" leaves the box and toggle
								// as they were.
								return;
							}
							etx_MonTime.setText(fmt_hma.format(dt_current));
							if(Integer.parseInt(fmt_h.format(dt_current)) < 12) {
								bt_AmPmNow.setChecked(true);
							}
							else {
								bt_AmPmNow.setChecked(false);
							}
						}
					}
				}
				else if(17991 == msg.arg2) {  // 'F','G' packed into one int: config values
					// Unlike the clock, the configuration is always taken, so values in boxes
					// under edit are replaced in the structure even though their text is kept.
					Cfg_Display_Val = (WellNowListener.struct_CfgVals) msg.obj;
					if(!etx_NiteStartTime.hasFocus()) {
						if(b_Use24h) {
							etx_NiteStartTime.setText(Cfg_Display_Val.Night_Start);
						}
						else {
							SimpleDateFormat fmt_hma = new SimpleDateFormat("h:mm");
							SimpleDateFormat fmt_h = new SimpleDateFormat("H");
							SimpleDateFormat fmt_hm24 = new SimpleDateFormat("HH:mm");
							Date dt_current = Calendar.getInstance().getTime();
							try {
								dt_current = fmt_hm24.parse(Cfg_Display_Val.Night_Start);
							}
							catch (Exception e) {
								// A night start that does not parse ends the handler here, so none
								// of the boxes below are refreshed for this message.
								return;
							}
							etx_NiteStartTime.setText(fmt_hma.format(dt_current));
							if(Integer.parseInt(fmt_h.format(dt_current)) < 12) {
								bt_AmPmNite.setChecked(true);
							}
							else {
								bt_AmPmNite.setChecked(false);
							}
						}
					}
					// Each remaining box is refreshed only if not focused, so a value being typed
					// is not overwritten mid-edit.
					if(!etx_NiteDur.hasFocus()) etx_NiteDur.setText(Cfg_Display_Val.Night_Len);
					if(!etx_PairingPIN.hasFocus()) etx_PairingPIN.setText(Cfg_Display_Val.Pairing_PIN);
					if(!etx_MotorStartSec.hasFocus()) etx_MotorStartSec.setText(Cfg_Display_Val.Motor_Start_Sec);
					if(!etx_VAlarmH.hasFocus()) etx_VAlarmH.setText(Cfg_Display_Val.V_Alarm_H);
					if(!etx_VAlarmL.hasFocus()) etx_VAlarmL.setText(Cfg_Display_Val.V_Alarm_L);
					if(!etx_IAlarmSH.hasFocus()) etx_IAlarmSH.setText(Cfg_Display_Val.I_Start_Alarm_H);
					if(!etx_IAlarmSL.hasFocus()) etx_IAlarmSL.setText(Cfg_Display_Val.I_Start_Alarm_L);
					if(!etx_IAlarmRH.hasFocus()) etx_IAlarmRH.setText(Cfg_Display_Val.I_Run_Alarm_H);
					if(!etx_IAlarmRL.hasFocus()) etx_IAlarmRL.setText(Cfg_Display_Val.I_Run_Alarm_L);
					if(!etx_IAlarmBal.hasFocus()) etx_IAlarmBal.setText(Cfg_Display_Val.I_Balance_Alarm);
					if(!etx_TAlarmH.hasFocus()) etx_TAlarmH.setText(Cfg_Display_Val.Time_Run_Alarm_H);
					if(!etx_TAlarmL.hasFocus()) etx_TAlarmL.setText(Cfg_Display_Val.Time_Run_Alarm_L);
					if(!etx_CAlarmD.hasFocus()) etx_CAlarmD.setText(Cfg_Display_Val.Cycle_Day_Alarm);
					if(!etx_CAlarmN.hasFocus()) etx_CAlarmN.setText(Cfg_Display_Val.Cycle_Night_Alarm);
					if(!etx_AlarmRecal.hasFocus()) etx_AlarmRecal.setText(Cfg_Display_Val.V_Recalibrate);
				}
			}
		};
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Binding is asynchronous; mBound turns true only in onServiceConnected, so on the first
		// start the write below is skipped and the connection sends it instead.
		Intent mIntConn = new Intent(this, WellNowListener.class);
		if(b_Have_BT) bindService(mIntConn, mConnection, Context.BIND_AUTO_CREATE);
		// On later starts, while still bound, the same "ack" write is sent again.
		if(mBound) mService.write("ack", 4);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Sends the same "ack" write each time the screen returns to the foreground while bound.
		if(mBound) mService.write("ack", 4);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if(mBound) mService.write("ack", 4);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(savedInstanceState);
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
		// Clearing the static handler stops it from keeping this finished activity reachable and
		// marks that the screen no longer takes messages.
		msgHandler = null;
		// Unbinds only if connected, and resets the flag so no later write is attempted.
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}
	
	/**
	 * Connection callbacks for the local service binding; the binder is cast to the service's
	 * LocalBinder.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className,	IBinder service) {
			// We've bound to the listener service, cast the IBinder and get its instance
			WellNowListener.LocalBinder binder = (WellNowListener.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
			// The first "ack" write after binding is sent here, since onStart ran before the
			// connection existed.
			mService.write("ack", 4);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// mService is left set, but every write checks mBound first, so it is not used after a
			// disconnect.
			mBound = false;
		}
	};
	
	/**
	 * Fills the clock box with the device's current time, in the same display form msgHandler
	 * uses, then runs a focus cycle so the clock's focus listener parses and writes it.
	 */
	public void btTimeNow(View aView) {
		Date dt_CurTime = Calendar.getInstance().getTime();
		SimpleDateFormat fmt_hm = new SimpleDateFormat("HH:mm");
		SimpleDateFormat fmt_h = new SimpleDateFormat("H");
		if(b_Use24h) {
			etx_MonTime.setText(fmt_hm.format(dt_CurTime));
		}
		else {
			SimpleDateFormat fmt_hma = new SimpleDateFormat("h:mm");
			etx_MonTime.setText(fmt_hma.format(dt_CurTime));
			// Hours before 12 check the toggle for AM; 14:20 shows "2:20" with the toggle
			// unchecked.
			if(Integer.parseInt(fmt_h.format(dt_CurTime)) < 12) {
				bt_AmPmNow.setChecked(true);
			}
			else {
				bt_AmPmNow.setChecked(false);
			}
		}
		// this triggers the write in etx_MonTime's onFocusChange()
		b_MonTime_Chg = true;
		// Requesting and then clearing focus makes the focus listener run with hasFocus false and
		// the flag set, which performs the write.
		etx_MonTime.requestFocus();
		etx_MonTime.clearFocus();
		Selection.removeSelection(etx_MonTime.getText());
	}

	/**
	 * Computes the minutes left in the night window from the clock time, night start and night
	 * length, and stores the result as text in the clock structure's night timer field.
	 */
	private void update_Nite_Countdown() {
		SimpleDateFormat fmt_hm = new SimpleDateFormat("HH:mm");
		Date dt_current = Calendar.getInstance().getTime();
		// If no clock or configuration has arrived yet, the field access throws inside the try and
		// the method returns, leaving the timer unchanged.
		try {
			dt_current = fmt_hm.parse(Clk_Display_Val.tm_Minutes);
		}
		catch (Exception e) {
			return;
		}
		Date dt_ndstart = Calendar.getInstance().getTime();
		double min_ndurtn = 0;
		try {
			dt_ndstart = fmt_hm.parse(Cfg_Display_Val.Night_Start);
			min_ndurtn = Double.parseDouble(Cfg_Display_Val.Night_Len);
		}
		catch (Exception e) {
			return;
		}
		SimpleDateFormat fmt_h = new SimpleDateFormat("HH");
		SimpleDateFormat fmt_m = new SimpleDateFormat("mm");
		// Times become minutes since midnight, so 22:00 is 1320.
		int min_cur = 60*Integer.parseInt(fmt_h.format(dt_current))+Integer.parseInt(fmt_m.format(dt_current));
		int min_start = 60*Integer.parseInt(fmt_h.format(dt_ndstart))+Integer.parseInt(fmt_m.format(dt_ndstart));
		// The window end can pass 1440; a start of 22:00 with a length of 8.0 ends at 1800.
		int min_end = min_start+(int)Math.round(min_ndurtn*60);
		// A current time earlier in the day than the start is taken as the next day; 01:30 (90)
		// becomes 1530, giving 1800 minus 1530 = 270 minutes left.
		if(min_cur < min_start) min_cur += 24*60;   // Past midnight, in a night that began the day before
		// At or past the end the timer is "0"; 07:00 becomes 1860, which is past 1800, and noon
		// becomes 2160, which also gives "0".
		if(min_cur >= min_end) {
			Clk_Display_Val.s_Night_Timer = "0";
		}
		else {
			Clk_Display_Val.s_Night_Timer = Integer.toString(min_end-min_cur);
		}
		return;
	}
}
