package com.garberen.ble;

import android.os.Handler;
import android.os.Looper;

import com.garberen.ble.lifesense.BleDevice;
import com.garberen.ble.lifesense.LifeSenseDeviceManagerCallback;
import com.garberen.ble.lifesense.TypeConversion;
import com.garberen.data.LSPairing;
import com.garberen.data.WeightRecord;
import com.garberen.deviceFragments.ScalesFragment;

import lifesense.ble.bean.LSDeviceInfo;
import lifesense.ble.bean.WeightData;

/**
 * Connects the scales screen to a LifeSense scale: pairs it, reads its readings and hands them to
 * the screen on the UI thread. It receives the SDK's callbacks while it is registered with
 * LifeSenseDeviceManagerCallback, from its first task until destroy().
 */
public class BLEManagerScales {

    public enum ACTIVITY {
        SETTING_USER_INFO,
        READING_DATA
    }

    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ScalesFragment mFragment;
    protected LSDeviceInfo mDevice;

    public BLEManagerScales(ScalesFragment fragment) {
        mFragment = fragment;
    }

    protected void register(boolean on) {
        LifeSenseDeviceManagerCallback.getInstance().setBLEManagerScales(on ? this : null);
    }

    /**
     * Runs the task on the UI thread while the screen is still shown.
     */
    protected void post(final Runnable task) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mFragment.isAdded()) task.run();
            }
        });
    }

    /**
     * A download needs only the address and the type; the name gives the broadcast id of a
     * device that is found by a scan.
     */
    protected static LSDeviceInfo deviceInfo(BleDevice device) {
        LSDeviceInfo info = new LSDeviceInfo();
        String name = device.getName();
        info.setDeviceName(name);
        info.setDeviceAddress(device.getAddress());
        info.setModelNumber(device.getModelNumber());
        if (name != null && name.length() > 6)
            info.setBroadcastID(name.substring(6, Math.min(14, name.length())));
        info.setDeviceType(new TypeConversion().integerToEnum(device.getType()));
        return info;
    }

    public boolean startPair(BleDevice device) {
        register(true);
        mDevice = deviceInfo(device);
        LSPairing.getInstance().stopBleScan();
        return LSPairing.getInstance().getBleManager().pairDevice(mDevice);
    }

    public void directConnectWithDevice(BleDevice device) {
        register(true);
        mDevice = deviceInfo(device);
    }

    /**
     * Reads the stored readings of the device; the end arrives in onReceiveDataFinish.
     */
    public void getData() {
        register(true);
        LSPairing.getInstance().stopBleScan();
        if (mDevice == null || !LSPairing.getInstance().getBleManager().getDeviceMeasurementData(mDevice))
            onReceiveDataFinish(-1);
    }

    public void onPairedResults(LSDeviceInfo device, final int state) {
        post(new Runnable() {
            @Override
            public void run() {
                mFragment.onDevicePaired(state == 0);
            }
        });
    }

    public void onReceiveWeightMeasurementData(WeightData data) {
        final WeightRecord record = toRecord(data);
        post(new Runnable() {
            @Override
            public void run() {
                mFragment.onNewWeightRecord(record);
            }
        });
    }

    public void onReceiveDataFinish(final int status) {
        post(new Runnable() {
            @Override
            public void run() {
                mFragment.onReceiveDataFinish(ACTIVITY.READING_DATA, status);
            }
        });
    }

    public void destroy() {
        register(false);
        LSPairing.getInstance().stopBleScan();
        LSPairing.getInstance().getBleManager().interruptCurrentTask();
    }

    private static WeightRecord toRecord(WeightData data) {
        if (data == null) return null;
        WeightRecord record = new WeightRecord();
        record.timeMillis = data.getTime();
        record.weightkg = (float) data.getWeight();
        record.fat = (float) data.getFat();
        record.water = (float) data.getWater();
        record.muscle = (float) data.getMuscle();
        record.bones = (float) data.getBones();
        return record;
    }

    /**
     * A reading that arrives while no scales screen is open is kept without a profile, in the
     * memory list.
     */
    public static WeightRecord recordFromData(WeightData data) {
        WeightRecord record = toRecord(data);
        record.writeToDB(-1);
        return record;
    }
}
