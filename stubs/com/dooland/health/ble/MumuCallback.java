/*
 * Stand-in for the dooland health BLE SDK (outside code that no registry serves): what the SDK
 * reports about the arm cuff.
 */
package com.dooland.health.ble;

public interface MumuCallback {
    /** connected is false when the cuff is gone. */
    void onConnected(boolean connected);

    void onStartOK(boolean ok);

    void onStopOK(boolean ok);

    /** The cuff pressure while measuring, in mmHg. */
    void onPressValue(int mmHg);

    /** The result of a measurement; null when the cuff sent one that cannot be read. */
    void onResult(ResultInfo result);
}
