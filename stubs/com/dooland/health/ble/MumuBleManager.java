/*
 * Stand-in for the dooland health BLE SDK (outside code that no registry serves): finds the arm
 * cuff by its Blood Pressure service (0x1810), connects, and measures over Android's Bluetooth LE
 * API with the Bluetooth SIG Blood Pressure profile: Intermediate Cuff Pressure (0x2A36) while
 * measuring, Blood Pressure Measurement (0x2A35) at the end. The cuff's measurement control is a
 * writable characteristic 0xFFF1 in that service: 0x01 starts a measurement, 0x00 stops it.
 */
package com.dooland.health.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;

import java.util.LinkedList;
import java.util.UUID;

public class MumuBleManager {
    static final UUID SERVICE = sig(0x1810);
    static final UUID MEASUREMENT = sig(0x2A35);
    static final UUID CUFF_PRESSURE = sig(0x2A36);
    static final UUID CONTROL = sig(0xFFF1);
    static final UUID CLIENT_CONFIG = sig(0x2902);

    private final Context context;
    private final MumuCallback callback;
    private BluetoothGatt gatt;
    private boolean scanning;
    private final LinkedList<BluetoothGattDescriptor> pending = new LinkedList<>();

    private static UUID sig(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    public MumuBleManager(Context context, MumuCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /** Scans until a cuff advertises, then connects to it. False with Bluetooth off. */
    public boolean startScan() {
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !adapter.isEnabled()) return false;
        adapter.getBluetoothLeScanner().startScan(scanCallback);
        scanning = true;
        return true;
    }

    private void stopScan() {
        BluetoothAdapter adapter = adapter();
        if (scanning && adapter != null && adapter.isEnabled()) adapter.getBluetoothLeScanner().stopScan(scanCallback);
        scanning = false;
    }

    public boolean startMeasure() {
        return control((byte) 0x01);
    }

    public boolean stopMeasure() {
        return control((byte) 0x00);
    }

    private boolean control(byte command) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE);
        BluetoothGattCharacteristic control = service == null ? null : service.getCharacteristic(CONTROL);
        if (control == null) return false;
        control.setValue(new byte[] {command});
        return gatt.writeCharacteristic(control);
    }

    /** Ends the scan and the connection. */
    public void close() {
        stopScan();
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (gatt != null || result.getScanRecord() == null || result.getScanRecord().getServiceUuids() == null) return;
            if (!result.getScanRecord().getServiceUuids().contains(new ParcelUuid(SERVICE))) return;
            stopScan();
            gatt = result.getDevice().connectGatt(context, false, gattCallback);
        }
    };

    private void subscribeNext(BluetoothGatt g) {
        BluetoothGattDescriptor descriptor = pending.poll();
        if (descriptor == null) {
            callback.onConnected(true);
            return;
        }
        g.setCharacteristicNotification(descriptor.getCharacteristic(), true);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        g.writeDescriptor(descriptor);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) return;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                g.close();
                gatt = null;
                callback.onConnected(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE);
            pending.clear();
            if (service == null) return;
            for (UUID uuid : new UUID[] {CUFF_PRESSURE, MEASUREMENT}) {
                BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
                if (c != null && c.getDescriptor(CLIENT_CONFIG) != null) pending.add(c.getDescriptor(CLIENT_CONFIG));
            }
            subscribeNext(g);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (g == gatt) subscribeNext(g);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (g != gatt || !c.getUuid().equals(CONTROL)) return;
            boolean ok = status == BluetoothGatt.GATT_SUCCESS;
            if (c.getValue()[0] == 0x01) callback.onStartOK(ok);
            else callback.onStopOK(ok);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (g != gatt) return;
            byte[] v = c.getValue();
            if (c.getUuid().equals(CUFF_PRESSURE) && v.length >= 3) callback.onPressValue((int) Math.round(sfloat(v, 1)));
            else if (c.getUuid().equals(MEASUREMENT)) callback.onResult(result(v));
        }
    };

    /** IEEE-11073 16-bit SFLOAT: 4-bit exponent, 12-bit mantissa, both signed. */
    private static double sfloat(byte[] v, int i) {
        int raw = (v[i] & 0xFF) | ((v[i + 1] & 0xFF) << 8);
        int mantissa = raw & 0x0FFF;
        int exponent = raw >> 12;
        if (mantissa >= 0x0800) mantissa -= 0x1000;
        if (exponent >= 0x08) exponent -= 0x10;
        return mantissa * Math.pow(10, exponent);
    }

    /**
     * Blood Pressure Measurement: flags (bit 1 time stamp, bit 2 pulse rate), systolic, diastolic
     * and mean arterial pressure as SFLOAT, the optional time stamp (7 bytes), the pulse rate.
     */
    static ResultInfo result(byte[] v) {
        int flags = v.length > 0 ? v[0] : 0;
        int pulseAt = 7 + ((flags & 0x02) != 0 ? 7 : 0);
        if (v.length < 7 || (flags & 0x04) == 0 || v.length < pulseAt + 2) return null;
        ResultInfo info = new ResultInfo();
        info.sbpValue = (int) Math.round(sfloat(v, 1));
        info.dbpValue = (int) Math.round(sfloat(v, 3));
        info.hhValue = (int) Math.round(sfloat(v, pulseAt));
        return info;
    }
}
