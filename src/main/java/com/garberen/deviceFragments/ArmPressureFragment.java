/*
 * Shows blood-pressure readings (systolic, diastolic, heart rate) from an arm-cuff device and lets
 * the user browse stored readings as statistics or graphs per day, week, month or year. onCreate
 * builds the device manager. onCreateView wires the buttons, loads the active profile's records
 * and feeds them to a pager adapter. onAnimationEnded starts scanning. The manager's onMumu*
 * callbacks turn a result into a PressureRecord, which is written to the database and triggers a
 * reload. mCurrentStatsState is shared with the superclass and is driven by the toggle and tab
 * buttons; each change is pushed to the adapter, and the pager then jumps to the page holding the
 * current time.
 */
package com.garberen.deviceFragments;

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
import com.garberen.ble.BLEManagerArmPressure;
import com.garberen.ble.ConnectionStatus;
import com.garberen.data.PressureRecord;
import com.garberen.logFragment.EditLogFragmentNote;
import com.dooland.health.ble.ResultInfo;

import de.zalterix.arival.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Registers itself as the pager's page-change listener so that swiping to another page relabels
 * the time span.
 */
public class ArmPressureFragment extends AbstractDeviceFragment implements ViewPager.OnPageChangeListener {
    private final static String TAG = ArmPressureFragment.class.getSimpleName();

    protected TextView mTVWeight;
    protected TextView mTVFat;
    protected TextView mTVWater;
    protected TextView mTVMuscle;
    protected TextView mTVBones;

    protected TextView mTVConnectionState;
    private TextView mTVPressure;
    private TextView mTVPressure2;
    private TextView mTVHeartRate;

    protected Button mBtnDay;
    protected Button mBtnWeek;
    protected Button mBtnMonth;
    protected Button mBtnYear;
    protected ImageButton mBtnScan;
    protected ImageButton mBtnHelp;
    protected ImageButton mBtnToggleStats;

    private ImageButton mBtnRecord;
    protected TextView mTVTimeSpan;
    protected boolean mRecording = false;

    protected View mFragmentView;
    /**
     * Raw list of PressureRecord for the active profile; it is null when loading fails, and its
     * last element is the one shown in the value fields when the view is created.
     */
    protected ArrayList mRecords;

    /**
     * Built once in onCreate with this fragment, so a single instance spans view recreation; it is
     * torn down only in onDestroy.
     */
    protected BLEManagerArmPressure mBLEManager;
    private boolean mumu_connected = false;
    private boolean ls_connected = false;

    protected StatsGraphPagerAdapter mPagerAdapter;
    protected ViewPager mViewPager;

    // Required empty public constructor
    public ArmPressureFragment() { }

    public static ArmPressureFragment newInstance() {
        ArmPressureFragment fragment = new ArmPressureFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }

        // Only the manager is built here; scanning waits for onAnimationEnded.
        mBLEManager = new BLEManagerArmPressure(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view made again starts from no state, as the first one, so the day graph is applied.
        mCurrentStatsState = STATS_STATE.INVALID;
        // Inflate the layout for this fragment
        mFragmentView = inflater.inflate(R.layout.fragment_pressure, container, false);

        mTVConnectionState = (TextView) mFragmentView.findViewById(R.id.device_tv_connection_state);

        mTVPressure = (TextView) mFragmentView.findViewById(R.id.pressure_tv_pressure);
        mTVPressure2 = (TextView) mFragmentView.findViewById(R.id.pressure_tv_pressure_2);
        mTVHeartRate = (TextView) mFragmentView.findViewById(R.id.pressure_tv_heartrate);

        mBtnToggleStats = (ImageButton) mFragmentView.findViewById(R.id.device_btn_toogle_stats);
        // Swaps between the STATS and GRAPH variant of the same period, then re-runs
        // onTabButtonClicked so the matching tab is lit. For example, STATS_WEEK becomes
        // GRAPH_WEEK, and onTabButtonClicked(mBtnWeek) then sees graph mode and asks for
        // GRAPH_WEEK again, which setStatsState ignores as unchanged. When the state is INVALID,
        // nothing happens.
        mBtnToggleStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentStatsState == STATS_STATE.STATS_DAY) {
                    setStatsState(STATS_STATE.GRAPH_DAY);
                    onTabButtonClicked(mBtnDay);
                } else if (mCurrentStatsState == STATS_STATE.STATS_WEEK) {
                    setStatsState(STATS_STATE.GRAPH_WEEK);
                    onTabButtonClicked(mBtnWeek);
                } else if (mCurrentStatsState == STATS_STATE.STATS_MONTH) {
                    setStatsState(STATS_STATE.GRAPH_MONTH);
                    onTabButtonClicked(mBtnMonth);
                } else if (mCurrentStatsState == STATS_STATE.STATS_YEAR) {
                    setStatsState(STATS_STATE.GRAPH_YEAR);
                    onTabButtonClicked(mBtnYear);
                } else if (mCurrentStatsState == STATS_STATE.GRAPH_DAY) {
                    setStatsState(STATS_STATE.STATS_DAY);
                    onTabButtonClicked(mBtnDay);
                } else if (mCurrentStatsState == STATS_STATE.GRAPH_WEEK) {
                    setStatsState(STATS_STATE.STATS_WEEK);
                    onTabButtonClicked(mBtnWeek);
                } else if (mCurrentStatsState == STATS_STATE.GRAPH_MONTH) {
                    setStatsState(STATS_STATE.STATS_MONTH);
                    onTabButtonClicked(mBtnMonth);
                } else if (mCurrentStatsState == STATS_STATE.GRAPH_YEAR) {
                    setStatsState(STATS_STATE.STATS_YEAR);
                    onTabButtonClicked(mBtnYear);
                }
            }
        });

        mBtnRecord = (ImageButton) mFragmentView.findViewById(R.id.device_btn_record);
        // Stopping shows DOWNLOAD_FAILED before the manager is told to stop; starting shows
        // DOWNLOADING and starts a measurement. onMumuResult also triggers this listener, so a
        // finished measurement goes through the stop branch.
        mBtnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRecording) {
                    mRecording = false;
                    mBtnRecord.setImageDrawable(getResources().getDrawable(R.drawable.btn_record));
                    onMumuConnectionState(ConnectionStatus.DOWNLOAD_FAILED);
                    mBLEManager.stopMumuMeasure();
                } else {
                    mRecording = true;
                    mBtnRecord.setImageDrawable(getResources().getDrawable(R.drawable.btn_record_stop));
                    onMumuConnectionState(ConnectionStatus.DOWNLOADING);
                    mBLEManager.startMumuMeasure();
                }
            }
        });
        mBtnRecord.setVisibility(View.VISIBLE);

        // GONE frees the scan button's layout space, while INVISIBLE keeps the memory button's
        // space, so the other buttons stay where they are.
        mBtnScan = (ImageButton) mFragmentView.findViewById(R.id.device_btn_scan);
        mBtnScan.setVisibility(View.GONE);
        ImageButton btnMemory = (ImageButton) mFragmentView.findViewById(R.id.device_btn_memory);
        btnMemory.setVisibility(View.INVISIBLE);

        mBtnHelp = (ImageButton) mFragmentView.findViewById(R.id.device_btn_help);
        mBtnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity ma = (MainActivity) getActivity();
                ma.showHelpScreen(MainActivity.MENU_FRAGMENT_TYPE.ARMPRESSURE);
            }
        });

        mBtnDay = (Button) mFragmentView.findViewById(R.id.device_btn_day);
        mBtnWeek = (Button) mFragmentView.findViewById(R.id.device_btn_week);
        mBtnMonth = (Button) mFragmentView.findViewById(R.id.device_btn_month);
        mBtnYear = (Button) mFragmentView.findViewById(R.id.device_btn_year);

        // One listener serves all four period tabs; the cast holds because it is attached only to
        // those Buttons.
        View.OnClickListener ol = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabButtonClicked((Button) v);
            }
        };

        mBtnDay.setOnClickListener(ol);
        mBtnWeek.setOnClickListener(ol);
        mBtnMonth.setOnClickListener(ol);
        mBtnYear.setOnClickListener(ol);

        // The label reads disconnected until the manager reports another status through
        // onMumuConnectionState.
        setConnectionStatus(ConnectionStatus.DISCONNECTED);

        mTVTimeSpan = (TextView) mFragmentView.findViewById(R.id.log_tv_timespan);

        // On the first view mPagerAdapter is still null at this point, so this call only loads
        // mRecords.
        refreshRecords();

        // Dashes go in first, so a null or empty record list leaves them in place; otherwise the
        // last record overwrites them.
        setTextView(null);

        if (mRecords != null && mRecords.size() > 0) {
            PressureRecord w = (PressureRecord) mRecords.get(mRecords.size() - 1);
            setTextView(w);
        }

        mPagerAdapter = new StatsGraphPagerAdapterPressure(mRecords, getChildFragmentManager());
        mViewPager = (ViewPager) mFragmentView.findViewById(R.id.log_viewPager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(this);

        // The state is applied only after mTVTimeSpan, mPagerAdapter and mViewPager exist, because
        // setStatsState uses all three. The state was reset above, so it always runs.
        setStatsState(STATS_STATE.GRAPH_DAY);
        // setStatsState does not touch button highlighting, so the Day tab is lit here to match
        // GRAPH_DAY.
        mBtnDay.setActivated(true);

        return mFragmentView;
    }

    /*
     * Is called when we select a Tab button in the Statistic view
     */
    protected void onTabButtonClicked(Button b) {
        // All four tabs are cleared before b is lit, so at most one stays activated.
        mBtnDay.setActivated(false);
        mBtnWeek.setActivated(false);
        mBtnMonth.setActivated(false);
        mBtnYear.setActivated(false);
        b.setActivated(true);

        // The current mode, graph or statistics, carries over to the new period; for example,
        // clicking Year while in STATS_MONTH gives STATS_YEAR. A button that is not one of the
        // four is still lit, but the state is left unchanged.
        boolean graph = Helper.isStatsGraph(mCurrentStatsState);

        if (b == mBtnDay) {
            if (graph) {
                setStatsState(STATS_STATE.GRAPH_DAY);
            } else {
                setStatsState(STATS_STATE.STATS_DAY);
            }
        } else if (b == mBtnWeek) {
            if (graph) {
                setStatsState(STATS_STATE.GRAPH_WEEK);
            } else {
                setStatsState(STATS_STATE.STATS_WEEK);
            }
        } else if (b == mBtnMonth) {
            if (graph) {
                setStatsState(STATS_STATE.GRAPH_MONTH);
            } else {
                setStatsState(STATS_STATE.STATS_MONTH);
            }
        } else if (b == mBtnYear) {
            if (graph) {
                setStatsState(STATS_STATE.GRAPH_YEAR);
            } else {
                setStatsState(STATS_STATE.STATS_YEAR);
            }
        }
    }

    @Override
    protected void onAnimationEnded() {
        // The superclass flag is cleared, and scanning begins only after the opening animation has
        // ended.
        mOpening = false;
        mBLEManager.initMumuAndStartScan();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Touches a view, so it must run on the UI thread after onCreateView; a status without a case
     * leaves the label unchanged.
     */
    public void setConnectionStatus(ConnectionStatus status) {
        switch (status) {
            case CONNECTING:
                mTVConnectionState.setText(R.string.device_connecting);
                break;
            case DISCONNECTED:
                mTVConnectionState.setText(R.string.device_disconnected);
                break;
            case CONNECTED:
                mTVConnectionState.setText(R.string.device_connected);
                break;
            case LINKING:
                mTVConnectionState.setText(R.string.device_linking);
                break;
            case LINKING_FAILED:
                mTVConnectionState.setText(R.string.device_linking_failed);
                break;
            case CONFIGURING:
                mTVConnectionState.setText(R.string.device_configuring);
                break;
            case CONFIGURING_FAILED:
                mTVConnectionState.setText(R.string.device_configuring_failed);
                break;
            case DOWNLOADING:
                mTVConnectionState.setText(R.string.device_downloading);
                break;
            case DOWNLOAD_SUCCESSFUL:
                mTVConnectionState.setText(R.string.device_download_success);
                break;
            case DOWNLOAD_FAILED:
                mTVConnectionState.setText(R.string.device_download_fail);
                break;
        }
    }

    @Override
    public void setStatsState(STATS_STATE newState) {
        // The equality guard makes a repeated choice a no-op, which is why onCreateView resets the
        // state to INVALID first.
        if (mCurrentStatsState != newState) {
            super.setStatsState(newState);

            mCurrentStatsState = newState;
            // This default label is replaced by pageToCurrentTime through updateTimeSpanTextView.
            mTVTimeSpan.setText(getString(R.string.today));
            mPagerAdapter.setStatsState(newState);
            pageToCurrentTime();
        }
    }

    /**
     * Finds the first page whose time span contains now and pages there; if none does, it pages to
     * the last page.
     */
    protected void pageToCurrentTime() {
        long now = Calendar.getInstance().getTimeInMillis();
        boolean found_today_data = false;
        int i = 0;
        for (; i < mPagerAdapter.mCountPages; ++i) {
            Pair<Long, Long> p = mPagerAdapter.getTimeSpanFromPagerPosition(i);

            // Both bounds are inclusive, so a now lying on the boundary between two spans selects
            // the earlier page.
            if (p.first <= now && now <= p.second) {
                mViewPager.setCurrentItem(i);
                updateTimeSpanTextView(i);
                found_today_data = true;
                break;
            }
        }

        // When the adapter has no pages, the loop never runs and i stays 0, so the else branch
        // labels position 0. That label shows no-data when the adapter has no first date.
        if (!found_today_data && mPagerAdapter.mCountPages > 0) {
            mViewPager.setCurrentItem(mPagerAdapter.mCountPages - 1);
            updateTimeSpanTextView(mPagerAdapter.mCountPages - 1);
        } else {
            updateTimeSpanTextView(i);
        }
    }

    /**
     * position counts whole periods from the adapter's first date, so page 0 is the period that
     * starts at mCurrentFirstDate. In statistics mode the label is a fixed heading whatever the
     * position.
     */
    protected void updateTimeSpanTextView(int position) {
        if (mPagerAdapter.mCurrentFirstDate == null) {
            mTVTimeSpan.setText(getString(R.string.no_data));
        } else {
            String str;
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
                    // Compares year and day of year only, so any time on the same calendar day as
                    // now shows today.
                    if (today.get(Calendar.YEAR) == newDate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == newDate.get(Calendar.DAY_OF_YEAR)) {
                        mTVTimeSpan.setText(getString(R.string.today));
                    } else {
                        Date dateObject = new Date();
                        dateObject.setTime(newDate.getTimeInMillis());
                        str = EditLogFragmentNote.getStringFromDate(dateObject);
                        mTVTimeSpan.setText(str);
                    }
                    break;
                case GRAPH_WEEK:
                    newDate = Calendar.getInstance();
                    newDate.setTimeInMillis(mPagerAdapter.mCurrentFirstDate.getMillis());
                    // With a first date at midnight and position 2, the start is two weeks later.
                    // The end is that start plus one week minus one second, so it falls on the
                    // last day of the same week rather than the first day of the next.
                    newDate.add(Calendar.WEEK_OF_YEAR, position);

                    Date dateObject = new Date();
                    dateObject.setTime(newDate.getTimeInMillis());
                    String startDate = EditLogFragmentNote.getStringFromDate(dateObject);

                    newDate.add(Calendar.WEEK_OF_YEAR, 1);
                    newDate.add(Calendar.SECOND, -1);

                    Date dateObject2 = new Date();
                    dateObject2.setTime(newDate.getTimeInMillis());
                    String endDate = EditLogFragmentNote.getStringFromDate(dateObject2);

                    mTVTimeSpan.setText(startDate + " - " + endDate);
                    break;
                case GRAPH_MONTH:
                    newDate = Calendar.getInstance();
                    newDate.setTimeInMillis(mPagerAdapter.mCurrentFirstDate.getMillis());
                    newDate.add(Calendar.MONTH, position);

                    // Calendar.MONTH is zero-based (January is 0), so the MONTHS array must start
                    // with January; March 2024 indexes element 2.
                    str = getMonthString(newDate.get(Calendar.MONTH)) + " " + newDate.get(Calendar.YEAR);
                    mTVTimeSpan.setText(str);
                    break;
                case GRAPH_YEAR:
                    newDate = Calendar.getInstance();
                    newDate.setTimeInMillis(mPagerAdapter.mCurrentFirstDate.getMillis());
                    newDate.add(Calendar.YEAR, position);

                    // Prefixing an empty string turns the int year into text.
                    str = "" + newDate.get(Calendar.YEAR);
                    mTVTimeSpan.setText(str);
                    break;
            }
        }
    }

    public static String getMonthString(int month) {
        // Uses the application context, so it works even when no fragment is attached; month must
        // lie within the array's bounds.
        return ARApplication.getContext().getResources().getStringArray(R.array.MONTHS)[month];
    }

    protected void refreshRecords() {
        // Loads for the currently active profile; on failure mRecords becomes null and the adapter
        // keeps its earlier records.
        mRecords = PressureRecord.loadAllForProfile(ARApplication.mActiveProfile.id);
        if (mRecords == null) {
            Log.e(TAG, "refreshRecords(): Error loading records for " + ARApplication.mActiveProfile.id);
        } else if (mPagerAdapter != null) {
            mPagerAdapter.setRecords(mRecords);
            // The state is handed to the adapter directly, because this class's setStatsState
            // would skip an unchanged state and the rebuilt records would not be re-paged.
            mPagerAdapter.setStatsState(mCurrentStatsState);
            pageToCurrentTime();
        }
    }

    /**
     * Needs an attached activity for its toasts. A null record means the device data could not be
     * read, and a writeToDB result of -1 means the insert failed. Only a stored record updates the
     * status, reloads the list and fills the value fields.
     */
    public void onNewPressureRecord(PressureRecord p) {
        if(p == null) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.pressure_error_reading_data, Toast.LENGTH_SHORT).show();
        } else {
            long e = p.writeToDB(ARApplication.mActiveProfile.id);
            if (e == -1) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.pressure_error_write_db, Toast.LENGTH_SHORT).show();
            } else {
                onMumuConnectionState(ConnectionStatus.DOWNLOAD_SUCCESSFUL);
                refreshRecords();

                setTextView(p);
            }
        }
    }

    public void onMumuGetStartOK(boolean b) {
        addDebugMessage("onMumuGetStartOK: " + b);
    }

    public void onMumuGetStopOK(boolean b) {
        addDebugMessage("onMumuGetStopOK: " + b);
    }

    public void onMumuGetPressValue(int i) {
        addDebugMessage("onMumuGetPressValue: " + i);
    }

    public void onMumuResult(ResultInfo resultInfo) {
        if (resultInfo == null) {
            addDebugMessage("ERROR. No Mumu result info");
        } else {
            PressureRecord p = new PressureRecord();
            // The timestamp is the moment this callback runs on the phone; nothing here takes a
            // time from the device.
            p.timeMillis = new Date().getTime();
            p.systolic = resultInfo.sbpValue;
            p.diastolic = resultInfo.dbpValue;
            p.heartrate = resultInfo.hhValue;

            // The stop branch resets mRecording and the icon and stops the measurement. The
            // DOWNLOAD_FAILED status it sets is then replaced by DOWNLOAD_SUCCESSFUL once
            // onNewPressureRecord stores the record.
            if(mRecording) { // simulate button click
                mBtnRecord.callOnClick();
            }

            onNewPressureRecord(p);
        }
    }

    /**
     * May be called off the UI thread, so the label update is posted through runOnUiThread and
     * skipped when the fragment is detached.
     */
    public void onMumuConnectionState(final ConnectionStatus s) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    setConnectionStatus(s);
                }
            });
        }

        if (s == ConnectionStatus.CONNECTED) {
            // A fragment already detached from its activity has no list to hide.
            mumu_connected = true;
            if (getActivity() != null) ((MainActivity) getActivity()).showDeviceListView(false);
        } else if (s == ConnectionStatus.DISCONNECTED){
            mumu_connected = false;
        }
    }

    @Override
    public void onDestroy() {
        // Any running measurement is stopped before the manager is destroyed, and both happen
        // before the superclass tears down.
        mBLEManager.stopMumuMeasure();
        mBLEManager.destroyMumu();

        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {  }

    @Override
    public void onPageSelected(int position) {
        // Each swipe relabels the time span for the newly selected page, using the adapter's
        // current state.
        updateTimeSpanTextView(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    /**
     * The (int) cast drops any fractional part of a stored value, so 120.7 would show as 120.
     */
    void setTextView(PressureRecord w) {
        if (w == null) {
            mTVPressure.setText("-");
            mTVPressure2.setText("-");
            mTVHeartRate.setText("-");
        } else {
            mTVPressure.setText("" + (int) w.systolic);
            mTVPressure2.setText("" + (int) w.diastolic);
            mTVHeartRate.setText("" + (int) w.heartrate);
        }
    }
}
