package com.garberen.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.garberen.deviceFragments.PulseFragment;

/**
 * A pulse strap's Heart Rate Measurement (Bluetooth SIG): bit 0 of the flags byte says whether
 * the rate is 8 or 16 bits; the screen gets it in bpm as a decimal string.
 */
public class BLEManagerPulse extends BLEManagerGatt {

    public BLEManagerPulse(PulseFragment fragment) {
        super(fragment);
    }

    /**
     * The measurement is notify-only: this asks for its notifications.
     */
    public void readCharacteristic(BluetoothGattCharacteristic chara) {
        enableNotification(chara);
    }

    @Override
    protected String onNotification(BluetoothGattCharacteristic chara, byte[] value) {
        if (value == null || value.length < 2) return null;
        boolean wide = (value[0] & 0x01) != 0;
        if (wide && value.length < 3) return null;
        int bpm = wide ? (value[1] & 0xFF) | ((value[2] & 0xFF) << 8) : value[1] & 0xFF;
        return String.valueOf(bpm);
    }
}
