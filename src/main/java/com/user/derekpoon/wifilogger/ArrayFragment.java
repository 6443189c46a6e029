/*
 * Runs one of two pages, chosen by the page argument: page 1 is a live status panel, and page 2
 * lists logged records and can export or delete a chosen range of them. On page 1, each
 * chronometer tick refreshes the Wi-Fi and GPS readouts and the permission switches. The run
 * switch starts or stops the Background service and stores the start time in shared preferences.
 * On page 2, a dialog edits the shared fields mRangeStart, mRangeEnd and mMode, and these are
 * saved with mDialogShown in instance state so a recreated fragment reopens the dialog where it
 * was. EventBus registration in onStart is paired with unregistering in onStop.
 */
package com.user.derekpoon.wifilogger;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.appyvet.rangebar.RangeBar;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ArrayFragment extends Fragment
{
    /**
     * Name of the private preferences file that holds the lock switch state and the service start
     * time; only page 1 reads or writes it.
     */
    public static final String PREFERENCE = "STORED_VALUES";
    /**
     * Record counts above this show the range bar in the period dialog, and counts at or below it
     * hide it and leave only the four step buttons; for example, 10 records hide the bar and 11
     * show it.
     */
    public static final int SHOW_RANGE_BAR_THRESHOLD = 10;

    /**
     * The two request codes keep the location and storage permission requests apart.
     */
    private static final int GPS_PERMISSION_CODE = 10000;
    private static final int WRITE_PERMISSION_CODE = 10001;
    private static final String ARG_PAGE = "ARG_PAGE";
    private static final String DIALOG_SHOWN = "DIALOG_SHOWN";
    private static final String RECORD_VIEW_TOP_INDEX = "RECORD_VIEW_TOP_INDEX";
    private static final String RECORD_VIEW_TOP_POSITION = "RECORD_VIEW_TOP_POSITION";
    private static final String RANGE_LOWER_VALUE = "RANGE_LOWER_VALUE";
    private static final String RANGE_UPPER_VALUE = "RANGE_UPPER_VALUE";
    private static final String MODE = "MODE";
    private static final String SWITCH_LOCK_STATE = "Switch_lock_state";
    private static final boolean SWITCH_LOCK_STATE_DEFAULT = false;

    /**
     * Saved by ordinal and mapped back by the switch in onCreate, so EXPORT must stay 0 and DELETE
     * must stay 1.
     */
    private enum MODE_VALUE { EXPORT, DELETE }

    /**
     * Range fields hold 1-based, inclusive record positions chosen in the dialog, and every button
     * listener keeps 1 <= mRangeStart <= mRangeEnd <= mRecordCount; the range bar's pins use the
     * same values minus one.
     */
    private int mRangeStart;
    private int mRangeEnd;
    /**
     * True while the period dialog is open; it is saved across recreation so page 2 can rebuild
     * the dialog.
     */
    private boolean mDialogShown;
    private ImageView mImageViewGPS;
    private ImageView mImageViewWifi;
    /**
     * Holds 1 or 2 from the arguments; any other value makes onCreateView return null, and the
     * lifecycle methods then only register and unregister with EventBus.
     */
    private int mPage;
    /**
     * Scroll state of the record list is taken in onPause and restored by getLogView: the adapter
     * index of the first visible row and that row's pixel offset.
     */
    private int mRecordListViewTopPosition;
    private int mRecordListViewTopIndex;
    private SwitchCompat mSwitchGPS;
    private SwitchCompat mSwitchWrite;
    private SwitchCompat mSwitchLock;
    /**
     * Record count from the database, set only on page 2; it is the upper bound of the range and
     * the value the range end resets to.
     */
    private int mRecordCount;
    private MODE_VALUE mMode = MODE_VALUE.EXPORT;
    private TextView mTextViewWifiStatusHead1;
    private TextView mTextViewGPSStatusHead1;
    private TextView mTextViewGPSStatusValue1;
    private TextView mTextViewWifiStatusValue1;
    private TextView mTextViewWifiStatusHead2;
    private TextView mTextViewGPSStatusHead2;
    private TextView mTextViewGPSStatusValue2;
    private TextView mTextViewWifiStatusValue2;
    private TextView mTextViewWifiStatusHead3;
    private TextView mTextViewGPSStatusHead3;
    private TextView mTextViewGPSStatusValue3;
    private TextView mTextViewWifiStatusValue3;
    private Chronometer mChronometer;
    /**
     * Epoch milliseconds when the run switch started the service, or 0 after it stopped it; it is
     * loaded from and written to preferences.
     */
    private long mServiceStartTime;
    /**
     * Created lazily on the first tick and stopped in onStop.
     */
    private GPSTracker mGPSTracker;
    private ListView mRecordListView;

    public ArrayFragment() { }

    @SuppressWarnings("unused")
    public static Fragment newInstance(int page)
    {
        // Callers pass 1 or 2 here, since onCreateView builds a view only for those pages.
        ArrayFragment arrayFragment = new ArrayFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        arrayFragment.setArguments(args);
        return arrayFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With no arguments mPage stays 0 and no view is built.
        if (getArguments() != null)
            mPage = getArguments().getInt(ARG_PAGE);

        mRangeStart = 1;
        mRangeEnd = 1;

        if (savedInstanceState != null)
        {
            mDialogShown = savedInstanceState.getBoolean(DIALOG_SHOWN, false);
            mRecordListViewTopIndex = savedInstanceState.getInt(RECORD_VIEW_TOP_INDEX, 1);
            mRecordListViewTopPosition = savedInstanceState.getInt(RECORD_VIEW_TOP_POSITION);
            mRangeStart = savedInstanceState.getInt(RANGE_LOWER_VALUE, 1);
            // Unless the dialog was open, page 2's onCreateView overwrites the range with
            // 1..mRecordCount, so these restored values only reach a reopened dialog.
            mRangeEnd = savedInstanceState.getInt(RANGE_UPPER_VALUE, mRecordCount);
            // An unknown stored ordinal leaves mMode at its EXPORT default.
            switch (savedInstanceState.getInt(MODE, 0))
            {
                case 0:
                    mMode = MODE_VALUE.EXPORT;
                    break;
                case 1:
                    mMode = MODE_VALUE.DELETE;
                    break;
            }
        }
    }

    @Override
    public @Nullable View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Stays null for any page other than 1 or 2.
        View rootView = null;
        if (mPage == 1)
        {
            rootView = inflater.inflate(R.layout.fragment1, container, false);
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
            // Lock state as last saved in onStop; the run switch is usable only while the lock
            // switch is checked.
            boolean enableRunSwitch = sharedPreferences.getBoolean(SWITCH_LOCK_STATE, SWITCH_LOCK_STATE_DEFAULT);

            mServiceStartTime = sharedPreferences.getLong("SERVICE_START_TIME", 0);

            mSwitchGPS = (SwitchCompat) rootView.findViewById(R.id.GPSStatus);
            // Each tick then takes over these switches: a switch is checked when its permission is
            // held and enabled only while it is not.
            mSwitchGPS.setEnabled(checkPermission(Manifest.permission.ACCESS_FINE_LOCATION));

            mSwitchWrite = (SwitchCompat) rootView.findViewById(R.id.writeStatus);
            mSwitchWrite.setEnabled(checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));

            mTextViewWifiStatusHead1 = (TextView) rootView.findViewById(R.id.textViewWifiStatusHeading1);
            mTextViewWifiStatusValue1 = (TextView) rootView.findViewById(R.id.textViewWifiStatusValue1);
            mTextViewGPSStatusHead1 = (TextView) rootView.findViewById(R.id.textviewGPSStatusHeading1);
            mTextViewGPSStatusValue1 = (TextView) rootView.findViewById(R.id.textviewGPSStatusValue1);

            mTextViewWifiStatusHead2 = (TextView) rootView.findViewById(R.id.textViewWifiStatusHeading2);
            mTextViewWifiStatusValue2 = (TextView) rootView.findViewById(R.id.textViewWifiStatusValue2);
            mTextViewGPSStatusHead2 = (TextView) rootView.findViewById(R.id.textviewGPSStatusHeading2);
            mTextViewGPSStatusValue2 = (TextView) rootView.findViewById(R.id.textviewGPSStatusValue2);

            mTextViewWifiStatusHead3 = (TextView) rootView.findViewById(R.id.textViewWifiStatusHeading3);
            mTextViewWifiStatusValue3 = (TextView) rootView.findViewById(R.id.textViewWifiStatusValue3);
            mTextViewGPSStatusHead3 = (TextView) rootView.findViewById(R.id.textviewGPSStatusHeading3);
            mTextViewGPSStatusValue3 = (TextView) rootView.findViewById(R.id.textviewGPSStatusValue3);

            mImageViewWifi = (ImageView) rootView.findViewById(R.id.imageViewWifi);
            mImageViewGPS = (ImageView) rootView.findViewById(R.id.imageViewGPS);

            // Any change of checked state, whether by the user or by the tick's setChecked, asks
            // the system for location permission; the next tick shows a granted permission by
            // checking and disabling the switch.
            mSwitchGPS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    requestPermissions(
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            GPS_PERMISSION_CODE);
                }
            });

            mSwitchWrite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                {
                    requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            WRITE_PERMISSION_CODE);
                }
            });

            mChronometer = (Chronometer) rootView.findViewById(R.id.chronometer);
            // This listener drives all of page 1's live readouts. The chronometer ticks about once
            // a second while running; it is started here and in onResume and stopped in onStop.
            mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener()
            {
                @Override
                public void onChronometerTick(Chronometer chronometer)
                {
                    // The posted event reaches this fragment's two subscriber methods, which
                    // ignore it.
                    EventBus.getDefault().post(new MessageEvent("ticker"));

                    mSwitchGPS.setChecked(checkPermission(Manifest.permission.ACCESS_FINE_LOCATION));
                    mSwitchGPS.setEnabled(!mSwitchGPS.isChecked());
                    // The prompt shows only while the permission is missing and the first fragment
                    // held by the fragment manager reports its menu visible, so it is offered
                    // again on each such tick.
                    if (!mSwitchGPS.isChecked() && getFragmentManager().getFragments().get(0).isMenuVisible())
                        Tooltip.make(getActivity(), getTooltipBuilder(mSwitchGPS).build()).show();

                    mSwitchWrite.setChecked(checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
                    mSwitchWrite.setEnabled(!mSwitchWrite.isChecked());
                    if (!mSwitchWrite.isChecked() && getFragmentManager().getFragments().get(0).isMenuVisible())
                        Tooltip.make(getActivity(), getTooltipBuilder(mSwitchWrite).build()).show();

                    WifiManager wifiManager =
                            (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // A network id of -1 means the device is not associated with a network. The
                    // code then falls back to scan results: any result shows a blinking LED and
                    // "scanning...", and none shows a grey LED and "no signal".
                    if (wifiInfo.getNetworkId() != -1)
                    {
                        mImageViewWifi.setImageResource(R.drawable.led_green);
                        mTextViewWifiStatusHead1.setText("SSID: ");
                        mTextViewWifiStatusHead2.setText("Signal: ");
                        mTextViewWifiStatusHead3.setText("Speed: ");
                        // Each value begins with a space to sit after its heading; RSSI is in dBm
                        // and link speed in Mbps, as WifiInfo reports them.
                        mTextViewWifiStatusValue1.setText(String.format(Locale.getDefault(), " %s", Helper.getFormattedSSID(wifiInfo.getSSID())));
                        mTextViewWifiStatusValue2.setText(String.format(Locale.getDefault(), " %s dbm", wifiInfo.getRssi()));
                        mTextViewWifiStatusValue3.setText(String.format(Locale.getDefault(), " %s Mbps", wifiInfo.getLinkSpeed()));
                    }
                    else if (wifiManager.getScanResults().size() > 0)
                    {
                        mImageViewWifi.setImageResource(R.drawable.animation_led);
                        ((AnimationDrawable) mImageViewWifi.getDrawable()).start();

                        mTextViewWifiStatusHead1.setText("");
                        mTextViewWifiStatusHead2.setText("scanning...");
                        mTextViewWifiStatusHead3.setText("");
                        mTextViewWifiStatusValue1.setText("");
                        mTextViewWifiStatusValue2.setText("");
                        mTextViewWifiStatusValue3.setText("");
                    }
                    else
                    {
                        mImageViewWifi.setImageResource(R.drawable.led_grey);
                        mTextViewWifiStatusHead1.setText("");
                        mTextViewWifiStatusHead2.setText("no ");
                        mTextViewWifiStatusHead3.setText("");
                        mTextViewWifiStatusValue1.setText("");
                        mTextViewWifiStatusValue2.setText(" signal");
                        mTextViewWifiStatusValue3.setText("");
                    }

                    if (mGPSTracker == null)
                        mGPSTracker = new GPSTracker(getActivity());

                    // With a location, %f prints six decimals in the default locale; for example,
                    // 114.1 becomes "114.100000".
                    if (mGPSTracker.getLocation() != null)
                    {
                        mImageViewGPS.setImageResource(R.drawable.led_green);
                        mTextViewGPSStatusHead1.setText("Longitude: ");
                        mTextViewGPSStatusHead2.setText("Latitude: ");
                        mTextViewGPSStatusHead3.setText("Altitude: ");
                        mTextViewGPSStatusValue1.setText(String.format(Locale.getDefault(), " %f", mGPSTracker.getLongitude()));
                        mTextViewGPSStatusValue2.setText(String.format(Locale.getDefault(), " %f", mGPSTracker.getLatitude()));
                        mTextViewGPSStatusValue3.setText(String.format(Locale.getDefault(), " %f", mGPSTracker.getAltitude()));
                    }
                    else
                    {
                        mImageViewGPS.setImageResource(R.drawable.led_grey);
                        mTextViewGPSStatusHead1.setText("");
                        mTextViewGPSStatusHead2.setText("no ");
                        mTextViewGPSStatusHead3.setText("");
                        mTextViewGPSStatusValue1.setText("");
                        mTextViewGPSStatusValue2.setText(" signal");
                        mTextViewGPSStatusValue3.setText("");
                    }
                }
            });
            mChronometer.start();

            mSwitchLock = (SwitchCompat) rootView.findViewById(R.id.lock);
            // Declared final so the lock listener can enable or disable it.
            final SwitchCompat switchRun = (SwitchCompat) rootView.findViewById(R.id.run);
            mSwitchLock.setChecked(enableRunSwitch);
            // The run switch is enabled only while the lock is checked, both here at creation and
            // on each toggle below.
            switchRun.setEnabled(enableRunSwitch);
            mSwitchLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    switchRun.setEnabled(b);
                }
            });

            // A click listener rather than a checked-change listener, so the setChecked call at
            // the end of this branch does not start or stop the service; only user clicks do.
            // Inside the click, isChecked() already reports the new state.
            switchRun.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SwitchCompat switchCompat = (SwitchCompat) v;
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
                    SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();

                    if (switchCompat.isChecked())
                    {
                        // The start time is kept in the field and in preferences so it survives
                        // recreation; stopping writes 0 in its place.
                        mServiceStartTime = Calendar.getInstance().getTimeInMillis();
                        sharedPreferenceEditor.putLong("SERVICE_START_TIME", mServiceStartTime);
                        getActivity().startService(new Intent(getActivity(), Background.class));
                    }
                    else
                    {
                        sharedPreferenceEditor.putLong("SERVICE_START_TIME", 0);
                        getActivity().stopService(new Intent(getActivity(), Background.class));
                    }

                    // apply() writes the preference in the background.
                    sharedPreferenceEditor.apply();
                }
            });
            // Shows the service's actual state as reported by the system rather than a stored
            // flag.
            switchRun.setChecked(isServiceRunning());
        }
        else if (mPage == 2)
        {
            DatabaseOpenHelper databaseOpenHelper = new DatabaseOpenHelper(getActivity());
            // Read before the view is built because both the dialog and the default range below
            // depend on it.
            mRecordCount = databaseOpenHelper.getCountOfOldRecord();

            rootView = inflater.inflate(R.layout.fragment2, container, false);
            mRecordListView = (ListView) rootView.findViewById(R.id.recordListView);

            // The List button reloads every entry into the list through getLogView.
            rootView.findViewById(R.id.buttonList).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getLogView();
                }
            });

            rootView.findViewById(R.id.buttonManage).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The count is re-read on each tap, since records may have changed since the
                    // view was created, and the range then covers them all; with no records the
                    // picker is not shown.
                    DatabaseOpenHelper databaseOpenHelper = new DatabaseOpenHelper(getActivity());
                    mRecordCount = databaseOpenHelper.getCountOfOldRecord();

                    if (mRecordCount > 0) // only do below when there are records
                    {
                        resetDialogValues();
                        showPeriodPicker();
                    }
                }
            });

            // this is code is to handle when rotate device when dialog is showing
            if (mDialogShown)
                showPeriodPicker();
            else
            {
                // With no dialog open, the range covers every record; for example, with 25 records
                // it is 1..25 in export mode.
                mRangeStart = 1;
                mRangeEnd = mRecordCount;
                mMode = MODE_VALUE.EXPORT;
            }
        }

        return rootView;
    }

    /**
     * Builds and shows the export/delete dialog from the shared range and mode fields. Its
     * listeners change those fields as the user works, so a recreation with mDialogShown set
     * rebuilds it in the same state. The range is 1-based, so it expects mRecordCount of at least
     * 1, which the manage button checks.
     */
    private void showPeriodPicker()
    {
        mDialogShown = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        TextView textView = new TextView(getActivity());
        textView.setText(R.string.dialog_title);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        builder.setCustomTitle(textView);

        View rangeView = View.inflate(getActivity(), R.layout.rangeselect, null);

        final RadioButton radioButtonExport = (RadioButton) rangeView.findViewById(R.id.radioButtonExport);
        final RadioButton radioButtonDelete = (RadioButton) rangeView.findViewById(R.id.radioButtonDelete);

        // Without storage permission, export cannot be chosen and the mode is forced to delete;
        // the radio checks set further down follow mMode.
        if (!checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            radioButtonExport.setEnabled(false);
            mMode = MODE_VALUE.DELETE;
        }
        final TextView textViewRange = (TextView) rangeView.findViewById(R.id.textViewRange);
        TextView textViewOutput = (TextView) rangeView.findViewById(R.id.textViewOutput);
        // Shows the root of external storage, which is where the export writes its file.
        textViewOutput.setText(String.format(Locale.getDefault(),
                "Output directory: %s", Environment.getExternalStorageDirectory()));
        Button buttonStartUp = (Button) rangeView.findViewById(R.id.buttonStartUp);
        Button buttonStartDown = (Button) rangeView.findViewById(R.id.buttonStartDown);
        Button buttonEndUp = (Button) rangeView.findViewById(R.id.buttonEndUp);
        Button buttonEndDown = (Button) rangeView.findViewById(R.id.buttonEndDown);

        final RangeBar rangeBar = (RangeBar) rangeView.findViewById(R.id.rangeSelector);
        // Pin indices are 0-based, so pin i stands for record position i + 1.
        rangeBar.setTickEnd(mRecordCount);
        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener()
        {
            @Override
            public void onRangeChangeListener(
                    RangeBar rangeBar,
                    int leftPinIndex,
                    int rightPinIndex,
                    String leftPinValue,
                    String rightPinValue)
            {
                // Clamps the pins to valid indices; for example, with 20 records and pins 2 and
                // 25, min is 2 and max is 19.
                int min = Math.max(0, leftPinIndex);
                int max = Math.min(mRecordCount - 1, rightPinIndex);
                // Converts to 1-based positions in ascending order whichever pin is left; pins 2
                // and 19 give range 3..20, and pins 7 and 2 give 3..8.
                mRangeStart = Math.min(min + 1, max + 1);
                mRangeEnd = Math.max(min + 1, max + 1);
                textViewRange.setText(getRangeText(mRangeStart, mRangeEnd));
            }
        });
        buttonStartUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start can only rise while it is below the end, so the range never inverts.
                if (mRangeStart < mRangeEnd)
                {
                    mRangeStart ++;
                    // Moves the bar's 0-based pins to match; for example, range 4..8 sets pins 3
                    // and 7. The same call follows each step button.
                    rangeBar.setRangePinsByIndices(mRangeStart - 1, mRangeEnd - 1);
                }
            }
        });
        buttonStartDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start stops at position 1.
                if (mRangeStart > 1)
                {
                    mRangeStart --;
                    rangeBar.setRangePinsByIndices(mRangeStart - 1, mRangeEnd - 1);
                }
            }
        });
        buttonEndUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The end stops at the record count.
                if (mRangeEnd < mRecordCount)
                {
                    mRangeEnd ++;
                    rangeBar.setRangePinsByIndices(mRangeStart - 1, mRangeEnd - 1);
                }
            }
        });
        buttonEndDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The end can only fall while it is above the start.
                if (mRangeEnd > mRangeStart)
                {
                    mRangeEnd --;
                    rangeBar.setRangePinsByIndices(mRangeStart - 1, mRangeEnd - 1);
                }
            }
        });
        radioButtonExport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b)
                    mMode = MODE_VALUE.EXPORT;
            }
        });
        radioButtonDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b)
                    mMode = MODE_VALUE.DELETE;
            }
        });

        // Above the threshold the bar is shown with pins at the current range; otherwise it is
        // hidden and disabled, and only the buttons change the range.
        if (mRecordCount > SHOW_RANGE_BAR_THRESHOLD)
        {
            rangeBar.setEnabled(true);
            rangeBar.setVisibility(RangeBar.VISIBLE);
            rangeBar.setRangePinsByIndices(mRangeStart - 1, mRangeEnd - 1);
        }
        else
        {
            rangeBar.setVisibility(RangeBar.INVISIBLE);
            rangeBar.setEnabled(false);
        }

        // These are set after the listeners are attached, so each radio listener writes the same
        // mMode back.
        radioButtonExport.setChecked(mMode == MODE_VALUE.EXPORT);
        radioButtonDelete.setChecked(mMode == MODE_VALUE.DELETE);
        textViewRange.setText(getRangeText(mRangeStart, mRangeEnd));

        // Dismissing with back or a touch outside resets like Cancel, so a later rotation does not
        // reopen the dialog.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resetDialogValues();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                resetDialogValues();
            }
        });
        // OK acts on the radio buttons' state. With neither checked it does nothing but reset.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DatabaseOpenHelper databaseOpenHelper = new DatabaseOpenHelper(getActivity());
                if (radioButtonDelete.isChecked())
                {
                    // Delete record
                    int deletedCount = databaseOpenHelper.deleteLogByRow(mRangeStart, mRangeEnd);
                    // Deletes the records at positions mRangeStart..mRangeEnd and reports the
                    // count the helper returns. The list is not reloaded here; it reloads on the
                    // List button or on onResume, hence the refresh hint.
                    Toast.makeText(getActivity(), String.format(Locale.getDefault(),
                            "%d records are deleted.  Please refresh.", deletedCount), Toast.LENGTH_LONG).show();
                }
                else if (radioButtonExport.isChecked())
                {
                    // Export to html
                    String filename = "Wifi_Log_";
                    // The file name carries the current time to the second; a second export within
                    // the same second reuses the name, and FileWriter replaces that file's
                    // contents.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
                    filename += simpleDateFormat.format(Calendar.getInstance().getTime());
                    filename += ".html";
                    File file = new File(Environment.getExternalStorageDirectory(), filename);
                    // The writer is closed however the export ends.
                    try (FileWriter fileWriter = new FileWriter(file))
                    {
                        // Fetches the same 1-based positions that a delete would remove.
                        List<LogEntry> logEntryList = databaseOpenHelper.getEntryByRow(mRangeStart, mRangeEnd);
                        // The header declares ten columns, matching the ten cells written for each
                        // row below.
                        fileWriter.write("<!DOCTYPE html><html><body><style> table{width:100%; border-collapse: collapse;} " +
                                "th, td {border-collapse: collapse; border: 1px solid black; padding: 5px; text-align: center;}" +
                                "th{background-color: #444444; color: #ffffff}" +
                                "tr:nth-child(odd){background-color: #dddddd;}" +
                                "</style><table><tr><th>SSID</th><th>Start Time</th><th>End Time</th><th>IP</th><th>MAC</th>" +
                                "<th>Transmit</th><th>Receive</th><th>Longitude</th><th>Latitude</th><th>Altitude</th></tr>");
                        for (LogEntry logEntry : logEntryList)
                        {
                            fileWriter.write("<tr>");
                            // SSIDs come from nearby networks, so escape them before writing into the HTML
                            fileWriter.write("<td>" + TextUtils.htmlEncode(String.valueOf(Helper.getFormattedSSID(logEntry.getSSID()))) + "</td>");
                            fileWriter.write("<td>" + Helper.getFormattedTime(logEntry.getStartTime()) + "</td>");
                            fileWriter.write("<td>" + Helper.getFormattedTime(logEntry.getEndTime()) + "</td>");
                            fileWriter.write("<td>" + logEntry.getIp() + "</td>");
                            fileWriter.write("<td>" + logEntry.getBSSID() + "</td>");
                            // %,d groups digits by locale; for example, 1234567 becomes
                            // "1,234,567" in an English locale.
                            fileWriter.write("<td>" + String.format(Locale.getDefault(), "%,d", logEntry.getUpLink()) + "</td>");
                            fileWriter.write("<td>" + String.format(Locale.getDefault(), "%,d", logEntry.getDownLink()) + "</td>");
                            fileWriter.write("<td>" + logEntry.getLongitude() + "</td>");
                            fileWriter.write("<td>" + logEntry.getLatitude() + "</td>");
                            fileWriter.write("<td>" + logEntry.getAltitude() + "</td>");
                            fileWriter.write("</tr>");
                        }
                        fileWriter.write("</table></body></html>");
                        fileWriter.flush();
                        fileWriter.close();

                        Toast.makeText(getActivity(), "File is exported.", Toast.LENGTH_LONG).show();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // A failed export leaves no partial file behind.
                        file.delete();
                        Toast.makeText(getActivity(), "File is not exported.", Toast.LENGTH_LONG).show();
                    }
                }
                // After either action the range returns to 1..mRecordCount and the mode to export,
                // and the dialog is marked closed.
                resetDialogValues();
            }
        });

        builder.setView(rangeView);
        builder.create().show();
    }

    /**
     * Restores the defaults that onCreateView uses when no dialog is open; the range end uses
     * whichever count was read last.
     */
    private void resetDialogValues()
    {
        mDialogShown = false;
        mRangeStart = 1;
        mRangeEnd = mRecordCount;
        mMode = MODE_VALUE.EXPORT;
    }

    /**
     * For example, (3, 8) gives "Selected Range: 3 - 8".
     */
    private String getRangeText(int rangeStart, int rangeEnd)
    {
        return String.format(Locale.getDefault(), "Selected Range: %d - %d", rangeStart, rangeEnd);
    }

    private boolean checkPermission(String permission) {
        // Below API 23 permissions are granted at install, so the runtime check applies only from
        // Marshmallow on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Rebuilds the list from every stored entry with a new Record adapter, then scrolls back to
     * the row and offset saved in onPause.
     */
    private void getLogView()
    {
        DatabaseOpenHelper databaseOpenHelper = new DatabaseOpenHelper(getActivity());
        List<LogEntry> logEntryList = databaseOpenHelper.getAllEntry();

        Record recordAdapter = new Record(getActivity().getApplicationContext(), 0, logEntryList);
        mRecordListView.setAdapter(recordAdapter);
        // Restores the saved scroll position, so a reload keeps the user's place.
        mRecordListView.setSelectionFromTop(mRecordListViewTopIndex, mRecordListViewTopPosition);

        // The helper is closed once the entries are in hand.
        databaseOpenHelper.close();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (mPage == 1) {
            // Restarts the ticks that onStop stopped.
            mChronometer.start();
        }
        else if (mPage == 2) {
            // Page 2 reloads the list on every resume, which picks up records logged or deleted in
            // the meantime.
            getLogView();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // EventBus requires at least one @Subscribe method on the class, which the two handlers
        // below provide.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Null on page 1, where no list exists.
        if (mRecordListView != null)
        {
            mRecordListViewTopIndex = mRecordListView.getFirstVisiblePosition();
            View view = mRecordListView.getChildAt(0);
            // Offset of the first row's top from the list's padding: negative when the row is
            // partly scrolled off, for example -30 for a row 30 px above, and 0 when the list has
            // no rows.
            mRecordListViewTopPosition = view == null ? 0 : (view.getTop() - mRecordListView.getPaddingTop());
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (mPage == 1)
        {
            mChronometer.stop();
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();
            // Saves the lock state for the next onCreateView; the run switch state is not stored,
            // since it is read from the system.
            sharedPreferenceEditor.putBoolean(SWITCH_LOCK_STATE, mSwitchLock.isChecked());
            sharedPreferenceEditor.apply();

            // No tick may have made the tracker yet, e.g. when a restored page stops before it shows.
            if (mGPSTracker != null)
                mGPSTracker.stopUsingGPS();
        }

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Everything saved here is read back in onCreate under the same keys.
        outState.putBoolean(DIALOG_SHOWN, mDialogShown);
        outState.putInt(RECORD_VIEW_TOP_INDEX, mRecordListViewTopIndex);
        outState.putInt(RECORD_VIEW_TOP_POSITION, mRecordListViewTopPosition);
        outState.putInt(RANGE_LOWER_VALUE, mRangeStart);
        outState.putInt(RANGE_UPPER_VALUE, mRangeEnd);
        // Relies on the enum order: EXPORT is 0 and DELETE is 1.
        outState.putInt(MODE, mMode.ordinal());
    }

    /**
     * Receives the tick's "ticker" posts on the main thread and ignores them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event)
    {
        // must have at least 1 @Subscribe()
    }

    /**
     * With the default thread mode, events arrive on the posting thread, which for the tick is the
     * main thread.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void handleSomethingElse(MessageEvent event)
    {
    }

    /**
     * Reports whether any running service's class name equals Background's; Integer.MAX_VALUE asks
     * for every running service, not a capped list.
     */
    private boolean isServiceRunning() {
        boolean serviceRunning = false;
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (Background.class.getName().equals(service.service.getClassName()))
            {
                serviceRunning = true;
                break;
            }
        }

        return serviceRunning;
    }

    /**
     * Builds a "Please enable." tooltip anchored below the given view and keyed by that view's id.
     * It closes on a touch inside or outside or after 3000 ms; the builder also sets an 800 ms
     * activate delay and a 300 ms show delay.
     */
    Tooltip.Builder getTooltipBuilder(View ownerView)
    {
        return new Tooltip.Builder(ownerView.getId())
                .anchor(ownerView, Tooltip.Gravity.BOTTOM)
                .closePolicy(new Tooltip.ClosePolicy()
                        .insidePolicy(true, false)
                        .outsidePolicy(true, false), 3000)
                .activateDelay(800)
                .showDelay(300)
                .text("Please enable.")
                .maxWidth(500)
                .withArrow(true)
                .withOverlay(true)
                .typeface(Typeface.DEFAULT)
                .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT);
    }

}
