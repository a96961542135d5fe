package com.garberen.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.garberen.deviceFragments.FootpodFragment;

/**
 * A footpod on the service FOOTPOD_SERVICE_UUID. Wire format on the write characteristic: 0x01
 * reads the stored days into the footpod's buffer (READFLASH), which it confirms with the
 * notification 0x01; then 0x02 sends them (READDATA): seven notifications, today first, each
 * with the steps and the jumps of one day (16 bits each, little endian). 0x10 calibrates on the
 * body; 0x11 and 0x12 are the two steps of calibrating on the shoe.
 */
public class BLEManagerFootpod extends BLEManagerGatt {

    public enum FOOTPOD_TRANSMISSION_STATE {
        IDLE,
        READFLASH,
        READDATA
    }

    private static final byte READ_FLASH = 0x01, SEND_DATA = 0x02;

    public BluetoothGattService mFootpodService;
    public BluetoothGattCharacteristic mCharaNotify, mCharaWrite;
    public FOOTPOD_TRANSMISSION_STATE mTransmissionState = FOOTPOD_TRANSMISSION_STATE.IDLE;
    private final FootpodFragment mFootpodFragment;

    public BLEManagerFootpod(FootpodFragment fragment) {
        super(fragment);
        mFootpodFragment = fragment;
    }

    public void startReadingData() {
        mTransmissionState = FOOTPOD_TRANSMISSION_STATE.READFLASH;
        enableNotification(mCharaNotify);
        write(mCharaWrite, new byte[] {READ_FLASH});
    }

    public void calibrateBody() {
        write(mCharaWrite, new byte[] {0x10});
    }

    public void calibrateShoeStep1() {
        write(mCharaWrite, new byte[] {0x11});
    }

    public void calibrateShoeStep2() {
        write(mCharaWrite, new byte[] {0x12});
    }

    @Override
    protected void onWritten(BluetoothGattCharacteristic chara) {
        ui(new Runnable() {
            public void run() {
                mFootpodFragment.onCharacteristicWritten();
            }
        });
    }

    @Override
    protected String onNotification(BluetoothGattCharacteristic chara, byte[] value) {
        if (chara == mCharaWrite) {
            ui(new Runnable() {
                public void run() {
                    mFootpodFragment.onWriteCharaChanged();
                }
            });
            return null;
        }
        if (mTransmissionState == FOOTPOD_TRANSMISSION_STATE.READFLASH && value.length == 1 && value[0] == READ_FLASH) {
            mTransmissionState = FOOTPOD_TRANSMISSION_STATE.READDATA;
            write(mCharaWrite, new byte[] {SEND_DATA});
            return null;
        }
        if (mTransmissionState != FOOTPOD_TRANSMISSION_STATE.READDATA || value.length < 4) return null;
        int steps = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
        int jumps = (value[2] & 0xFF) | ((value[3] & 0xFF) << 8);
        return steps + ";" + jumps;
    }
}
