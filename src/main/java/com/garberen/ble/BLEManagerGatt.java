/*
 * Base for the device screens' GATT clients. Subclasses parse notifications into text and may
 * react to finished writes. setupBLEService must succeed before connectToBLEDevice. Notification
 * and write requests are queued as Runnables and started one at a time; the next starts when the
 * previous one's descriptor or characteristic write callback arrives. Callbacks for any gatt other
 * than mGatt, such as one already replaced or destroyed, are ignored. Results go to the screen
 * through ui, on the main thread.
 */
package com.garberen.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garberen.ARApplication;
import com.garberen.deviceFragments.AbstractDeviceFragment;

import java.util.LinkedList;
import java.util.UUID;

/**
 * A device screen's GATT connection: connects, discovers the services, runs the notification
 * and write requests one at a time, and reports to the screen on the UI thread.
 */
public abstract class BLEManagerGatt {
    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor, 0x2902, which turns
     * notifications on at the device.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final AbstractDeviceFragment mFragment;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LinkedList<Runnable> mRequests = new LinkedList<>();
    /**
     * True while a started request is waiting for its write callback; new requests then only
     * queue.
     */
    private boolean mBusy;
    private BluetoothAdapter mAdapter;
    protected BluetoothGatt mGatt;

    protected BLEManagerGatt(AbstractDeviceFragment fragment) {
        mFragment = fragment;
    }

    public boolean setupBLEService() {
        BluetoothManager manager = (BluetoothManager) ARApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a BluetoothManager or adapter this stays null and connectToBLEDevice later
        // returns false.
        mAdapter = manager == null ? null : manager.getAdapter();
        return mAdapter != null;
    }

    public boolean connectToBLEDevice(final String address) {
        if (mAdapter == null || address == null) return false;
        // The old connection and its queue are dropped before the new connection starts.
        destroy();
        mGatt = mAdapter.getRemoteDevice(address).connectGatt(ARApplication.getContext(), false, mCallback);
        ui(new Runnable() {
            public void run() {
                mFragment.addDebugMessage("connecting to " + address);
            }
        });
        return mGatt != null;
    }

    public void destroy() {
        mRequests.clear();
        mBusy = false;
        // mGatt is cleared before disconnecting so that callbacks still arriving for the old gatt
        // fail the gatt != mGatt tests.
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /** Runs the task on the UI thread while the screen is still shown. */
    protected void ui(final Runnable task) {
        mHandler.post(new Runnable() {
            public void run() {
                if (mFragment.isAdded()) task.run();
            }
        });
    }

    private void request(Runnable request) {
        mRequests.add(request);
        // Starts at once when idle; otherwise the request waits for next().
        if (!mBusy) next();
    }

    private void next() {
        Runnable request = mRequests.poll();
        // An empty queue gives null, which clears mBusy so the following request starts
        // immediately.
        mBusy = request != null;
        if (request != null) request.run();
    }

    /** Asks the device to notify the characteristic's changes. */
    protected void enableNotification(final BluetoothGattCharacteristic chara) {
        request(new Runnable() {
            public void run() {
                mGatt.setCharacteristicNotification(chara, true);
                BluetoothGattDescriptor descriptor = chara.getDescriptor(CLIENT_CONFIG);
                // Without the descriptor no write callback will ever come, so the queue is
                // advanced here to keep later requests from waiting forever.
                if (descriptor == null) {
                    next();
                    return;
                }
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mGatt.writeDescriptor(descriptor);
            }
        });
    }

    protected void write(final BluetoothGattCharacteristic chara, final byte[] value) {
        request(new Runnable() {
            public void run() {
                chara.setValue(value);
                // Completion arrives in onCharacteristicWrite, which calls next().
                mGatt.writeCharacteristic(chara);
            }
        });
    }

    /**
     * The text the screen gets for a notification, or null for none.
     */
    protected abstract String onNotification(BluetoothGattCharacteristic chara, byte[] value);

    /** A write request was done. */
    protected void onWritten(BluetoothGattCharacteristic chara) {
    }

    private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
            if (gatt != mGatt) return;
            ui(new Runnable() {
                public void run() {
                    mFragment.updateConnectionState(newState == BluetoothProfile.STATE_CONNECTED);
                }
            });
            // Discovery results arrive in onServicesDiscovered and go to the screen.
            if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices();
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Callbacks for pending requests will not arrive after a disconnect, so the queue
                // is emptied and a later connection starts idle.
                mRequests.clear();
                mBusy = false;
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            if (gatt != mGatt) return;
            ui(new Runnable() {
                public void run() {
                    mFragment.onGATTServicesFound(gatt.getServices());
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The queue advances whatever the status is, so a failed descriptor write does not
            // block later requests.
            if (gatt == mGatt) next();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic chara, int status) {
            if (gatt != mGatt) return;
            // onWritten runs before the next request starts, so the subclass sees each write
            // finish in order.
            onWritten(chara);
            next();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic chara) {
            if (gatt != mGatt) return;
            // This runs on the Bluetooth callback thread, not the UI thread; only a non-null text
            // is posted to the screen, for example "steps;jumps" from the footpod.
            final String text = onNotification(chara, chara.getValue());
            if (text == null) return;
            ui(new Runnable() {
                public void run() {
                    mFragment.onNewCharaRead(text);
                }
            });
        }
    };
}
