/*
 * Shows pulse oximeter readings for the active profile: it loads stored records, shows the last
 * oxygen percentage and heartbeat, and pages through day, week, month or year graphs and
 * statistics. A BLE manager made in onCreate connects once setDevice supplies a device.
 * onGATTServicesFound then picks the oximeter service and five characteristics by UUID and starts
 * reading. Each "value;heartbeat" string reaching onNewCharaRead becomes a record that is saved,
 * appended and pushed to the pager adapter, which shares the record list through its static field.
 * Display changes go through setStatsState, which ignores repeats, and pageToCurrentTime, which
 * selects the page holding the current time and sets the time span label.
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

import com.garberen.ARApplication;
import com.garberen.Helper;
import com.garberen.MainActivity;
import com.garberen.ble.BLEManagerOxygen;
import com.garberen.data.OxygenRecord;
import com.garberen.logFragment.EditLogFragmentNote;

import de.zalterix.arival.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OxygenFragment extends AbstractDeviceFragment implements ViewPager.OnPageChangeListener {

    private static final String TAG = OxygenFragment.class.getSimpleName();

    /**
     * Lowercased because java.util.UUID.toString yields lowercase hex, and characteristic UUIDs
     * are matched against these with contains().
     */
    private static final String NOTIFIY_CHARACTERISTIC_CD01 = "CD01".toLowerCase();
    private static final String NOTIFIY_CHARACTERISTIC_CD02 = "CD02".toLowerCase();
    private static final String NOTIFIY_CHARACTERISTIC_CD03 = "CD03".toLowerCase();
    private static final String NOTIFIY_CHARACTERISTIC_CD04 = "CD04".toLowerCase();
    private static final String WRITE_CHARACTERISTIC_CD20 = "CD20".toLowerCase();

    private View mFragmentView;
    private TextView mTVConnectionState;
    private ImageButton mBtnToggleStats;
    protected ImageButton mBtnScan;
    protected ImageButton mBtnHelp;
    private TextView mTVTimeSpan;
    private Button mBtnDay;
    private Button mBtnWeek;
    private Button mBtnMonth;
    private Button mBtnYear;

    /**
     * Set by startDownloading and cleared by cancelDownloading; onDetach reads it to decide
     * whether to cancel.
     */
    private boolean mRecording = false;

    private TextView mTVPulseValue;
    private TextView mTVHeartbeat;
    /**
     * Same list object as StatsGraphPagerAdapterOxymeter.mRecords after refreshRecords, so records
     * appended here are visible to the adapter class.
     */
    private ArrayList<OxygenRecord> mRecords;
    private ViewPager mViewPager;
    private StatsGraphPagerAdapterOxymeter mPagerAdapter;

    /**
     * Holds the record parsed in onNewCharaRead; reset to null once it is stored, and left set
     * when the database write fails.
     */
    private OxygenRecord mRecordingRecord;

    private BLEManagerOxygen mBLEManager;

    /**
     * Attaches an empty argument Bundle, so the fragment can be recreated by the framework without
     * extra parameters.
     */
    public static OxygenFragment newInstance() {
        OxygenFragment fragment = new OxygenFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment passes itself to the manager, so the manager can report back through the
        // callbacks below (connection state, services found, new values).
        mBLEManager = new BLEManagerOxygen(this);
        mBLEManager.setupBLEService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view made again starts from no state, as the first one, so the day graph is applied.
        mCurrentStatsState = STATS_STATE.INVALID;
        mFragmentView = inflater.inflate(R.layout.fragment_oxygen, container, false);
        mTVConnectionState = (TextView) mFragmentView.findViewById(R.id.device_tv_connection_state);

        mTVPulseValue = (TextView) mFragmentView.findViewById(R.id.oxygen_tv_oxygen);
        mTVHeartbeat = (TextView) mFragmentView.findViewById(R.id.oxygen_tv_pulse);

        mBtnToggleStats = (ImageButton) mFragmentView.findViewById(R.id.device_btn_toogle_stats);

        // Switches between the graph and statistics view of the same period, e.g. STATS_WEEK
        // becomes GRAPH_WEEK. The follow-up onTabButtonClicked then sees the new state, requests
        // the same state again (which setStatsState ignores) and mainly highlights the matching
        // tab.
        mBtnToggleStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mCurrentStatsState == STATS_STATE.STATS_DAY) {
                    setStatsState(STATS_STATE.GRAPH_DAY);
                    onTabButtonClicked(mBtnDay);
                }
                else if (mCurrentStatsState == STATS_STATE.STATS_WEEK) {
                    setStatsState(STATS_STATE.GRAPH_WEEK);
                    onTabButtonClicked(mBtnWeek);
                }
                else if (mCurrentStatsState == STATS_STATE.STATS_MONTH) {
                    setStatsState(STATS_STATE.GRAPH_MONTH);
                    onTabButtonClicked(mBtnMonth);
                }
                else if (mCurrentStatsState == STATS_STATE.STATS_YEAR) {
                    setStatsState(STATS_STATE.GRAPH_YEAR);
                    onTabButtonClicked(mBtnYear);
                }
                else if (mCurrentStatsState == STATS_STATE.GRAPH_DAY) {
                    setStatsState(STATS_STATE.STATS_DAY);
                    onTabButtonClicked(mBtnDay);
                }
                else if (mCurrentStatsState == STATS_STATE.GRAPH_WEEK) {
                    setStatsState(STATS_STATE.STATS_WEEK);
                    onTabButtonClicked(mBtnWeek);
                }
                else if (mCurrentStatsState == STATS_STATE.GRAPH_MONTH) {
                    setStatsState(STATS_STATE.STATS_MONTH);
                    onTabButtonClicked(mBtnMonth);
                }
                else if (mCurrentStatsState == STATS_STATE.GRAPH_YEAR) {
                    setStatsState(STATS_STATE.STATS_YEAR);
                    onTabButtonClicked(mBtnYear);
                }
            }
        });
        // mRecords is still unset on a first creation here; refreshRecords below assigns the list
        // the adapter class reads through its static field.
        mPagerAdapter = new  StatsGraphPagerAdapterOxymeter(mRecords, getChildFragmentManager());
        mViewPager = (ViewPager) mFragmentView.findViewById(R.id.log_viewPager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(this);

        mBtnDay = (Button) mFragmentView.findViewById(R.id.device_btn_day);
        mBtnWeek = (Button) mFragmentView.findViewById(R.id.device_btn_week);
        mBtnMonth = (Button) mFragmentView.findViewById(R.id.device_btn_month);
        mBtnYear = (Button) mFragmentView.findViewById(R.id.device_btn_year);
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onTabButtonClicked((Button) v);
            }
        };
        mBtnDay.setOnClickListener(listener);
        mBtnWeek.setOnClickListener(listener);
        mBtnMonth.setOnClickListener(listener);
        mBtnYear.setOnClickListener(listener);

        mTVTimeSpan = (TextView) mFragmentView.findViewById(R.id.log_tv_timespan);

        refreshRecords();

        mBtnScan = (ImageButton) mFragmentView.findViewById(R.id.device_btn_scan);
        mBtnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).showDeviceList(MainActivity.MENU_FRAGMENT_TYPE.OXYGEN);
            }
        });

        mBtnHelp = (ImageButton) mFragmentView.findViewById(R.id.device_btn_help);
        mBtnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).showHelpScreen(MainActivity.MENU_FRAGMENT_TYPE.OXYGEN);
            }
        });

        // The last list entry is shown in the value fields; with no records the fields keep their
        // layout text.
        if(mRecords != null && mRecords.size() > 0) {
            final OxygenRecord lastRecord = mRecords.get(mRecords.size() - 1);
            setTextView(lastRecord);
        }

        // This must run after mTVTimeSpan and mPagerAdapter are assigned, since setStatsState uses
        // both. The state was reset above, so it always runs.
        setStatsState(STATS_STATE.GRAPH_DAY);

        return mFragmentView;
    }

    /**
     * Clears all four tab highlights before setting one, so exactly one tab is active. The period
     * comes from the button and the graph-or-statistics mode is kept from the current state, as
     * reported by Helper.isStatsGraph; e.g. from GRAPH_DAY, pressing Month gives GRAPH_MONTH.
     */
    private void onTabButtonClicked(Button tabButton) {
        mBtnDay.setActivated(false);
        mBtnWeek.setActivated(false);
        mBtnMonth.setActivated(false);
        mBtnYear.setActivated(false);

        tabButton.setActivated(true);
        boolean graph = Helper.isStatsGraph(mCurrentStatsState);
        if(tabButton == mBtnDay) {
            if (graph) setStatsState(STATS_STATE.GRAPH_DAY); else setStatsState(STATS_STATE.STATS_DAY);
        }
        else if (tabButton == mBtnWeek) {
            if (graph) setStatsState(STATS_STATE.GRAPH_WEEK); else setStatsState(STATS_STATE.STATS_WEEK);
        }
        else if (tabButton == mBtnMonth) {
            if (graph) setStatsState(STATS_STATE.GRAPH_MONTH); else setStatsState(STATS_STATE.STATS_MONTH);
        }
        else if (tabButton == mBtnYear) {
            if (graph) setStatsState(STATS_STATE.GRAPH_YEAR); else setStatsState(STATS_STATE.STATS_YEAR);
        }
    }

    /**
     * Sets the flag before starting the read so onDetach sees a download as running.
     */
    private void startDownloading() {
        mRecording = true;
        startReadingOximeter();
    }

    private void cancelDownloading() {
        mRecording = false;
    }

    /**
     * super.setDevice runs first because the connect call reads mDevice. The day tab is reselected
     * so the display starts from the day period of the current mode.
     */
    @Override
    public void setDevice(BluetoothDevice device) {
        super.setDevice(device);

        onTabButtonClicked(mBtnDay);

        mBLEManager.connectToBLEDevice(mDevice.getAddress());

    }

    @Override
    public void addDebugMessage(String message) {
        Log.d(TAG, message);
    }

    @Override
    public void updateConnectionState(boolean state) {
        if(state) {
            mTVConnectionState.setText(R.string.device_connected);
        }
        else {
            mTVConnectionState.setText(R.string.device_disconnected);
        }
    }

    /**
     * Parses a "value;heartbeat" reading, stores it and refreshes the display.
     */
    @Override
    public void onNewCharaRead(final String value) {
        // For "97.5;64" this gives value 97.5 and heartbeat 64; the record is stamped with the
        // time of arrival, not a time from the device.
        String strValues[] = value.split(";");
        mRecordingRecord = new OxygenRecord();
        float floatValue = Float.parseFloat(strValues[0]);
        mRecordingRecord.value = floatValue;
        floatValue = Float.parseFloat(strValues[1]);
        mRecordingRecord.heartbeat = floatValue;
        mRecordingRecord.timeMillis = new Date().getTime();
        mTVConnectionState.setText(R.string.device_download_success);
        setTextView(mRecordingRecord);

        // A result of -1 marks a failed write; the record then stays out of the in-memory list so
        // the list matches the database.
        if(mRecordingRecord.writeToDB(ARApplication.mActiveProfile.id) == -1L) {
            Log.e(TAG, "onNewCharaRead(): Error writing to DB!");
        } else {
            mRecords.add(mRecordingRecord);
            mRecordingRecord = null;
            if(mPagerAdapter != null) {
                // The adapter is given the grown list and its current state again, so its pages
                // are rebuilt to include the new reading before paging to the current time.
                StatsGraphPagerAdapterOxymeter.setRecords(mRecords);
                mPagerAdapter.setStatsState(mCurrentStatsState);

                pageToCurrentTime();
            }
            mViewPager.postInvalidate();
        }
    }

    @Override
    public void onGATTServicesFound(List<BluetoothGattService> services) {
        for (final BluetoothGattService service : services) {
            mTVConnectionState.setText(R.string.device_disconnected);
            // A service is taken when its UUID contains the partial UUID from resources; the last
            // such service wins.
            String serviceUUID = service.getUuid().toString().toLowerCase();
            String oxymeterUUIDPartial = getString(R.string.OXIMETER_SERVICE_UUID).toLowerCase();
            if(serviceUUID.contains(oxymeterUUIDPartial)) {
               mBLEManager.mOximeterService = service;
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
               for(BluetoothGattCharacteristic chara: characteristics) {
                  // Only the first dash-separated group of the characteristic UUID is compared,
                  // e.g. "0000cd01" contains "cd01". The else-if chain assigns each characteristic
                  // to at most one slot.
                  String characharsticsNumber = chara.getUuid().toString().split("-")[0];
                  if(characharsticsNumber.contains(NOTIFIY_CHARACTERISTIC_CD01)) {
                      mBLEManager.mCharaCD01 = chara;
                  }
                  else if(characharsticsNumber.contains(NOTIFIY_CHARACTERISTIC_CD02)) {
                      mBLEManager.mCharaCD02 = chara;
                  }
                  else if(characharsticsNumber.contains(NOTIFIY_CHARACTERISTIC_CD03)) {
                      mBLEManager.mCharaCD03 = chara;
                  }
                  else if(characharsticsNumber.contains(NOTIFIY_CHARACTERISTIC_CD04)) {
                      mBLEManager.mCharaCD04 = chara;
                  }
                  else if(characharsticsNumber.contains(WRITE_CHARACTERISTIC_CD20)) {
                      mBLEManager.mCharaCD20 = chara;
                  }
               }
            }
        }

        // All five characteristics must be present before reading starts; a missing one stops here
        // with a message even if the service was found.
        if (mBLEManager.mCharaCD01 == null || mBLEManager.mCharaCD02 == null || mBLEManager.mCharaCD03 == null ||
                mBLEManager.mCharaCD04 == null || mBLEManager.mCharaCD20 == null) {
            mTVConnectionState.setText(R.string.device_characteristics_not_found);
        }
        else {
            if(mBLEManager.mOximeterService == null) {
                mTVConnectionState.setText(R.string.device_service_not_found);
            }
            else {
                mTVConnectionState.setText(R.string.device_downloading);
                // Reading starts right after discovery, so a connected oximeter is read without
                // any user action.
                startReadingOximeter();
            }
        }
    }

    @Override
    protected void onAnimationEnded() {
        super.onAnimationEnded();
        mFragmentAnimationListener.onFragmentInAnimationInEnded(MainActivity.MENU_FRAGMENT_TYPE.OXYGEN);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The BLE manager is released on detach; the recording flag is cleared afterwards.
        mBLEManager.destroy();
        if(mRecording) cancelDownloading();
    }

    private void startReadingOximeter() {
        mBLEManager.startReadingData();
    }

    private void refreshRecords() {
        // Reloads the active profile's records from the database and publishes the same list to
        // the adapter class. A null result is only logged, so later code that reads mRecords has
        // to expect null.
        mRecords = OxygenRecord.loadAllForProfile(ARApplication.mActiveProfile.id);
        StatsGraphPagerAdapterOxymeter.mRecords = mRecords;

        if(mRecords == null) {
            Log.e(TAG, "refreshRecords(): Error loading records for " + ARApplication.mActiveProfile.id);
        }
    }

    @Override
    public void setStatsState(STATS_STATE newState) {
        if(mCurrentStatsState != newState) {
            super.setStatsState(newState);
            mTVTimeSpan.setText(getString(R.string.today));
            mPagerAdapter.setStatsState(newState);

            pageToCurrentTime();
        }
    }

    /**
     * Scans the adapter's pages for the one whose time span contains now; on a match, i holds that
     * page index.
     */
    private void pageToCurrentTime() {
        long now = Calendar.getInstance().getTimeInMillis();
        Pair<Long, Long> span;
        int i = 0;
        boolean item_found = false;
        for(; i < mPagerAdapter.mCountPages; i++) {
            span = mPagerAdapter.getTimeSpanFromPagerPosition(i);
            if(span.first <= now && now <= span.second) {
                mViewPager.setCurrentItem(i);
                item_found = true;

                break;
            }
        }
        // No page contains the current time: fall back to the last page if now lies after it
        if(!item_found) {
            if(mPagerAdapter.mCountPages > 0 && now > mPagerAdapter.mCurrentLastDate.getMillis()) {
                mViewPager.setCurrentItem(--i);
            }
        }

        // i is the selected index; when nothing matched and the fall-back did not apply, the
        // label follows the page shown.
        updateTimeSpanTextView(i < mPagerAdapter.mCountPages ? i : mViewPager.getCurrentItem());
    }

    @Override
    public void onDeviceSelectionCanceled() {
        onTabButtonClicked(mBtnDay);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        updateTimeSpanTextView(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Without a first date in the adapter there is no data to label. Otherwise each graph label is
     * derived by adding the page position, in units of the current period, to the adapter's first
     * date.
     */
    private void updateTimeSpanTextView(int position) {
        if(mPagerAdapter.mCurrentFirstDate == null) {
            mTVTimeSpan.setText(getString(R.string.no_data));
        }
        else {
            switch (mPagerAdapter.mStatsState) {
                case STATS_DAY:
                case STATS_WEEK:
                case STATS_MONTH:
                case STATS_YEAR:
                    // Statistics views show one fixed heading whatever the page.
                    mTVTimeSpan.setText(getResources().getText(R.string.device_stats_heading_staistics));
                    break;
                case GRAPH_DAY: {
                    Calendar newDate = Calendar.getInstance();
                    newDate.setTimeInMillis(mPagerAdapter.mCurrentFirstDate.getMillis());
                    newDate.add(Calendar.DAY_OF_YEAR, position);

                    Calendar today = Calendar.getInstance();
                        // Both year and day of year are compared, so the same day in another year
                        // is shown as a date rather than "today".
                        if (today.get(Calendar.YEAR) == newDate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == newDate.get(Calendar.DAY_OF_YEAR)) {
                            mTVTimeSpan.setText(getString(R.string.today));
                        } else {
                            Date dateObject = new Date();
                            dateObject.setTime(newDate.getTimeInMillis());
                            String dateString = EditLogFragmentNote.getStringFromDate(dateObject);
                            mTVTimeSpan.setText(dateString);
                        }
                    break;
                }
                case GRAPH_WEEK:
                    Calendar newDate = Calendar.getInstance();
                    newDate.setTimeInMillis(mPagerAdapter.mCurrentFirstDate.getMillis());
                    newDate.add(Calendar.WEEK_OF_YEAR, position);

                        Date startDate = new Date();
                        startDate.setTime(newDate.getTimeInMillis());
                        String sd = EditLogFragmentNote.getStringFromDate(startDate);

                        // Adding one week and subtracting one second gives the last instant of the
                        // page's week, e.g. a start at 00:00 on the 3rd ends at 23:59:59 on the
                        // 9th, so the label names the week's last day rather than the next week's
                        // first day.
                        newDate.add(Calendar.WEEK_OF_YEAR, 1);
                        newDate.add(Calendar.SECOND, -1);
                        Date endDate = new Date();
                        endDate.setTime(newDate.getTimeInMillis());
                        String ed = EditLogFragmentNote.getStringFromDate(endDate);
                        mTVTimeSpan.setText(sd + " - " + ed);
                    break;
                case GRAPH_MONTH:
                    newDate = Calendar.getInstance();
                    newDate.setTimeInMillis(mPagerAdapter.mCurrentFirstDate.getMillis());
                    newDate.add(Calendar.MONTH, position);

                        // Calendar.MONTH is zero-based, so getMonthString expects R.array.MONTHS
                        // to list months from January at index 0.
                        String month = getMonthString(newDate.get(Calendar.MONTH)) + " " + newDate.get(Calendar.YEAR);
                        mTVTimeSpan.setText(month);
                    break;
                case GRAPH_YEAR:
                    newDate = Calendar.getInstance();
                    newDate.setTimeInMillis(mPagerAdapter.mCurrentFirstDate.getMillis());
                    newDate.add(Calendar.YEAR, position);

                    String year = "" + newDate.get(Calendar.YEAR);
                    mTVTimeSpan.setText(year);
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Static and uses the application context, so it works without an attached fragment.
     */
    public static String getMonthString(int monthNumber) {
        return ARApplication.getContext().getResources().getStringArray(R.array.MONTHS)[monthNumber];
    }

    /**
     * A null record shows "-" in both fields.
     */
    void setTextView(final OxygenRecord newRecord) {
        if(newRecord == null) {
            mTVPulseValue.setText("-");
            mTVHeartbeat.setText("-");
        }
        else {
            // The oxygen value gets one decimal and a percent sign, e.g. 97.46 becomes "97.5%";
            // the heartbeat is rounded to a whole number, e.g. 63.6 becomes "64". String.format
            // uses the default locale, so the decimal separator follows the device settings.
            String valueStr = String.format("%.1f", newRecord.value) + "%";
            mTVPulseValue.setText(valueStr);
            mTVHeartbeat.setText("" + String.format("%.0f", newRecord.heartbeat));
        }
    }
}
