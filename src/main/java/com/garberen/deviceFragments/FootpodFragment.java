/*
 * Drives a footpod screen that connects to a chosen Bluetooth device, receives seven daily step
 * and jump counts, stores them and shows them as stats or graphs. onCreate makes the BLE manager,
 * and setDevice starts a connection. onGATTServicesFound then picks out the footpod service and
 * its notify and write characteristics and starts the download. Each value reaching onNewCharaRead
 * is saved as a FootpodRecord for one day back from today. After the seventh day, refreshRecords
 * reloads the list and the pager redraws. A chain of three dialogs sends the calibration commands,
 * and mRecording and mCurrentlyDownloadingDay are shared between the download methods.
 */
package com.garberen.deviceFragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garberen.ARApplication;
import com.garberen.Helper;
import com.garberen.MainActivity;
import com.garberen.ble.BLEManagerFootpod;
import com.garberen.data.FootpodRecord;
import com.garberen.data.Profile;
import com.garberen.data.Settings;

import de.zalterix.arival.R;

import java.util.Calendar;
import java.util.List;

public class FootpodFragment extends PulseFragment {
    private static final String TAG = FootpodFragment.class.getSimpleName();
    private BLEManagerFootpod mBLEManager;

    /**
     * Index of the day whose value comes next, where 0 is today and 6 is six days ago. It doubles
     * as the days-back offset for getDateForDataDay, and a download ends once it reaches 7.
     */
    private int mCurrentlyDownloadingDay = 0;
    /**
     * Holds a record only while onNewCharaRead handles one value, and is set back to null after a
     * successful write.
     */
    private FootpodRecord mRecordingRecord;

    protected TextView mTVFootpodDistance, mTVFootpodSpeed, mTVFootpodJumps;

    /**
     * Calibration runs as a chain: dialog one either calibrates for the body at once or, for the
     * shoe, opens dialog two, which opens dialog three.
     */
    private Dialog mDlgCalibrateOne, mDlgCalibrateTwo, mDlgCalibrateThree;

    private ImageButton mBtnCalibrate;

    public FootpodFragment() {
        mOverloadedByFootpod = true;
    }

    public static FootpodFragment newInstance() {
        FootpodFragment fragment = new FootpodFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Made in onCreate rather than onCreateView, so one manager serves every view this
        // fragment inflates until onDetach destroys it.
        mBLEManager = new BLEManagerFootpod(this);
        mBLEManager.setupBLEService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view made again starts from no state, as the first one, so the day graph is applied.
        mCurrentStatsState = STATS_STATE.INVALID;
        mFragmentView = inflater.inflate(R.layout.fragment_footpod, container, false);

        mTVConnectionState = (TextView) mFragmentView.findViewById(R.id.device_tv_connection_state);
        mTVPulseValue = (TextView) mFragmentView.findViewById(R.id.footpod_tv_steps);
        mTVFootpodJumps = (TextView) mFragmentView.findViewById(R.id.footpod_tv_jumps);
        mTVFootpodDistance = (TextView) mFragmentView.findViewById(R.id.footpod_tv_distance);
        mTVFootpodSpeed = (TextView) mFragmentView.findViewById(R.id.footpod_tv_speed);

        mBtnToggleStats = (ImageButton) mFragmentView.findViewById(R.id.device_btn_toogle_stats);
        mBtnToggleStats.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips between the STATS and GRAPH form of the same time span. The tab
                        // call then re-highlights that span's button. For the day states,
                        // onTabButtonClicked matches none of its branches, so only the
                        // highlighting changes there. INVALID matches nothing here, and a click in
                        // that state does nothing.
                        if(mCurrentStatsState == STATS_STATE.STATS_DAY) {
                            setStatsState(STATS_STATE.GRAPH_DAY);
                            onTabButtonClicked(mBtnDay);
                        } else if(mCurrentStatsState == STATS_STATE.STATS_WEEK) {
                            setStatsState(STATS_STATE.GRAPH_WEEK);
                            onTabButtonClicked(mBtnWeek);
                        } else if(mCurrentStatsState == STATS_STATE.STATS_MONTH) {
                            setStatsState(STATS_STATE.GRAPH_MONTH);
                            onTabButtonClicked(mBtnMonth);
                        } else if(mCurrentStatsState == STATS_STATE.STATS_YEAR) {
                            setStatsState(STATS_STATE.GRAPH_YEAR);
                            onTabButtonClicked(mBtnYear);
                        } else if(mCurrentStatsState == STATS_STATE.GRAPH_DAY) {
                            setStatsState(STATS_STATE.STATS_DAY);
                            onTabButtonClicked(mBtnDay);
                        } else if(mCurrentStatsState == STATS_STATE.GRAPH_WEEK) {
                            setStatsState(STATS_STATE.STATS_WEEK);
                            onTabButtonClicked(mBtnWeek);
                        } else if(mCurrentStatsState == STATS_STATE.GRAPH_MONTH) {
                            setStatsState(STATS_STATE.STATS_MONTH);
                            onTabButtonClicked(mBtnMonth);
                        } else if(mCurrentStatsState == STATS_STATE.GRAPH_YEAR) {
                            setStatsState(STATS_STATE.STATS_YEAR);
                            onTabButtonClicked(mBtnYear);
                        }
                    }
                }
        );

        // init stats pager
        mPagerAdapter = new StatsGraphPagerAdapterFootpod(mRecords, getChildFragmentManager());
        mViewPager = (ViewPager) mFragmentView.findViewById(R.id.log_viewPager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(this);

        // Only the week, month and year buttons are looked up and wired here.
        mBtnWeek =  (Button) mFragmentView.findViewById(R.id.device_btn_week);
        mBtnMonth = (Button) mFragmentView.findViewById(R.id.device_btn_month);
        mBtnYear =  (Button) mFragmentView.findViewById(R.id.device_btn_year);

        final View.OnClickListener tabButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabButtonClicked((Button) v);
            }
        };

        mBtnScan = (ImageButton) mFragmentView.findViewById(R.id.device_btn_scan);
        mBtnScan.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity)getActivity()).showDeviceList(MainActivity.MENU_FRAGMENT_TYPE.FOOTPOD);
                    }
                }
        );

        AlertDialog.Builder calibrateOneBuilder = new AlertDialog.Builder(getActivity());
        calibrateOneBuilder.setMessage(R.string.footpod_calibrage_where)
                .setPositiveButton(R.string.footpod_calibrate_body, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(mBLEManager != null) {
                            mBLEManager.calibrateBody();
                            mTVConnectionState.setText(getString(R.string.device_configuring_success));
                        }
                    }
                })
                .setNegativeButton(R.string.footpod_calibrate_shoe, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The shoe choice sends no command yet; it goes through dialogs two and
                        // three first.
                        mDlgCalibrateTwo.show();
                    }
                });
        mDlgCalibrateOne = calibrateOneBuilder.create();

        AlertDialog.Builder calibrateTwoBuilder = new AlertDialog.Builder(getActivity());
        calibrateTwoBuilder.setMessage(R.string.footpod_calibrate_placeground)
                .setPositiveButton(R.string.footpod_calibrate_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Step 1 is sent before dialog three appears, so step 2 always follows it.
                        // With no manager, dialog three still shows but nothing is sent.
                        if(mBLEManager != null) mBLEManager.calibrateShoeStep1();
                        mDlgCalibrateThree.show();
                    }
                });
        mDlgCalibrateTwo = calibrateTwoBuilder.create();

        AlertDialog.Builder calibrateThreeBuilder = new AlertDialog.Builder(getActivity());
        calibrateThreeBuilder.setMessage(R.string.footpod_calibrate_liftheel)
                .setPositiveButton(R.string.footpod_calibrate_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(mBLEManager != null) {
                            mBLEManager.calibrateShoeStep2();
                            mTVConnectionState.setText(getString(R.string.device_configuring_success));
                        }
                    }
                });
        mDlgCalibrateThree = calibrateThreeBuilder.create();

        mBtnCalibrate = (ImageButton) mFragmentView.findViewById(R.id.device_btn_calibrate);
        mBtnCalibrate.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDlgCalibrateOne.show();
                    }
                }
        );
        // Stays hidden until setDevice receives a non-null device.
        mBtnCalibrate.setVisibility(View.INVISIBLE);

        mBtnHelp = (ImageButton) mFragmentView.findViewById(R.id.device_btn_help);
        mBtnHelp.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity)getActivity()).showHelpScreen(MainActivity.MENU_FRAGMENT_TYPE.FOOTPOD);
                    }
                }
        );

        mBtnWeek.setOnClickListener(tabButtonListener);
        mBtnMonth.setOnClickListener(tabButtonListener);
        mBtnYear.setOnClickListener(tabButtonListener);

        mTVTimeSpan = (TextView) mFragmentView.findViewById(R.id.log_tv_timespan);

        // Records load first so the pager has data when the week graph state is applied.
        refreshRecords();
        setStatsState(STATS_STATE.GRAPH_WEEK);

        return mFragmentView;
    }

    @Override
    protected void onTabButtonClicked(Button b) {
        // All three are cleared, so only the clicked button ends up highlighted.
        mBtnWeek.setActivated(false);
        mBtnMonth.setActivated(false);
        mBtnYear.setActivated(false);

        b.setActivated(true);

        // The current graph-or-stats mode is kept and only the span changes. For example,
        // GRAPH_MONTH followed by the week button gives GRAPH_WEEK, and STATS_YEAR followed by the
        // month button gives STATS_MONTH.
        boolean graph = Helper.isStatsGraph(mCurrentStatsState);

        if(b == mBtnWeek) {
            if(graph)   setStatsState(STATS_STATE.GRAPH_WEEK);
            else        setStatsState(STATS_STATE.STATS_WEEK);
        }
        else if(b == mBtnMonth) {
            if(graph)   setStatsState(STATS_STATE.GRAPH_MONTH);
            else        setStatsState(STATS_STATE.STATS_MONTH);
        }
        else if(b == mBtnYear) {
            if(graph)   setStatsState(STATS_STATE.GRAPH_YEAR);
            else        setStatsState(STATS_STATE.STATS_YEAR);
        }
    }

    private void startDownloading() {
        // Guards against a second start while values are arriving, which would reset the day
        // counter mid-transfer.
        if(mRecording) return;
        mRecording = true;
        mCurrentlyDownloadingDay = 0;
        startReadingFootpod();
    }

    private void cancelDownloading() {
        // Only the flag is cleared and the manager is not told. Values that still arrive are
        // dropped by the mRecording check in onNewCharaRead.
        mRecording = false;
    }

    @Override
    public void setDevice(BluetoothDevice device) {
        mDevice = device;
        if(mDevice != null) mBtnCalibrate.setVisibility(View.VISIBLE);
        else mBtnCalibrate.setVisibility(View.INVISIBLE);

        // auto-select viewpager's week stat-state
        onTabButtonClicked(mBtnWeek);

        // The connection starts after the tab reset. Service discovery later calls
        // onGATTServicesFound, which begins the download.
        if(mDevice != null) mBLEManager.connectToBLEDevice(mDevice.getAddress());
    }

    @Override
    public void updateConnectionState(boolean connected) {
        if(connected) {
            mTVConnectionState.setText(R.string.device_connected);
        } else {
            // A disconnect during a download reports failure and stops it. Days already written to
            // the database stay there.
            if(mRecording) {
                mTVConnectionState.setText(R.string.device_download_fail);
                cancelDownloading();
            } else {
                mTVConnectionState.setText(R.string.device_disconnected);
            }
        }
    }

    @Override
    public void onNewCharaRead(String value) {
        if(mBLEManager.mTransmissionState == BLEManagerFootpod.FOOTPOD_TRANSMISSION_STATE.READFLASH) return;
        // Only values that arrive while the manager is in READDATA state count as daily data.
        if(mBLEManager.mTransmissionState != BLEManagerFootpod.FOOTPOD_TRANSMISSION_STATE.READDATA) return;

        // check
        if(!mRecording) return;
        if(mCurrentlyDownloadingDay >= 7) return;

        // A value has the form "steps;jumps". For example, "1234;5" gives 1234 steps and 5 jumps
        // for the current day index.
        String[] separated = value.split(";");
        int steps = Integer.parseInt(separated[0]);
        int jump = Integer.parseInt(separated[1]);

        // write to DB
        if(steps!=0 || jump!=0) {
            mRecordingRecord = new FootpodRecord();
            mRecordingRecord.steps = steps;
            mRecordingRecord.jump = jump;
            mRecordingRecord.timeMillis = getDateForDataDay(mCurrentlyDownloadingDay);

            // On a failed write the method returns early. The counter is not advanced,
            // mRecordingRecord stays set, and the next value gets the same day index.
            if(mRecordingRecord.writeToDB(ARApplication.mActiveProfile.id)==-1) {
                Log.e(TAG, "onNewCharaRead(): Error writing to DB!");
                return;
            } else {
                mRecords.add(mRecordingRecord);
            }
        }
        mRecordingRecord = null;

        // Day 0 is today, and it is the only day shown in the live text views, even when its
        // counts are zero.
        if(mCurrentlyDownloadingDay==0) {
            updateLastReadData(steps, jump);
        }

        mCurrentlyDownloadingDay++;

        // all seven days received -> finish download
        if(mCurrentlyDownloadingDay>=7) {
            mTVConnectionState.setText(R.string.device_download_success);
            mRecording = false;
            // Reloading from the database replaces the list that had the new records appended one
            // by one.
            refreshRecords();

            //update currently showing stats graph
            mPagerAdapter.setStatsState(mCurrentStatsState);
            pageToCurrentTime();
            mViewPager.postInvalidate();
        }
    }

    /**
     * Negative counts show dashes; refreshRecords passes -1 for both when no records exist.
     * Distance and speed are derived from the step count and the profile's stepRun. Settings only
     * decides whether km or mi labels are shown, and the numbers are not converted here.
     */
    private void updateLastReadData(int steps, int jumps) {
        if(steps>=0 && jumps >= 0) {
            // The profile comes from the settings' last active profile ID, while records are
            // loaded and written under ARApplication.mActiveProfile.id.
            Profile profile = Profile.loadProfileFromDB(Settings.getInstance().lastActiveProfileID);
            float distance = Profile.calculateDistanceBySteps(steps, profile.stepRun);
            float speed = Profile.calculateSpeedBySteps(steps, profile.stepRun);

            mTVPulseValue.setText(steps + " " + getString(R.string.footpod_metric_steps));
            mTVFootpodJumps.setText(jumps + " " + getString(R.string.footpod_metric_jumps));

            if(Settings.getInstance().unitsMetric) {
                // String.format without a locale uses the device's default locale, so the decimal
                // separator may be a comma.
                mTVFootpodDistance.setText(String.format("%.1f", distance) + " " + ARApplication.getContext().getString(R.string.length_km));
                mTVFootpodSpeed.setText(String.format("%.1f", speed) + " " + ARApplication.getContext().getString(R.string.length_km) + "/" + ARApplication.getContext().getString(R.string.duration_hour));
            } else {
                mTVFootpodDistance.setText(String.format("%.1f", distance) + " " + ARApplication.getContext().getString(R.string.length_mi));
                mTVFootpodSpeed.setText(String.format("%.1f", speed) + " " + ARApplication.getContext().getString(R.string.length_mi) + "/" + ARApplication.getContext().getString(R.string.duration_hour));
            }
        } else {
            mTVPulseValue.setText("-");
            mTVFootpodJumps.setText("-");
            mTVFootpodDistance.setText("-");
            mTVFootpodSpeed.setText("-");
        }
    }

    /**
     * Returns local midnight a given number of days before today. For example, 2 gives midnight at
     * the start of the day two days ago. Adding to DAY_OF_YEAR rolls across month and year
     * boundaries.
     */
    private long getDateForDataDay(int mCurrentlyDownloadingDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_YEAR, mCurrentlyDownloadingDay * -1);
        long millis = calendar.getTimeInMillis();

        return millis;
    }

    public void onCharacteristicWritten() {
    }

    @Override
    public void onGATTServicesFound(List<BluetoothGattService> supportedGattServices) {

        // reset state
        mTVConnectionState.setText(R.string.device_disconnected);

        // search for UUID
        for (BluetoothGattService service : supportedGattServices) {
            // The service is matched by substring, so the resource only needs to hold part of the
            // UUID. Characteristics below must match their resources exactly.
            String foundServiceUUID = service.getUuid().toString().toLowerCase();
            String uuidpartial = getString(R.string.FOOTPOD_SERVICE_UUID).toLowerCase();

            if (foundServiceUUID.contains(uuidpartial)) {
                // If more than one service matches, the last one in the list is kept along with
                // its characteristics.
                mBLEManager.mFootpodService = service;

                for(BluetoothGattCharacteristic chara :service.getCharacteristics()) {
                    String charaString = chara.getUuid().toString().toLowerCase();
                    if (charaString.equals(getString(R.string.FOOTPOD_RSC_MEASUREMENT_CHARACTERISTIC).toLowerCase())) {
                        mBLEManager.mCharaNotify = chara;
                    } else if(charaString.equals(getString(R.string.FOOTPOD_WRITE_CHARACTERISTIC).toLowerCase())) {
                        mBLEManager.mCharaWrite = chara;
                    }
                }
            }
        }

        // A download starts only when the service and both characteristics were found. Otherwise
        // the status names which part is missing.
        if(mBLEManager.mFootpodService == null) {
            mTVConnectionState.setText(R.string.device_service_not_found);
        } else if(mBLEManager.mCharaNotify == null || mBLEManager.mCharaWrite == null) {
            mTVConnectionState.setText(R.string.device_characteristics_not_found);
        } else {
            mTVConnectionState.setText(R.string.device_downloading);
            startDownloading();
        }
    }

    @Override
    protected void onAnimationEnded() {
        super.onAnimationEnded();
        // The listener is told that the footpod fragment's entry animation has finished.
        mFragmentAnimationListener.onFragmentInAnimationInEnded(MainActivity.MENU_FRAGMENT_TYPE.FOOTPOD);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // The download flag is cleared before the manager goes away. Afterwards the manager is
        // null, which the calibration dialog handlers check for.
        if(mRecording) cancelDownloading();
        if(mBLEManager != null) {
            mBLEManager.destroy();
            mBLEManager = null;
        }
        super.onDetach();
    }

    /**
     * Asks the BLE manager to start reading the footpod's daily data.
     */
    private void startReadingFootpod() {
        // Data then arrives through onNewCharaRead.
        mBLEManager.startReadingData();
    }

    private void refreshRecords() {
        // The static adapter field gets the same list, so the pager's pages read the records that
        // were just loaded.
        mRecords = FootpodRecord.loadAllForProfile(ARApplication.mActiveProfile.id);
        StatsGraphPagerAdapter.mRecords = mRecords;
        if(mRecords==null) Log.e(TAG, "refreshRecords(): Error loading records for " + ARApplication.mActiveProfile.id);
        else {
            // update/init last read data
            int steps = -1;
            int jumps = -1;

            if(mRecords.size()>0) {
                // The last element of the loaded list feeds the live text views.
                FootpodRecord lastRecord = (FootpodRecord) mRecords.get(mRecords.size()-1);
                steps = lastRecord.steps;
                jumps = lastRecord.jump;
            }

            updateLastReadData(steps, jumps);
        }
    }

    @Override
    public void onDeviceSelectionCanceled() {
        // Cancelling the device selection sets the week tab again, keeping the current
        // graph-or-stats mode.
        onTabButtonClicked(mBtnWeek);
    }

    public void onWriteCharaChanged() {
    }
}
