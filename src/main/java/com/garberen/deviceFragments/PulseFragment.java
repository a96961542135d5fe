/*
 * Shows a heart-rate device screen. It connects through a BLE manager, finds the heart-rate
 * measurement characteristic among the discovered GATT services, and displays each value read.
 * While recording, it appends timestamped values to a new PulseRecord, which is written to the
 * database under the active profile when recording ends. Saved records are loaded per profile and
 * handed to the ViewPager adapter through its static mRecords field; the adapter pages through
 * day, week, month or year periods as stats or as graphs. setStatsState is the single path that
 * changes the view state and pushes it to the adapter, and the time span label follows the
 * selected page, counted from the adapter's first date.
 */
package com.garberen.deviceFragments;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garberen.ARApplication;
import com.garberen.Helper;
import com.garberen.MainActivity;
import com.garberen.ble.BLEManagerPulse;
import com.garberen.data.BasicRecord;
import com.garberen.data.PulseRecord;
import com.garberen.logFragment.EditLogFragmentNote;

import de.zalterix.arival.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class PulseFragment extends AbstractDeviceFragment implements ViewPager.OnPageChangeListener {

    private final static String	TAG = PulseFragment.class.getSimpleName();
    /**
     * Created in onCreate only when mOverloadedByFootpod is false, and destroyed and cleared in
     * onDetach.
     */
    private BLEManagerPulse mBLEManager;

    protected View        		mFragmentView;
    protected TextView    		mTVConnectionState;
    protected TextView	  		mTVPulseValue;
    protected Button      		mBtnDay, mBtnWeek, mBtnMonth, mBtnYear;
    protected TextView    		mTVTimeSpan, mTVRecording;
    /**
     * Set by onGATTServicesFound; while it is null the record button refuses to start a recording.
     */
    private BluetoothGattCharacteristic mHeartRateMeasurementChara;
    protected ImageButton       mBtnToggleStats, mBtnScan, mBtnRecord, mBtnHelp;
    protected boolean           mRecording = false;
    /**
     * When true, onCreate creates no BLE manager for this fragment.
     */
    protected boolean           mOverloadedByFootpod = false;
    /**
     * The record being filled during a recording; it is null otherwise, and endRecording saves it
     * and appends it to mRecords.
     */
    private BasicRecord         mRecordingRecord;

    /**
     * Saved by startRecording before it forces the day statistics view, and restored by
     * endRecording.
     */
    protected AbstractDeviceFragment.STATS_STATE mStatsStateBeforeRecording;
    protected ViewPager mViewPager;
    protected StatsGraphPagerAdapter mPagerAdapter;
    /**
     * All pulse records of the active profile as loaded by refreshRecords; it stays null if
     * loading fails, and the same list object is given to the adapter's static field.
     */
    protected ArrayList         mRecords;

    /**
     * A copy of mRecords plus the record being recorded, so the live record can be drawn without
     * adding it to mRecords before it is saved.
     */
    protected ArrayList         show_records;

    public static PulseFragment newInstance() {
        PulseFragment fragment = new PulseFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ( !this.mOverloadedByFootpod ) {
            mBLEManager = new BLEManagerPulse(this);
            mBLEManager.setupBLEService();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view made again starts from no state, as the first one, so the day graph is applied.
        mCurrentStatsState = STATS_STATE.INVALID;
        mFragmentView = inflater.inflate(R.layout.fragment_pulse, container, false);

        mTVConnectionState = (TextView) mFragmentView.findViewById(R.id.device_tv_connection_state);
        mTVPulseValue = (TextView) mFragmentView.findViewById(R.id.pulse_tv_value);

        mBtnToggleStats = (ImageButton)mFragmentView.findViewById(R.id.device_btn_toogle_stats);
        // Flips between the stats and graph view of the same period, then reactivates that
        // period's button. Because onTabButtonClicked reads the kind from the state just set, its
        // own setStatsState call repeats the same state and is ignored. INVALID or any other state
        // leaves the view as it is.
        mBtnToggleStats.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                STATS_STATE oldState = mCurrentStatsState;
                if(oldState == STATS_STATE.STATS_DAY) {
                    setStatsState(STATS_STATE.GRAPH_DAY);
                    onTabButtonClicked(mBtnDay);
                }
                else if(oldState == STATS_STATE.STATS_WEEK) {
                    setStatsState(STATS_STATE.GRAPH_WEEK);
                    onTabButtonClicked(mBtnWeek);
                }
                else if(oldState == STATS_STATE.STATS_MONTH) {
                    setStatsState(STATS_STATE.GRAPH_MONTH);
                    onTabButtonClicked(mBtnMonth);
                }
                else if(oldState == STATS_STATE.STATS_YEAR) {
                    setStatsState(STATS_STATE.GRAPH_YEAR);
                    onTabButtonClicked(mBtnYear);
                }
                else if(oldState == STATS_STATE.GRAPH_DAY) {
                    setStatsState(STATS_STATE.STATS_DAY);
                    onTabButtonClicked(mBtnDay);
                }
                else if(oldState == STATS_STATE.GRAPH_WEEK) {
                    setStatsState(STATS_STATE.STATS_WEEK);
                    onTabButtonClicked(mBtnWeek);
                }
                else if(oldState == STATS_STATE.GRAPH_MONTH) {
                    setStatsState(STATS_STATE.STATS_MONTH);
                    onTabButtonClicked(mBtnMonth);
                }
                else if(oldState == STATS_STATE.GRAPH_YEAR) {
                    setStatsState(STATS_STATE.STATS_YEAR);
                    onTabButtonClicked(mBtnYear);
                }
            }
        });

        mBtnRecord = (ImageButton) mFragmentView.findViewById(R.id.device_btn_record);
        mBtnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recording needs the characteristic, since values only arrive after it has been
                // found and read.
                if(mHeartRateMeasurementChara == null) {
                    // we didnt get characteristics --> cannot start recording
                    Toast toast = Toast.makeText(getActivity(), "HRM characteristic not found", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                // The image is switched before the state changes, so it shows the action the next
                // click will take.
                if(mRecording) {
                    mBtnRecord.setImageDrawable(getResources().getDrawable(R.drawable.btn_record));
                    endRecording();
                }
                else {
                    mBtnRecord.setImageDrawable(getResources().getDrawable(R.drawable.btn_record_stop));
                    startRecording();
                }
            }
        });
        // Stays hidden until updateConnectionState reports a connection.
        mBtnRecord.setVisibility(View.GONE);

        mBtnScan = (ImageButton) mFragmentView.findViewById(R.id.device_btn_scan);
        mBtnScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity)getActivity()).showDeviceList(MainActivity.MENU_FRAGMENT_TYPE.PULSE);
            }
        });

        mBtnHelp = (ImageButton) mFragmentView.findViewById(R.id.device_btn_help);
        mBtnHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity)getActivity()).showHelpScreen(MainActivity.MENU_FRAGMENT_TYPE.PULSE);
            }
        });

        // mRecords here still holds the value from any earlier view, which is null on first
        // creation; refreshRecords below replaces the adapter's static list.
        mPagerAdapter = new StatsGraphPagerAdapter(mRecords, getChildFragmentManager());
        mViewPager = (ViewPager)mFragmentView.findViewById(R.id.log_viewPager);
        mViewPager.setAdapter(mPagerAdapter);
        // Page changes go to onPageSelected, which keeps the time span label in step with the page
        // shown.
        mViewPager.setOnPageChangeListener(this);

        mBtnDay = (Button) mFragmentView.findViewById(R.id.device_btn_day);
        mBtnWeek = (Button) mFragmentView.findViewById(R.id.device_btn_week);
        mBtnMonth = (Button) mFragmentView.findViewById(R.id.device_btn_month);
        mBtnYear = (Button) mFragmentView.findViewById(R.id.device_btn_year);

        // One listener serves all four period buttons; onTabButtonClicked tells them apart by
        // identity.
        View.OnClickListener ol = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabButtonClicked( (Button)v );
            }
        };

        mBtnDay.setOnClickListener(ol);
        mBtnWeek.setOnClickListener(ol);
        mBtnMonth.setOnClickListener(ol);
        mBtnYear.setOnClickListener(ol);

        mTVTimeSpan = (TextView) mFragmentView.findViewById(R.id.log_tv_timespan);
        mTVRecording = (TextView) mFragmentView.findViewById(R.id.log_tv_recording);

        refreshRecords();    // loads the records of the active profile
        mTVRecording.setVisibility(View.GONE);

        // -1 makes setTextView show "-" when there are no records; otherwise the average of the
        // last loaded record is shown.
        int value = -1;
        if ( mRecords != null && mRecords.size() > 0 ) {
            PulseRecord record = (PulseRecord)mRecords.get(mRecords.size()-1);
            value = record.average;
        }
        setTextView(value);

        // The state was set to INVALID above, so this counts as the first switch to a graph:
        // setStatsState labels the span "today" and pages to the current time.
        setStatsState(STATS_STATE.GRAPH_DAY);

        return mFragmentView;
    }

    /**
     * A negative value means "no reading" and shows "-"; for example, 72 shows as "72 " followed
     * by the pulse unit string.
     */
    void setTextView(Integer value) {
        if ( value < 0)
            mTVPulseValue.setText("-");
        else
            mTVPulseValue.setText(value.toString()+" " + getString(R.string.pulse_metrics));
    }


    /**
     * Marks only b as activated and changes the period while keeping the current kind. For
     * example, from GRAPH_WEEK the month button gives GRAPH_MONTH, and from STATS_WEEK it gives
     * STATS_MONTH.
     */
    protected void onTabButtonClicked(Button b) {
        mBtnDay.setActivated(false);
        mBtnWeek.setActivated(false);
        mBtnMonth.setActivated(false);
        mBtnYear.setActivated(false);
        b.setActivated(true);

        boolean graph = Helper.isStatsGraph(mCurrentStatsState);

        if(b == mBtnDay) {
            if(graph)
                setStatsState(STATS_STATE.GRAPH_DAY);
            else
                setStatsState(STATS_STATE.STATS_DAY);

        } else if(b == mBtnWeek) {
            if(graph)
                setStatsState(STATS_STATE.GRAPH_WEEK);
            else
                setStatsState(STATS_STATE.STATS_WEEK);

        } else if(b == mBtnMonth) {
            if(graph)
                setStatsState(STATS_STATE.GRAPH_MONTH);
            else
                setStatsState(STATS_STATE.STATS_MONTH);

        } else if(b == mBtnYear) {
            if(graph)
                setStatsState(STATS_STATE.GRAPH_YEAR);
            else
                setStatsState(STATS_STATE.STATS_YEAR);
        }
    }


    /**
     * Starts a live recording: a new empty PulseRecord is appended to a copy of the loaded
     * records, the recording label replaces the span label, and the view is forced to day
     * statistics.
     */
    private void startRecording() {
        mRecording = true;
        mRecordingRecord = new PulseRecord();

        show_records = new ArrayList();
        if(mRecords != null) {
            for(int i=0; i<mRecords.size(); i++) {
                show_records.add(mRecords.get(i));
            }
        }
        show_records.add(mRecordingRecord);

        mTVRecording.setVisibility(View.VISIBLE);
        mTVTimeSpan.setVisibility(View.GONE);

        // Must be stored before setStatsState changes mCurrentStatsState, or endRecording would
        // restore STATS_DAY.
        mStatsStateBeforeRecording = mCurrentStatsState;
        this.setStatsState(STATS_STATE.STATS_DAY);
        // The state is already STATS_DAY, so this call only activates the day button; the state it
        // sets is unchanged and therefore ignored.
        onTabButtonClicked(mBtnDay);
    }

    /**
     * Ends a recording: the record is written under the active profile id and appended to
     * mRecords, the earlier view state comes back, and the pager returns to the period holding
     * now.
     */
    private void endRecording() {
        mRecording = false;
        if(mRecordingRecord!=null) {
            ((PulseRecord) mRecordingRecord).writeToDB(ARApplication.mActiveProfile.id);
            mRecords.add(mRecordingRecord);
            mViewPager.postInvalidate();
        }
        mTVRecording.setVisibility(View.GONE);
        mTVTimeSpan.setVisibility(View.VISIBLE);
        setStatsState(mStatsStateBeforeRecording);
        // Cleared so that the next start builds a fresh record and a second end does not save this
        // one twice.
        mRecordingRecord = null;
        // The span label was hidden during recording, so it is recomputed here for the page shown.
        pageToCurrentTime();
    }

    /**
     * The base class stores the device first, and the connection then uses mDevice's address.
     */
    public void setDevice(BluetoothDevice device) {
        super.setDevice(device);
        mBLEManager.connectToBLEDevice(mDevice.getAddress());
    }

    @Override
    public void addDebugMessage(String str) {
        Log.d(TAG, str);
    }

    /**
     * On connect, recording becomes possible and scanning is hidden. On disconnect, a running
     * recording is ended first so that its values are saved, and the button image goes back to
     * record.
     */
    @Override
    public void updateConnectionState(boolean connected) {
        if(connected) {
            mTVConnectionState.setText(R.string.device_connected);
            mBtnRecord.setVisibility(View.VISIBLE);
            mBtnScan.setVisibility(View.GONE);
        } else {
            if(mRecording) {
                endRecording();
                mBtnRecord.setImageDrawable(getResources().getDrawable(R.drawable.btn_record));
            }
            mTVConnectionState.setText(R.string.device_disconnected);
            mBtnRecord.setVisibility(View.GONE);
            mBtnScan.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The value arrives as decimal text; each reading updates the display whether or not a
     * recording is running.
     */
    @Override
    public void onNewCharaRead(String value) {
        int val = Integer.parseInt(value);
        this.setTextView(val);
        // Each value is stamped with the current time in milliseconds. The adapter's static list
        // is pointed at show_records on every reading, and that list holds the same
        // mRecordingRecord object, so new values reach the graph.
        if(mRecording) {
            ((PulseRecord)mRecordingRecord).addValue( (new Date()).getTime(), val);

            StatsGraphPagerAdapter.mRecords = show_records;
            mViewPager.postInvalidate();
        }
    }

    /**
     * Does nothing until onGATTServicesFound has found the characteristic.
     */
    private void readHeartRate() {
        if (mHeartRateMeasurementChara != null)
            mBLEManager.readCharacteristic(mHeartRateMeasurementChara);
    }

    /**
     * Scans services and their characteristics in order and keeps the first whose UUID equals the
     * heart-rate measurement UUID from the string resources. It then requests one read, whose
     * value comes back through onNewCharaRead.
     */
    @Override
    public void onGATTServicesFound(List<BluetoothGattService> supportedGattServices) {
        boolean characteristic_found = false;

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : supportedGattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                UUID chara_uuid = gattCharacteristic.getUuid();

                // compareTo returning 0 means the two UUIDs are equal.
                if ( chara_uuid.compareTo( UUID.fromString( getString(R.string.HEART_RATE_MEASUREMENT_CHARACTERISTIC) ) ) == 0 ) {
                    characteristic_found = true;
                    mHeartRateMeasurementChara = gattCharacteristic;
                    readHeartRate();
                    break;
                }
            }
            // Leaves the outer loop too, so later services cannot replace the first match.
            if ( characteristic_found )
                break;
        }
        // The label reports the failure, but mHeartRateMeasurementChara is not reset here, so it
        // keeps whatever earlier value it held.
        if(!characteristic_found) {
            mTVConnectionState.setText(R.string.device_characteristics_not_found);
        }
    }

    protected void onAnimationEnded() {
        super.onAnimationEnded();
        // Tells the listener that the pulse screen's entry animation has finished.
        mFragmentAnimationListener.onFragmentInAnimationInEnded(MainActivity.MENU_FRAGMENT_TYPE.PULSE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // The field is cleared so a second detach does not destroy the manager twice.
        if(mBLEManager!=null) {
            mBLEManager.destroy();
            mBLEManager = null;
        }
        super.onDetach();
    }

    /**
     * Reloads mRecords for the active profile and shares the result with the adapter through its
     * static field; a null result is only logged.
     */
    private void refreshRecords() {
        mRecords = PulseRecord.loadAllForProfile(ARApplication.mActiveProfile.id);
        StatsGraphPagerAdapter.mRecords = mRecords;
        if(mRecords == null) {
            Log.e(TAG, "refreshRecords(): Error loading records for " + ARApplication.mActiveProfile.id);
        }
    }

    /**
     * Picks the period from the current state and filters mRecords to the period containing the
     * present date; INVALID and any unlisted state fall back to today.
     */
    protected ArrayList getRelevantRecords() {
        ArrayList<PulseRecord> records = new ArrayList<PulseRecord>();
        switch(mCurrentStatsState) {
            case STATS_DAY:
            case GRAPH_DAY:
                records = getRecordsForDay(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.YEAR));
                break;
            case STATS_WEEK:
            case GRAPH_WEEK:
                records = getRecordsForWeek(Calendar.getInstance().get(Calendar.WEEK_OF_YEAR), Calendar.getInstance().get(Calendar.YEAR));
                break;
            case STATS_MONTH:
            case GRAPH_MONTH:
                records = getRecordsForMonth(Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.YEAR));
                break;
            case STATS_YEAR:
            case GRAPH_YEAR:
                records = getRecordsForYear(Calendar.getInstance().get(Calendar.YEAR));
                break;
            default:
                records = getRecordsForDay(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.YEAR));
                break;
        }
        return records;
    }

    /**
     * Uses the same state-to-period mapping as getRelevantRecords, but returns only the bounds in
     * milliseconds.
     */
    protected Pair<Long, Long> getRelevantTimespan() {
        Pair<Long, Long> timespan;
        switch(mCurrentStatsState) {
            case STATS_DAY:
            case GRAPH_DAY:
                timespan = getTimeSpanDay(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.YEAR));
                break;
            case STATS_WEEK:
            case GRAPH_WEEK:
                timespan = getTimeSpanWeek(Calendar.getInstance().get(Calendar.WEEK_OF_YEAR), Calendar.getInstance().get(Calendar.YEAR));
                break;
            case STATS_MONTH:
            case GRAPH_MONTH:
                timespan = getTimeSpanMonth(Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.YEAR));
                break;
            case STATS_YEAR:
            case GRAPH_YEAR:
                timespan = getTimeSpanYear(Calendar.getInstance().get(Calendar.YEAR));
                break;
            default:
                timespan = getTimeSpanDay(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.YEAR));
                break;
        }
        return timespan;
    }

    private ArrayList<PulseRecord> getRecordsForDay(int day, int month, int year) {
        Pair<Long,Long> ts = getTimeSpanDay(day,month,year);
        return getRecordsForTimeSpan(ts.first, ts.second);
    }

    private ArrayList<PulseRecord> getRecordsForWeek(int week, int year) {
        Pair<Long,Long> ts = getTimeSpanWeek(week,year);
        return getRecordsForTimeSpan(ts.first, ts.second);
    }

    private ArrayList<PulseRecord> getRecordsForMonth(int month, int year) {
        Pair<Long,Long> ts = getTimeSpanMonth(month,year);
        return getRecordsForTimeSpan(ts.first, ts.second);
    }

    private ArrayList<PulseRecord> getRecordsForYear(int year) {
        Pair<Long,Long> ts = getTimeSpanYear(year);
        return getRecordsForTimeSpan(ts.first, ts.second);
    }

    /**
     * Calendar months are 0-based here. The span starts at 00:00:00.000 and ends one day later
     * minus one minute, at 23:59:00.000. Adding by DAY_OF_YEAR carries the end into the next month
     * or year as needed.
     */
    protected Pair<Long,Long> getTimeSpanDay(int day, int month, int year) {
        Calendar c = Calendar.getInstance();
        c.set(year,month,day,0,0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long beginMillis = c.getTimeInMillis();
        c.add(Calendar.DAY_OF_YEAR, 1);
        c.add(Calendar.MINUTE, -1);
        long endMillis = c.getTimeInMillis();
        return new Pair<Long,Long>(beginMillis,endMillis);
    }

    /**
     * Starts at Monday 00:00 of the given week number and ends one week later minus one minute.
     * The week numbering follows the default Calendar's first-day-of-week and minimal-days
     * settings.
     */
    protected Pair<Long,Long> getTimeSpanWeek(int week, int year) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.WEEK_OF_YEAR, week);
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE,0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long beginMillis = c.getTimeInMillis();
        c.add(Calendar.WEEK_OF_YEAR, 1);
        c.add(Calendar.MINUTE, -1);
        long endMillis = c.getTimeInMillis();
        return new Pair<Long,Long>(beginMillis,endMillis);
    }

    /**
     * Runs from the first of the month at 00:00 to the first of the next month minus one minute;
     * month 0 is January, as in Calendar.
     */
    protected Pair<Long,Long> getTimeSpanMonth(int month, int year) {
        Calendar c = Calendar.getInstance();
        c.set(year,month,1,0,0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long beginMillis = c.getTimeInMillis();
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.MINUTE, -1);
        long endMillis = c.getTimeInMillis();
        return new Pair<Long,Long>(beginMillis,endMillis);
    }

    /**
     * Runs from January 1 at 00:00 to the next January 1 minus one minute.
     */
    protected Pair<Long,Long> getTimeSpanYear(int year) {
        Calendar c = Calendar.getInstance();
        c.set(year,0,1,0,0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long beginMillis = c.getTimeInMillis();
        c.add(Calendar.YEAR, 1);
        c.add(Calendar.MINUTE, -1);
        long endMillis = c.getTimeInMillis();
        return new Pair<Long,Long>(beginMillis,endMillis);
    }

    /**
     * A record is kept if its begin or its end lies inside [beginMillis, endMillis], both ends
     * inclusive. For the span 100..200, a record 150..250 is kept, while a record 50..250 is not,
     * since both of its ends lie outside.
     */
    private ArrayList<PulseRecord> getRecordsForTimeSpan(long beginMillis, long endMillis) {
        Log.d(TAG, "collecting data for " + beginMillis + " to " + endMillis);
        ArrayList<PulseRecord> array = new ArrayList<PulseRecord>();
        for (Object br : mRecords) {
            PulseRecord p = (PulseRecord) br;
            // record is within timespan if either start or end is within timespan (inclusive)
            if((p.beginMillis >= beginMillis && p.beginMillis <= endMillis)
                    || (p.endMillis >= beginMillis && p.endMillis <= endMillis) ) {
                array.add(p);
            }
        }
        return array;
    }

    /**
     * Acts only on a real change. wasInvalid is read before the base class updates
     * mCurrentStatsState, so only the first switch from an invalid state to a graph sets "today"
     * and pages to now; later switches keep the current page index.
     */
    @Override
    public void setStatsState(STATS_STATE newState) {
        if(mCurrentStatsState != newState) {
            boolean wasInvalid = !Helper.isStatsValid(mCurrentStatsState);
            super.setStatsState(newState);
            mPagerAdapter.setStatsState(mCurrentStatsState);
            mViewPager.postInvalidate();
            if(wasInvalid && Helper.isStatsGraph(mCurrentStatsState)) {
                mTVTimeSpan.setText(getString(R.string.today));
                pageToCurrentTime();
            }
        }
    }

    /**
     * Searches the adapter's pages in order for the one whose span contains now.
     */
    protected void pageToCurrentTime() {
        long now = Calendar.getInstance().getTimeInMillis();
        boolean item_found = false;
        int i;
        Pair<Long,Long> p;
        for(i=0; i<mPagerAdapter.mCountPages; i++) {
            p = mPagerAdapter.getTimeSpanFromPagerPosition(i);
            if(p.first <= now && now <= p.second) {
                mViewPager.setCurrentItem(i);
                item_found=true;
                break;
            }
        }
        if(!item_found) {
            // If no page matched and now is past the last date, the loop has left i equal to
            // mCountPages, so i-- moves to the last page. Otherwise the pager is not moved and the
            // label follows the page shown.
            if(mPagerAdapter.mCountPages>0 && now > mPagerAdapter.mCurrentLastDate.getMillis()) {
                // current time is later than latest record. Get to latest time
                i--;
                mViewPager.setCurrentItem(i);
            }
        }
        // After a match, i is that page. After the i-- step, i is the last page. Otherwise i
        // equals mCountPages, including 0 when there are no pages, and the label uses the pager's
        // current item instead.
        updateTimeSpanTextView(i < mPagerAdapter.mCountPages ? i : mViewPager.getCurrentItem());
    }

    @Override
    public void onDeviceSelectionCanceled() {
        // Cancelling the device list reapplies the day period while keeping the current stats or
        // graph kind.
        onTabButtonClicked(mBtnDay);
    }


    //OnPageChangeListener
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Position is the page offset that updateTimeSpanTextView adds to the adapter's first
        // date.
        updateTimeSpanTextView(position);
    }

    /**
     * Labels page "position" by adding that many days, weeks, months or years to the adapter's
     * first date. For example, GRAPH_WEEK at position 2 shows first date plus two weeks through
     * first date plus three weeks minus one second. Stats states show a fixed heading, and INVALID
     * leaves the label unchanged.
     */
    private void updateTimeSpanTextView(int position) {
        if(mPagerAdapter.mCurrentFirstDate==null) {
            // No Records shown yet ..
            mTVTimeSpan.setText( getString(R.string.no_data) );
        } else {
            switch (mPagerAdapter.mStatsState) {
                case STATS_DAY:
                case STATS_WEEK:
                case STATS_MONTH:
                case STATS_YEAR:
                    mTVTimeSpan.setText(getResources().getText(R.string.device_stats_heading_staistics));
                    break;
                case GRAPH_DAY:
                    Calendar newDate = Calendar.getInstance();
                    newDate.setTimeInMillis(mPagerAdapter.mCurrentFirstDate.getMillis());
                    newDate.add(Calendar.DAY_OF_YEAR, position);

                    Calendar today = Calendar.getInstance();
                    String str;
                    // Both year and day of year are compared, since a day-of-year number repeats
                    // every year.
                    if (today.get(Calendar.YEAR) == newDate.get(Calendar.YEAR)
                            && today.get(Calendar.DAY_OF_YEAR) == newDate.get(Calendar.DAY_OF_YEAR)) {
                        mTVTimeSpan.setText(getString(R.string.today));
                    }
                    else {
                        Date dateObject = new Date();
                        dateObject.setTime(newDate.getTimeInMillis());
                        str = EditLogFragmentNote.getStringFromDate(dateObject);
                        mTVTimeSpan.setText(str);
                    }
                    break;
                case GRAPH_WEEK:
                    newDate = Calendar.getInstance();
                    newDate.setTimeInMillis(mPagerAdapter.mCurrentFirstDate.getMillis());
                    newDate.add(Calendar.WEEK_OF_YEAR, position);
                    Date dateObject = new Date();
                    dateObject.setTime(newDate.getTimeInMillis());
                    String str1 = EditLogFragmentNote.getStringFromDate(dateObject);
                    // The end shown is one second before the next week starts, so it falls on the
                    // last day of this week.
                    newDate.add(Calendar.WEEK_OF_YEAR, 1);
                    newDate.add(Calendar.SECOND, -1);
                    dateObject = new Date();
                    dateObject.setTime(newDate.getTimeInMillis());
                    String str2 = EditLogFragmentNote.getStringFromDate(dateObject);
                    str = str1 + " - " + str2;
                    mTVTimeSpan.setText(str);
                    break;
                case GRAPH_MONTH:
                    newDate = Calendar.getInstance();
                    newDate.setTimeInMillis(mPagerAdapter.mCurrentFirstDate.getMillis());
                    newDate.add(Calendar.MONTH, position);
                    // Calendar months are 0 to 11, which are used directly as indexes into the
                    // MONTHS array.
                    str = getMonthString(newDate.get(Calendar.MONTH)) + " " + newDate.get(Calendar.YEAR);
                    mTVTimeSpan.setText(str);
                    break;
                case GRAPH_YEAR:
                    newDate = Calendar.getInstance();
                    newDate.setTimeInMillis(mPagerAdapter.mCurrentFirstDate.getMillis());
                    newDate.add(Calendar.YEAR, position);
                    str = "" + newDate.get(Calendar.YEAR);
                    mTVTimeSpan.setText(str);
                    break;
            }
        }
    }


    /**
     * Static, so it reads resources through the application context rather than through the
     * fragment; month must be a valid index into the MONTHS array.
     */
    public static String getMonthString(int month) {
        return ARApplication.getContext().getResources().getStringArray(R.array.MONTHS)[month];
    }
}
