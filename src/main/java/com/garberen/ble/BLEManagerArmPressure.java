/*
 * Sits between the cuff SDK's MumuBleManager and the arm pressure screen. The screen drives it by
 * scanning, starting and stopping a measurement, and closing. The SDK's callbacks come back
 * through the MumuCallback methods. Each one is posted to the main looper and dropped if the
 * screen is no longer added. Only one MumuBleManager is held at a time.
 */
package com.garberen.ble;

import android.os.Handler;
import android.os.Looper;

import com.dooland.health.ble.MumuBleManager;
import com.dooland.health.ble.MumuCallback;
import com.dooland.health.ble.ResultInfo;
import com.garberen.ARApplication;
import com.garberen.deviceFragments.ArmPressureFragment;

/**
 * Connects the arm pressure screen to the cuff through the cuff's SDK and hands its reports to
 * the screen on the UI thread.
 */
public class BLEManagerArmPressure implements MumuCallback {
    private final ArmPressureFragment mFragment;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MumuBleManager mMumu;

    public BLEManagerArmPressure(ArmPressureFragment fragment) {
        mFragment = fragment;
    }

    /**
     * isAdded is checked when the task runs, not when it is posted, so a screen removed in between
     * gets nothing.
     */
    private void ui(final Runnable task) {
        mHandler.post(new Runnable() {
            public void run() {
                if (mFragment.isAdded()) task.run();
            }
        });
    }

    public void initMumuAndStartScan() {
        // Closes any previous manager so a new scan never leaves an old connection open.
        destroyMumu();
        mMumu = new MumuBleManager(ARApplication.getContext(), this);
        // CONNECTING is reported directly on the caller's thread, and only when startScan returns
        // true.
        if (mMumu.startScan()) mFragment.onMumuConnectionState(ConnectionStatus.CONNECTING);
    }

    public void startMumuMeasure() {
        // With no manager or a refused start, the failure reaches the screen the same way as the
        // SDK's own onStartOK(false), posted to the UI thread.
        if (mMumu == null || !mMumu.startMeasure()) onStartOK(false);
    }

    public void stopMumuMeasure() {
        if (mMumu != null) mMumu.stopMeasure();
    }

    public void destroyMumu() {
        if (mMumu != null) mMumu.close();
        // Set to null so a second call does nothing and startMumuMeasure reports failure.
        mMumu = null;
    }

    @Override
    public void onConnected(final boolean connected) {
        ui(new Runnable() {
            public void run() {
                mFragment.onMumuConnectionState(connected ? ConnectionStatus.CONNECTED : ConnectionStatus.DISCONNECTED);
            }
        });
    }

    @Override
    public void onStartOK(final boolean ok) {
        ui(new Runnable() {
            public void run() {
                mFragment.onMumuGetStartOK(ok);
            }
        });
    }

    @Override
    public void onStopOK(final boolean ok) {
        ui(new Runnable() {
            public void run() {
                mFragment.onMumuGetStopOK(ok);
            }
        });
    }

    @Override
    public void onPressValue(final int mmHg) {
        ui(new Runnable() {
            public void run() {
                mFragment.onMumuGetPressValue(mmHg);
            }
        });
    }

    @Override
    public void onResult(final ResultInfo result) {
        ui(new Runnable() {
            public void run() {
                mFragment.onMumuResult(result);
            }
        });
    }
}
