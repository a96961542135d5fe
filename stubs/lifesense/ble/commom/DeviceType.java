/*
 * Stand-in for the LifeSense BLE SDK (outside code that no registry serves): the device kinds
 * that the SDK scans for.
 */
package lifesense.ble.commom;

public enum DeviceType {
    WEIGHT_SCALE,
    BLOOD_PRESSURE
}
