package com.garberen.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.garberen.deviceFragments.OxygenFragment;

import java.util.Locale;

/**
 * A pulse oximeter on the service OXIMETER_SERVICE_UUID. Wire format: writing 0x01 to CD20 starts
 * the readings; each reading is a notification of CD01: SpO2 in 0.1 % (16 bits, little endian),
 * then the pulse in bpm (8 bits). CD02 to CD04 notify too and carry nothing the app shows. The
 * screen gets "spo2;pulse" with '.' as the decimal point.
 */
public class BLEManagerOxygen extends BLEManagerGatt {
    public BluetoothGattService mOximeterService;
    public BluetoothGattCharacteristic mCharaCD01, mCharaCD02, mCharaCD03, mCharaCD04, mCharaCD20;

    public BLEManagerOxygen(OxygenFragment fragment) {
        super(fragment);
    }

    public void startReadingData() {
        enableNotification(mCharaCD01);
        enableNotification(mCharaCD02);
        enableNotification(mCharaCD03);
        enableNotification(mCharaCD04);
        write(mCharaCD20, new byte[] {0x01});
    }

    @Override
    protected String onNotification(BluetoothGattCharacteristic chara, byte[] value) {
        if (chara != mCharaCD01 || value == null || value.length < 3) return null;
        int spo2 = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
        return String.format(Locale.US, "%.1f;%d", spo2 / 10f, value[2] & 0xFF);
    }
}
