package com.garberen;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowLooper;

/**
 * Plays a Bluetooth LE device through Robolectric's shadows: it advertises, offers its GATT
 * services, sends notifications and tells what the app wrote.
 */
public class BlePeer {
    public final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private java.util.function.Function<byte[], List<byte[]>> responder;
    /** Every value the app wrote to the device, in order. */
    public final List<byte[]> written = new ArrayList<>();
    private UUID answerOn;

    public static UUID sig(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    public static BluetoothAdapter adapter() {
        BluetoothAdapter adapter = ((BluetoothManager) ARApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    public BlePeer(String address) {
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            for (BluetoothGattService service : services) {
                shadowOf(gatt).addDiscoverableService(service);
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) shadowOf(gatt).allowCharacteristicNotification(c);
            }
            shadowOf(gatt).setGattCallback(new Answering(shadowOf(gatt).getGattCallback()));
        });
    }

    /** A service with characteristics that notify (each with its client configuration) and take writes. */
    public BlePeer service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            BluetoothGattCharacteristic chara = new BluetoothGattCharacteristic(c,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
            chara.addDescriptor(new BluetoothGattDescriptor(sig(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(chara);
        }
        services.add(service);
        return this;
    }

    /**
     * From now on the device answers each write of the app: the responder's packets go out as
     * notifications of the characteristic, after the write is done.
     */
    public BlePeer answer(UUID characteristic, java.util.function.Function<byte[], List<byte[]>> responder) {
        this.answerOn = characteristic;
        this.responder = responder;
        return this;
    }

    /** Passes every event on to the app's callback, and answers the app's writes. */
    private class Answering extends android.bluetooth.BluetoothGattCallback {
        private final android.bluetooth.BluetoothGattCallback app;

        Answering(android.bluetooth.BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(gatt, c, value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            written.add(value);
            app.onCharacteristicWrite(gatt, c, status);
            if (responder == null) return;
            List<byte[]> packets = responder.apply(value);
            if (packets == null) return;
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                for (byte[] packet : packets) deliver(answerOn, packet);
            });
        }
    }

    /** Sends one advertisement with the name and the 16-bit service UUIDs. */
    public void advertise(String name, int... serviceUuids) {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(1 + 2 * serviceUuids.length);
        ad.write(0x03);
        for (int uuid : serviceUuids) {
            ad.write(uuid & 0xFF);
            ad.write(uuid >> 8);
        }
        byte[] n = name.getBytes();
        ad.write(1 + n.length);
        ad.write(0x09);
        ad.write(n, 0, n.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), -50, 0);
        // heard by the scans running now
        for (android.bluetooth.le.ScanCallback callback : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()))
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        ShadowLooper.idleMainLooper();
    }

    public List<BluetoothGatt> gatts() {
        return shadowOf(device).getBluetoothGatts();
    }

    /** What the app wrote last to the device. */
    public byte[] lastWritten() {
        List<BluetoothGatt> gatts = gatts();
        return shadowOf(gatts.get(gatts.size() - 1)).getLatestWrittenBytes();
    }

    /** The device comes in range: every connection the app keeps open is established. */
    public void connect() {
        for (BluetoothGatt gatt : new ArrayList<>(gatts()))
            if (!shadowOf(gatt).isClosed()) shadowOf(gatt).notifyConnection(device.getAddress());
        ShadowLooper.idleMainLooper();
    }

    public void disconnect(int status) {
        shadowOf(device).simulateGattConnectionChange(status, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper();
    }

    /** The device notifies: every open connection receives the value. */
    public void send(UUID characteristic, byte[] value) {
        deliver(characteristic, value);
        ShadowLooper.idleMainLooper();
    }

    private void deliver(UUID characteristic, byte[] value) {
        for (BluetoothGatt gatt : gatts()) {
            if (shadowOf(gatt).isClosed()) continue;
            for (BluetoothGattService service : services) {
                BluetoothGattCharacteristic c = service.getCharacteristic(characteristic);
                // a device notifies only what the app subscribed to in its client configuration
                byte[] config = c == null ? null : c.getDescriptor(sig(0x2902)).getValue();
                if (config == null || config[0] == 0) continue;
                // as the framework delivers a notification: value set, then the callback
                c.setValue(value);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
            }
        }
    }

    public static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }
}
