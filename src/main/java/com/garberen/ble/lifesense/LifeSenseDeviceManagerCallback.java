/*
 * Receives LifeSense SDK events and passes each one to whichever listener is registered.
 * Discoveries go to the device list screen, pairing results and readings go to the scales or
 * blood-pressure managers, and LSPairing handles events when no screen is attached. The single
 * shared instance keeps these listeners in fields that screens set and clear through the setters.
 * Every route checks those fields for null, so setting one to null makes later events fall to the
 * next branch. When a transfer finishes, scanning restarts for the device type that matches the
 * registered manager.
 */
package com.garberen.ble.lifesense;

import com.garberen.MainActivity;
import com.garberen.ble.BLEManagerPressure;
import com.garberen.ble.BLEManagerScales;
import com.garberen.data.LSPairing;
import com.garberen.deviceList.DeviceListFragment;

import lifesense.ble.bean.BloodPressureData;
import lifesense.ble.bean.LSDeviceInfo;
import lifesense.ble.bean.WeightData;
import lifesense.ble.commom.DeviceManagerCallback;

public class LifeSenseDeviceManagerCallback extends DeviceManagerCallback {
    /**
     * Created on the first getInstance call, with no locking.
     */
    private static LifeSenseDeviceManagerCallback instance = null;
    /**
     * While this is non-null, discovered devices go here instead of to LSPairing.
     */
    private DeviceListFragment mDeviceListFragment;
    private BLEManagerScales mBLEManagerScales;
    private BLEManagerPressure mBLEManagerPressure;

    private LifeSenseDeviceManagerCallback(){}

    public static LifeSenseDeviceManagerCallback getInstance(){
        if(instance == null){
            instance = new LifeSenseDeviceManagerCallback();
        }
        return instance;
    }

    /**
     * Same assignment as setDeviceListFragment, so either method can register or clear the
     * fragment.
     */
    public void setDeviceListFragement(DeviceListFragment dlf){
        mDeviceListFragment = dlf;

    }
    public void setDeviceListFragment(DeviceListFragment dlf){
        mDeviceListFragment = dlf;
    }

    public void setBLEManagerScales(BLEManagerScales bmgr){
        mBLEManagerScales = bmgr;
    }

    public void setBLEManagerPressure(BLEManagerPressure bmgr){
        mBLEManagerPressure = bmgr;
    }

    @Override
    public void onDiscoverDevice(LSDeviceInfo device) {
        if(device != null) {
            if (mDeviceListFragment != null) {
                mDeviceListFragment.onDiscoverDevice(device);
            } else if(LSPairing.BACKGROUND_TRANSFER){
                LSPairing.getInstance().offlineDiscovery(device,false);
            }else if(mBLEManagerPressure != null || mBLEManagerScales != null){
                LSPairing.getInstance().offlineDiscovery(device,true);
            }
        }
    }

    @Override
    public void onPairedResults(LSDeviceInfo device, int state) {
        // State 0 is treated as success and is the only case that stores the pairing. Both
        // managers still hear every result, including failures and a null device.
        if(device != null && state == 0){
            LSPairing.getInstance().savePairedDevice(device);
        }
        if(mBLEManagerScales != null){
            mBLEManagerScales.onPairedResults(device,state);
        }
        if(mBLEManagerPressure != null){
            mBLEManagerPressure.onPairedResults(device,state);
        }

    }

    @Override
    public void onReceiveWeightMeasurementData(WeightData data) {
        // A registered manager takes the reading as is, even null. Otherwise a non-null reading is
        // stored through the static recordFromData, so it is kept without a screen open.
        if(mBLEManagerScales != null){
            mBLEManagerScales.onReceiveWeightMeasurementData(data);
        }else{
            if(data != null){
                BLEManagerScales.recordFromData(data);
            }
        }
    }

    @Override
    public void onReceiveBloodPressureMeasurementData(BloodPressureData data) {
        if(mBLEManagerPressure != null){
            mBLEManagerPressure.onReceiveBloodPressureMeasurementData(data);
        }else{
            if(data != null){
                BLEManagerPressure.recordFromData(data);
            }
        }
    }

    @Override
    public void onReceiveDataFinish(int status) {
        if(mBLEManagerScales != null){
            mBLEManagerScales.onReceiveDataFinish(status);
        }
        if(mBLEManagerPressure != null){
            mBLEManagerPressure.onReceiveDataFinish(status);
        }
        // Scanning restarts only after the managers are notified. Background mode scans with no
        // type filter, and when both managers are set the scales type wins.
        if(LSPairing.BACKGROUND_TRANSFER){
            LSPairing.getInstance().startBleScan(null);
        }else if(mBLEManagerScales != null){
            LSPairing.getInstance().startBleScan(MainActivity.MENU_FRAGMENT_TYPE.SCALES);
        }else if(mBLEManagerPressure != null){
            LSPairing.getInstance().startBleScan(MainActivity.MENU_FRAGMENT_TYPE.PRESSURE);
        }
    }

}
