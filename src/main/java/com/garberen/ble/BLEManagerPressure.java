package com.garberen.ble;

import com.garberen.ble.lifesense.LifeSenseDeviceManagerCallback;
import com.garberen.data.PressureRecord;
import com.garberen.deviceFragments.PressureFragment;

import lifesense.ble.bean.BloodPressureData;

/**
 * BLEManagerScales for a LifeSense blood pressure monitor on the wrist.
 */
public class BLEManagerPressure extends BLEManagerScales {
    private final PressureFragment mPressureFragment;

    public BLEManagerPressure(PressureFragment fragment) {
        super(fragment);
        mPressureFragment = fragment;
    }

    @Override
    protected void register(boolean on) {
        LifeSenseDeviceManagerCallback.getInstance().setBLEManagerPressure(on ? this : null);
    }

    /**
     * The record keeps the device's own time of the reading.
     */
    public void onReceiveBloodPressureMeasurementData(BloodPressureData data) {
        final PressureRecord record = toRecord(data);
        post(new Runnable() {
            @Override
            public void run() {
                mPressureFragment.onNewPressureRecord(record);
            }
        });
    }

    private static PressureRecord toRecord(BloodPressureData data) {
        if (data == null) return null;
        PressureRecord record = new PressureRecord();
        record.timeMillis = data.getTime();
        record.systolic = (float) data.getSystolic();
        record.diastolic = (float) data.getDiastolic();
        record.heartrate = (float) data.getPulseRate();
        return record;
    }

    /**
     * A reading that arrives while no pressure screen is open is kept without a profile, in the
     * memory list.
     */
    public static PressureRecord recordFromData(BloodPressureData data) {
        PressureRecord record = toRecord(data);
        record.writeToDB(-1);
        return record;
    }
}
