/*
 * Stand-in for the LifeSense BLE SDK (outside code that no registry serves): what the SDK
 * reports to the app. Every method does nothing until overridden.
 */
package lifesense.ble.commom;

import lifesense.ble.bean.BloodPressureData;
import lifesense.ble.bean.LSDeviceInfo;
import lifesense.ble.bean.WeightData;

public class DeviceManagerCallback {
    public DeviceManagerCallback() {
    }

    public void onDiscoverDevice(LSDeviceInfo device) {
    }

    /**
     * state 0 means paired.
     */
    public void onPairedResults(LSDeviceInfo device, int state) {
    }

    public void onReceiveWeightMeasurementData(WeightData data) {
    }

    public void onReceiveBloodPressureMeasurementData(BloodPressureData data) {
    }

    /**
     * status 0 means all stored readings were received.
     */
    public void onReceiveDataFinish(int status) {
    }
}
