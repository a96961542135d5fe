/*
 * Stand-in for the LifeSense BLE SDK (outside code that no registry serves): scans for scales and
 * blood pressure monitors, pairs them and receives their readings over Android's Bluetooth LE
 * API, using the Bluetooth SIG profiles: Weight Scale (0x181D, Weight Measurement 0x2A9D) with
 * Body Composition (0x181B, 0x2A9C), and Blood Pressure (0x1810, Blood Pressure Measurement
 * 0x2A35). A device's broadcast id is characters 6 to 13 of its advertised name.
 */
package lifesense.ble.commom;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lifesense.ble.bean.BloodPressureData;
import lifesense.ble.bean.LSDeviceInfo;
import lifesense.ble.bean.WeightData;

public class BleDeviceManager {
    public static final UUID WEIGHT_SCALE_SERVICE = sig(0x181D);
    public static final UUID BODY_COMPOSITION_SERVICE = sig(0x181B);
    public static final UUID BLOOD_PRESSURE_SERVICE = sig(0x1810);
    public static final UUID WEIGHT_MEASUREMENT = sig(0x2A9D);
    public static final UUID BODY_COMPOSITION_MEASUREMENT = sig(0x2A9C);
    public static final UUID BLOOD_PRESSURE_MEASUREMENT = sig(0x2A35);
    public static final UUID CLIENT_CONFIG = sig(0x2902);

    private static BleDeviceManager instance;

    private Context context;
    private DeviceManagerCallback callback;
    private final Set<DeviceType> scanTypes = new HashSet<>();
    private boolean scanning = false;
    private BluetoothGatt gatt;
    private boolean pairing;
    private LSDeviceInfo current;
    private final LinkedList<BluetoothGattDescriptor> pendingDescriptors = new LinkedList<>();
    /** fat %, muscle %, water %, bones kg of the last Body Composition Measurement */
    private double[] composition;

    public static synchronized BleDeviceManager getInstance() {
        if (instance == null) instance = new BleDeviceManager();
        return instance;
    }

    private static UUID sig(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    public void initialize(Context context, DeviceManagerCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isSupportBluetooth() {
        return adapter() != null;
    }

    public boolean isOpenBluetooth() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public void addScanDeviceType(DeviceType type) {
        scanTypes.add(type);
    }

    public void deleteScanDeviceType(DeviceType type) {
        scanTypes.remove(type);
    }

    /**
     * False while a pairing or a download is running.
     */
    public boolean startScanning() {
        if (gatt != null || !isOpenBluetooth()) return false;
        stopScanning();
        adapter().getBluetoothLeScanner().startScan(scanCallback);
        scanning = true;
        return true;
    }

    public void stopScanning() {
        if (scanning && isOpenBluetooth()) adapter().getBluetoothLeScanner().stopScan(scanCallback);
        scanning = false;
    }

    /**
     * Ends a running pairing or download.
     */
    public void interruptCurrentTask() {
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    /**
     * Connects and checks that the device offers its measurement; the result arrives in
     * onPairedResults (0 paired, 1 refused).
     */
    public boolean pairDevice(LSDeviceInfo device) {
        return connect(device, true);
    }

    /**
     * Connects and receives the device's readings until it disconnects; then onReceiveDataFinish
     * (0 done, -1 failed).
     */
    public boolean getDeviceMeasurementData(LSDeviceInfo device) {
        return connect(device, false);
    }

    private boolean connect(LSDeviceInfo device, boolean pair) {
        if (gatt != null || !isOpenBluetooth()) return false;
        stopScanning();
        pairing = pair;
        current = device;
        composition = null;
        BluetoothDevice remote = adapter().getRemoteDevice(device.getDeviceAddress());
        gatt = remote.connectGatt(context, false, gattCallback);
        return gatt != null;
    }

    static DeviceType typeOf(List<ParcelUuid> uuids) {
        if (uuids == null) return null;
        for (ParcelUuid uuid : uuids) {
            if (uuid.getUuid().equals(WEIGHT_SCALE_SERVICE)) return DeviceType.WEIGHT_SCALE;
            if (uuid.getUuid().equals(BLOOD_PRESSURE_SERVICE)) return DeviceType.BLOOD_PRESSURE;
        }
        return null;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result.getScanRecord() == null) return;
            DeviceType type = typeOf(result.getScanRecord().getServiceUuids());
            String name = result.getScanRecord().getDeviceName();
            if (type == null || !scanTypes.contains(type) || name == null || name.length() < 7) return;
            LSDeviceInfo info = new LSDeviceInfo();
            info.setDeviceName(name);
            info.setDeviceAddress(result.getDevice().getAddress());
            info.setDeviceType(type);
            info.setBroadcastID(name.substring(6, Math.min(14, name.length())));
            info.setModelNumber(name.substring(0, 6));
            callback.onDiscoverDevice(info);
        }
    };

    private void finish(int status) {
        LSDeviceInfo device = current;
        boolean wasPairing = pairing;
        interruptCurrentTask();
        if (wasPairing) callback.onPairedResults(device, status == 0 ? 0 : 1);
        else callback.onReceiveDataFinish(status);
    }

    private void writeNextDescriptor(BluetoothGatt g) {
        BluetoothGattDescriptor descriptor = pendingDescriptors.poll();
        if (descriptor == null) return;
        g.setCharacteristicNotification(descriptor.getCharacteristic(), true);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        g.writeDescriptor(descriptor);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) return;
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                finish(status == BluetoothGatt.GATT_SUCCESS && !pairing ? 0 : -1);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt) return;
            List<BluetoothGattCharacteristic> measurements = new ArrayList<>();
            for (BluetoothGattService service : g.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    UUID uuid = c.getUuid();
                    boolean weight = uuid.equals(WEIGHT_MEASUREMENT) || uuid.equals(BODY_COMPOSITION_MEASUREMENT);
                    if (current.getDeviceType() == DeviceType.WEIGHT_SCALE ? weight : uuid.equals(BLOOD_PRESSURE_MEASUREMENT))
                        measurements.add(c);
                }
            }
            if (measurements.isEmpty() || pairing) {
                finish(measurements.isEmpty() ? 1 : 0);
                return;
            }
            pendingDescriptors.clear();
            for (BluetoothGattCharacteristic c : measurements) {
                BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG);
                if (descriptor != null) pendingDescriptors.add(descriptor);
                else g.setCharacteristicNotification(c, true);
            }
            writeNextDescriptor(g);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (g == gatt) writeNextDescriptor(g);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (g != gatt) return;
            byte[] value = c.getValue();
            try {
                if (c.getUuid().equals(BODY_COMPOSITION_MEASUREMENT)) composition = parseBodyComposition(value);
                else if (c.getUuid().equals(WEIGHT_MEASUREMENT)) {
                    double[] used = composition; // a composition belongs to the one weight after it
                    composition = null;
                    callback.onReceiveWeightMeasurementData(parseWeight(value, used));
                }
                else if (c.getUuid().equals(BLOOD_PRESSURE_MEASUREMENT)) callback.onReceiveBloodPressureMeasurementData(parseBloodPressure(value));
            } catch (IndexOutOfBoundsException e) {
                // a reading too short for its flags: passed on as no reading
                if (c.getUuid().equals(BLOOD_PRESSURE_MEASUREMENT)) callback.onReceiveBloodPressureMeasurementData(null);
                else callback.onReceiveWeightMeasurementData(null);
            }
        }
    };

    private static int u16(byte[] v, int i) {
        return (v[i] & 0xFF) | ((v[i + 1] & 0xFF) << 8);
    }

    /** IEEE-11073 16-bit SFLOAT: 4-bit exponent, 12-bit mantissa, both signed. */
    static double sfloat(byte[] v, int i) {
        int raw = u16(v, i);
        int mantissa = raw & 0x0FFF;
        int exponent = raw >> 12;
        if (mantissa >= 0x0800) mantissa -= 0x1000;
        if (exponent >= 0x08) exponent -= 0x10;
        return mantissa * Math.pow(10, exponent);
    }

    /** Date Time: year (16 bit), month, day, hours, minutes, seconds. */
    private static long dateTime(byte[] v, int i) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(u16(v, i), v[i + 2] - 1, v[i + 3], v[i + 4], v[i + 5], v[i + 6]);
        return c.getTimeInMillis();
    }

    /**
     * Weight Measurement 0x2A9D: flags (bit 0 imperial, bit 1 time stamp), weight in 0.005 kg or
     * 0.01 lb. Fat, muscle, water and bones come from the Body Composition Measurement before it.
     */
    static WeightData parseWeight(byte[] v, double[] composition) {
        int flags = v[0];
        boolean imperial = (flags & 0x01) != 0;
        double weight = imperial ? u16(v, 1) * 0.01 * 0.45359237 : u16(v, 1) * 0.005;
        long time = (flags & 0x02) != 0 ? dateTime(v, 3) : System.currentTimeMillis();
        double[] c = composition != null ? composition : new double[4];
        double water = composition != null && weight > 0 ? c[2] / weight * 100 : 0;
        return new WeightData(weight, c[0], water, c[1], c[3], time);
    }

    /**
     * Body Composition Measurement 0x2A9C (SI units): flags (16 bit), body fat in 0.1 %, then the
     * fields the flags name; kept: muscle percentage (bit 4), fat free mass (bit 6), soft lean
     * mass (bit 7), body water mass (bit 8). Bones are fat free mass less soft lean mass.
     * Returns fat %, muscle %, water kg, bones kg.
     */
    static double[] parseBodyComposition(byte[] v) {
        int flags = u16(v, 0);
        double fat = u16(v, 2) * 0.1;
        int i = 4;
        if ((flags & 0x02) != 0) i += 7;
        if ((flags & 0x04) != 0) i += 1;
        if ((flags & 0x08) != 0) i += 2;
        double muscle = 0, fatFree = 0, softLean = 0, water = 0;
        if ((flags & 0x10) != 0) { muscle = u16(v, i) * 0.1; i += 2; }
        if ((flags & 0x20) != 0) i += 2;
        if ((flags & 0x40) != 0) { fatFree = u16(v, i) * 0.005; i += 2; }
        if ((flags & 0x80) != 0) { softLean = u16(v, i) * 0.005; i += 2; }
        if ((flags & 0x100) != 0) water = u16(v, i) * 0.005;
        double bones = fatFree > 0 && softLean > 0 ? fatFree - softLean : 0;
        return new double[] {fat, muscle, water, bones};
    }

    /**
     * Blood Pressure Measurement 0x2A35: flags (bit 1 time stamp, bit 2 pulse rate), systolic,
     * diastolic and mean arterial pressure as SFLOAT, then the time stamp and the pulse rate.
     */
    static BloodPressureData parseBloodPressure(byte[] v) {
        int flags = v[0];
        double systolic = sfloat(v, 1);
        double diastolic = sfloat(v, 3);
        int i = 7;
        long time = System.currentTimeMillis();
        if ((flags & 0x02) != 0) { time = dateTime(v, i); i += 7; }
        double pulse = (flags & 0x04) != 0 ? sfloat(v, i) : 0;
        return new BloodPressureData(systolic, diastolic, pulse, time);
    }
}
