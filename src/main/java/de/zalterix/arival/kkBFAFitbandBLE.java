/*
 * Talks to a fitness band over Bluetooth LE GATT by queuing operations (command codes, descriptor
 * writes, settings and stride packets) and running them one at a time. The queue advances only
 * after the expected callbacks for the running operation arrive. Replies come as 20-byte
 * notifications on the data characteristic; processBandData sorts them by marker bytes and passes
 * them to parsers that build daily, sleep and exercise records for the database or update the
 * settings singleton. The GATT callback drives the flow: connecting triggers service discovery,
 * discovery starts the queue, and notifications and write callbacks feed onOperationFinished.
 */
package de.zalterix.arival;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.garberen.ARApplication;
import com.garberen.data.Database;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class kkBFAFitbandBLE
{


    /**
     * Commands go out through CHARA_DATA_WRITE and the band answers through notifications on
     * CHARA_DATA_NOTIFY; onCharacteristicChanged ignores notifications from any other
     * characteristic. CHARA_TELEPHONY_WRITE carries only the SMS and caller packets.
     */
    public static final UUID CHARA_DATA_WRITE = UUID.fromString("00001530-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARA_DATA_NOTIFY = UUID.fromString("00001520-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARA_TELEPHONY_WRITE = UUID.fromString("00001650-0000-1000-8000-00805f9b34fb");

    /**
     * Both services are looked up on the connected GATT by these UUIDs, so they resolve only after
     * service discovery has succeeded.
     */
    public static final UUID SERVICE_DATA = UUID.fromString("00001500-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_TELEPHONY = UUID.fromString("00001600-0000-1000-8000-00805f9b34fb");

    /**
     * Client characteristic configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it
     * makes the band send notifications. It also serves as the callback UUID of the
     * notification-enable operation, because onDescriptorWrite reports the descriptor's own UUID.
     */
    public static final UUID DESC_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final String TAG = "kkBFAFitbandBLE";

    // Status codes mainly used for the BLE api
    private static final byte CODE_BYTE_EE = (byte)0xEE;
    /**
     * Byte 19 of a reply tags its kind and processBandData branches on these values. 0xFF also
     * marks settings packets in both directions, and twenty of them form the end-of-data code.
     */
    private static final byte CODE_HEADER_SETTINGS_RETURN = (byte)0xFF;
    private static final byte CODE_HEADER_DAILY_DATA = (byte)0xFA;
    private static final byte CODE_HEADER_SLEEP_DATA = (byte)0xFC;
    private static final byte CODE_HEADER_RUN_DATA = (byte)0xFB;

    // Unidentified statuscodes
    private static final byte[] CODE_LINK = { CODE_BYTE_EE, CODE_BYTE_EE, (byte)0xB0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    // Codes
    private static final byte[] CODE_GET_SETTINGS = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, CODE_BYTE_EE, CODE_BYTE_EE };

    // Get Stride
    private static final byte[] CODE_GET_STRIDE = { 82, 69, 71, 85, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Each read request is 20 bytes: a short prefix, zero padding and, in the last byte, the
     * header that processBandData expects in byte 19 of the reply packets of that kind.
     */
    private static final byte[] CODE_GET_ALL_DAILY_DATA = { 68, 65, 73, 76, 89, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, CODE_HEADER_DAILY_DATA };
    private static final byte[] CODE_GET_ALL_RUN_DATA = { 82, 85, 78, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, CODE_HEADER_SETTINGS_RETURN, CODE_HEADER_SETTINGS_RETURN, CODE_HEADER_RUN_DATA };
    private static final byte[] CODE_GET_ALL_SLEEP_DATA = { 83, 76, 69, 69, 80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, CODE_HEADER_SLEEP_DATA };

    /**
     * Sent to erase the band's stored data; processBandData reports the deletion as successful
     * only when the band echoes these exact bytes back.
     */
    private static final byte[] CODE_DELETE_DATA = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, CODE_HEADER_SETTINGS_RETURN, CODE_HEADER_SETTINGS_RETURN, (byte)0xFD };
    /**
     * Twenty 0xFF bytes mark the end of one data kind during a full read; on receiving it the
     * running read operation is made to finish with its next callback.
     */
    private static final byte[] CODE_RETURN_DATA_DONE = { CODE_HEADER_SETTINGS_RETURN, CODE_HEADER_SETTINGS_RETURN, CODE_HEADER_SETTINGS_RETURN, CODE_HEADER_SETTINGS_RETURN, CODE_HEADER_SETTINGS_RETURN, CODE_HEADER_SETTINGS_RETURN, CODE_HEADER_SETTINGS_RETURN, CODE_HEADER_SETTINGS_RETURN, CODE_HEADER_SETTINGS_RETURN, CODE_HEADER_SETTINGS_RETURN, CODE_HEADER_SETTINGS_RETURN, CODE_HEADER_SETTINGS_RETURN, CODE_HEADER_SETTINGS_RETURN, CODE_HEADER_SETTINGS_RETURN, CODE_HEADER_SETTINGS_RETURN, CODE_HEADER_SETTINGS_RETURN, CODE_HEADER_SETTINGS_RETURN, CODE_HEADER_SETTINGS_RETURN, CODE_HEADER_SETTINGS_RETURN, CODE_HEADER_SETTINGS_RETURN };
    /**
     * Static, so every instance reports to the same listeners; a listener stays registered until
     * it is removed.
     */
    private static List<OnDataReadListener> sDataReadListeners = new ArrayList<OnDataReadListener>();

    /**
     * Pending operations in FIFO order; startNextOperation removes the head when it starts it.
     * mCurrentOperation is the one waiting for callbacks, and is null when nothing runs.
     */
    private List<kkBLEOperation> mOperationQueue = new ArrayList<kkBLEOperation>();
    private kkBLEOperation mCurrentOperation = null;
    /**
     * Set by each start method; reply packets for settings, daily, sleep and run data are parsed
     * only while this is TRANSFER_READ_ALL.
     */
    kkBFABluetoothManager.BLE_TransferType mTransferType;
    private int mSleepCountTotal = 0;
    /**
     * Amount added to a sleep run's length for each matching sample, read from the sleep header
     * packet.
     */
    private int mSleepPacketForTime = 0;
    /**
     * Number of speed packets announced by the second exercise summary packet, and the time each
     * speed sample counts for; the exercise entry is stored after the packet whose sub-type is
     * that count plus two.
     */
    private int mCurrentRunPacketCount = 0;
    private int mCurrentExercisePacketForTime = 0;
    /**
     * Per-kind entry counters reset by fetchAllDataFromDevice and sent to listeners as the
     * progress value.
     */
    private int mSleepEntriesRead = 0;
    private int mDailyEntriesRead = 0;
    private int mExerciseEntriesRead = 0;
    /**
     * Record being assembled from the packets of one entry; it is replaced when the next header
     * packet of its kind arrives.
     */
    private kkBFADataCollection mCurrentSleepData;
    /**
     * Run-length list of sleep samples, each entry holding a sample value and its accumulated
     * time.
     */
    private List<kkBFAIntDataArrayEntry> mCurrentSleepArray;
    private kkBFADataCollection mCurrentDailyData;
    private kkBFADataCollection mCurrentExerciseData;
    private List<kkBFAIntDataArrayEntry> mCurrentExerciseSpeedArray;
    /**
     * Shows which kind of data is being parsed; isReadingData reports true while it is anything
     * but OP_NONE.
     */
    private BLE_ReadOperationType mCurrentReadOperationType = BLE_ReadOperationType.OP_NONE;
    /**
     * True when the current sleep or daily record has already been stored or none exists yet, so
     * neither a header packet nor the end-of-data code stores it twice.
     */
    private boolean mLastSleepWritten = false;
    private boolean mLastDailyWritten;
    private boolean mLastExerciseWritten = false;
    /**
     * Set by cancelTransfer and cleared by startTransfer; while set, no operation is dequeued,
     * notifications are dropped and nothing is written to the database.
     */
    private boolean mTransferCanceled = false;
    /**
     * Cleared on every disconnect so that the next connection runs discovery before any queued
     * operation starts.
     */
    private boolean mServicesDiscovered = false;
    private BluetoothGatt mConnectedGatt;
    private kkBFAPhoneStateListener mPhoneStateListener;
    private TelephonyManager mTelephonyManager;
    /**
     * Static flag updated by the call-state listener.
     */
    public static Boolean phoneRinging = false;

    /****************************************************************************************************/
    /********************************************** Constructor *****************************************/
    /****************************************************************************************************/
    public kkBFAFitbandBLE()
    {
        // Registering the listener in the constructor means call-state events arrive for as long
        // as the instance lives, whether or not a band is connected.
        mPhoneStateListener = new kkBFAPhoneStateListener();
        mTelephonyManager = (TelephonyManager)ARApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /****************************************************************************************************/
    /*********************************************** Publics-OUT ****************************************/
    /****************************************************************************************************/

    public boolean isReadingData(){ return mCurrentReadOperationType != BLE_ReadOperationType.OP_NONE; }

    // Add an event listener (callback)
    public static void addOnDataReadListener(OnDataReadListener id)
    {
        // Adding the same listener twice has no effect.
        if( sDataReadListeners.indexOf(id) == -1 )
            sDataReadListeners.add(id);
    }


    // Removes the listener
    public static void removeOnDataReadListener(OnDataReadListener id)
    {
        sDataReadListeners.remove(id);
    }

    // Calls all event listeners
    public static void onDataRead(BLE_DataType dtype, int progressValue, boolean done)
    {
        // progressValue is the running count of entries of that kind; done true with type NONE is
        // sent when the queue runs empty.
        for (OnDataReadListener count : sDataReadListeners)
            count.onDataRead(dtype, progressValue, done);
    }

    // Calls all event listeners
    public static void onAllDataRead(boolean success)
    {
        // Called from processBandData with true when the end-of-data code arrives and nothing is
        // left in the queue.
        for (OnDataReadListener count : sDataReadListeners)
            count.onAllDataRead(success);
    }

    // Calls settings written event listeners
    public static void onSettingsWritten(boolean success)
    {
        for( OnDataReadListener count : sDataReadListeners )
            count.onSettingsWritten(success);
    }


    /****************************************************************************************************/
    /*********************************************** Public in ******************************************/
    /****************************************************************************************************/

    // Start transfer from the band
    // Returns true if the transfer could be started.
    // The transfer progress will be reported using the onDataRead events.
    public boolean startTransfer(kkBFABluetoothManager.BLE_TransferType type)
    {
        // The transfer type and cancel flag are reset before the connection check, so even a call
        // without a connection clears an earlier cancel.
        Log.d(TAG, "startTransfer");
        mTransferType = type;
        mTransferCanceled = false;
        if( mConnectedGatt != null )
        {
            // Only an existing connection is used here; each branch queues its operations and
            // starts them at once because the device is the connected one. Any other transfer type
            // returns false.
            if( type == kkBFABluetoothManager.BLE_TransferType.TRANSFER_READ_ALL )
                return fetchAllDataFromDevice(mConnectedGatt.getDevice()) != null;
            else if( type == kkBFABluetoothManager.BLE_TransferType.TRANSFER_WRITE_SETTINGS )
                return writeSettingsToDevice(mConnectedGatt.getDevice()) != null;
            else if( type == kkBFABluetoothManager.BLE_TransferType.TRANSFER_WRITE_STRIDE )
                return writeStrideToDevice(mConnectedGatt.getDevice()) != null;
        }
        return false;
    }

    // Connects to the device.
    // The btle_GattCallback is called every time the connection state or data changes. By calling
    // this method it will automatically start the data transfer.
    public BluetoothGatt connectToDevice(BluetoothDevice device)
    {
        Log.d(TAG, "connectToDevice");
        // The device is compared by reference, so another BluetoothDevice object for the same band
        // leads to a new connectGatt call.
        if( isConnected() && mConnectedGatt.getDevice() == device)
        {
            return mConnectedGatt;
        }

        // With autoConnect true Android connects when the device becomes available; the callback
        // then runs discovery and the queue.
        return device.connectGatt(ARApplication.getContext(), true, mGattCallback);
    }

    // Writes all settings to the device
    public BluetoothGatt writeSettingsToDevice(BluetoothDevice device)
    {
        BluetoothGatt returnGatt;

        // Dropping queued work and the current operation lets the two settings packets run on
        // their own.
        mOperationQueue.clear();
        mCurrentOperation = null;
        mTransferType = kkBFABluetoothManager.BLE_TransferType.TRANSFER_WRITE_SETTINGS;

        // Write first settings packet
        kkBLEOperation newKkBLEOperation = new kkBLEOperation(SERVICE_DATA, CHARA_DATA_NOTIFY, BLE_OperationType.OP_WRITE_SETTINGS, 1, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, DESC_CLIENT_CHARACTERISTIC_CONFIG);
        // The extra value picks the packet writeSettings builds: 0 for time and user data, 1 for
        // sleep, goal and movement settings. The service, characteristic and code given to the
        // constructor are not used for this operation type.
        newKkBLEOperation.setExtraValue(0);
        addOperationToQueue(newKkBLEOperation);

        // Write second settings packet
        newKkBLEOperation = new kkBLEOperation(SERVICE_DATA, CHARA_DATA_NOTIFY, BLE_OperationType.OP_WRITE_SETTINGS, 1, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, DESC_CLIENT_CHARACTERISTIC_CONFIG);
        newKkBLEOperation.setExtraValue(1);
        addOperationToQueue(newKkBLEOperation);

        // With a live connection to the same device the queue starts now; otherwise a new
        // connection is opened and onConnectionStateChange starts the queue after service
        // discovery.
        if( mConnectedGatt != null && mConnectedGatt.getDevice() == device )
        {
            returnGatt = mConnectedGatt;
            startNextOperation(mConnectedGatt);
        }
        else
            returnGatt =  device.connectGatt(ARApplication.getContext(), true, mGattCallback);
        return returnGatt;
    }

    // Writes the stride lengths to the device
    public BluetoothGatt writeStrideToDevice(BluetoothDevice device)
    {
        BluetoothGatt returnGatt;

        mTransferType = kkBFABluetoothManager.BLE_TransferType.TRANSFER_WRITE_STRIDE;

        mOperationQueue.clear();
        mCurrentOperation = null;

        // Write stride
        kkBLEOperation newKkBLEOperation = new kkBLEOperation(SERVICE_DATA, CHARA_DATA_NOTIFY, BLE_OperationType.OP_WRITE_STRIDE, 1, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, DESC_CLIENT_CHARACTERISTIC_CONFIG);
        // A single stride write; writeStride marks it finished right after writing, so the queue
        // then runs empty and listeners get the done report.
        addOperationToQueue(newKkBLEOperation);

        if( mConnectedGatt != null && mConnectedGatt.getDevice() == device )
        {
            returnGatt = mConnectedGatt;
            startNextOperation(mConnectedGatt);
        }
        else
            returnGatt =  device.connectGatt(ARApplication.getContext(), true, mGattCallback);
        return returnGatt;
    }

    // Queues all read operations and starts them or connects to the device
    public BluetoothGatt fetchAllDataFromDevice(BluetoothDevice device)
    {
        BluetoothGatt returnGatt;

        // Unlike the write methods this appends to the queue without clearing it first.
        mTransferType = kkBFABluetoothManager.BLE_TransferType.TRANSFER_READ_ALL;

        Log.d(TAG, "fetchAllDataFromDevice");
        // Enable notifications for the data characteristic
        kkBLEOperation newKkBLEOperation = new kkBLEOperation(SERVICE_DATA, CHARA_DATA_NOTIFY, BLE_OperationType.OP_DESCRIPTOR_WRITE, 1, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, DESC_CLIENT_CHARACTERISTIC_CONFIG);
        // The constructor's last argument is the callback UUID, so the descriptor UUID that
        // startOperation looks up has to be set separately.
        newKkBLEOperation.setDescriptorUuid(DESC_CLIENT_CHARACTERISTIC_CONFIG);
        addOperationToQueue(newKkBLEOperation);

        // Link Code
        newKkBLEOperation = new kkBLEOperation(SERVICE_DATA, CHARA_DATA_WRITE, BLE_OperationType.OP_CHARACTERISTIC_CHANGE, 5, CODE_LINK, CHARA_DATA_NOTIFY);
        // The link operation needs five notifications starting with two 0xEE bytes before the
        // queue moves on; while another operation runs, processBandData returns false for such
        // packets.
        addOperationToQueue(newKkBLEOperation);

        // Get Stride
        newKkBLEOperation = new kkBLEOperation(SERVICE_DATA, CHARA_DATA_WRITE, BLE_OperationType.OP_CHARACTERISTIC_CHANGE, 1, CODE_GET_STRIDE, CHARA_DATA_NOTIFY);
        addOperationToQueue(newKkBLEOperation);

        // Get Settings Code
        newKkBLEOperation = new kkBLEOperation(SERVICE_DATA, CHARA_DATA_WRITE, BLE_OperationType.OP_CHARACTERISTIC_CHANGE, 1, CODE_GET_SETTINGS, CHARA_DATA_NOTIFY);
        addOperationToQueue(newKkBLEOperation);

        // Counters restart so listener progress begins at one for each data kind.
        mSleepEntriesRead = 0;
        mDailyEntriesRead = 0;
        mExerciseEntriesRead = 0;

        // Daily Data Code
        mLastDailyWritten = true;
        // The 10000 count only keeps the operation open through all packets of that kind; the
        // end-of-data code resets it to one so the next callback finishes it. Marking the last
        // record as written keeps the first header packet from storing a record that was never
        // read.
        newKkBLEOperation = new kkBLEOperation(SERVICE_DATA, CHARA_DATA_WRITE, BLE_OperationType.OP_CHARACTERISTIC_CHANGE, 10000, CODE_GET_ALL_DAILY_DATA, CHARA_DATA_NOTIFY);
        addOperationToQueue(newKkBLEOperation);

        // Get Sleep Data Code
        mLastSleepWritten = true;
        newKkBLEOperation = new kkBLEOperation(SERVICE_DATA, CHARA_DATA_WRITE, BLE_OperationType.OP_CHARACTERISTIC_CHANGE, 10000, CODE_GET_ALL_SLEEP_DATA, CHARA_DATA_NOTIFY);
        addOperationToQueue(newKkBLEOperation);

        // Get Run Data Code
        newKkBLEOperation = new kkBLEOperation(SERVICE_DATA, CHARA_DATA_WRITE, BLE_OperationType.OP_CHARACTERISTIC_CHANGE, 10000, CODE_GET_ALL_RUN_DATA, CHARA_DATA_NOTIFY);
        addOperationToQueue(newKkBLEOperation);

        // Connect to gatt
        Log.i(TAG, "connectToDevice: connecting to Gatt");
        if( mConnectedGatt != null && mConnectedGatt.getDevice() == device )
        {
            returnGatt = mConnectedGatt;
            startNextOperation(mConnectedGatt);
        }
        else
            returnGatt =  device.connectGatt(ARApplication.getContext(), true, mGattCallback);

        return returnGatt;
    }

    public boolean isConnected()
    {
        return mConnectedGatt != null;
    }

    public void disconnectDevice()
    {
       // Closing the client ends the band link; the queue is emptied so a later connection starts
       // without stale operations.
       mCurrentReadOperationType = BLE_ReadOperationType.OP_NONE;
        // Empty queue
        mOperationQueue.clear();

        if( mConnectedGatt != null )
        {
            mConnectedGatt.close();
            mConnectedGatt = null;
            // no disconnect callback follows, so the next connection discovers its services here
            mServicesDiscovered = false;
        }
    }

    public void cancelTransfer()
    {
        // The current operation is left as it is, but with the flag set startNextOperation
        // dequeues nothing and notifications are ignored until startTransfer clears it.
        mTransferCanceled = true;
        mCurrentReadOperationType = BLE_ReadOperationType.OP_NONE;
        mOperationQueue.clear();
    }


    /****************************************************************************************************/
    /*********************************************** BLE - Data read ************************************/
    /****************************************************************************************************/

    // If an operation is complete and the callback has been called as often as expected, the
    // next operation will be started.
    private void onOperationFinished(BluetoothGatt gatt, BLE_OperationType btleOperationType, UUID characteristicUUID)
    {
        // A callback whose type differs from the running operation is ignored. Characteristic
        // operations must also match the callback UUID and count down to zero. Descriptor
        // operations advance on the first matching callback, whatever its status. Settings and
        // stride writes advance on every callback.
        Log.i(TAG,"onOperationFinished. opType, uuid: " +btleOperationType.toString() + ", " + characteristicUUID.toString());
        // Callbacks of another type than the running operation are ignored, so a stray write
        // confirmation cannot advance a read.
        if( mCurrentOperation != null && mCurrentOperation.getOperationType() == btleOperationType )
        {

            if( (btleOperationType == BLE_OperationType.OP_CHARACTERISTIC_CHANGE || btleOperationType == BLE_OperationType.OP_CHARACTERISTIC_READ || btleOperationType == BLE_OperationType.OP_CHARACTERISTIC_WRITE) )
            {
                // Because the UUID test comes first, notifications from other characteristics
                // leave the operation's counter untouched.
                if( mCurrentOperation.getCallbackUuid().equals(characteristicUUID) && mCurrentOperation.onOperationFinished() )
                    startNextOperation(gatt);
            }
            else if( btleOperationType == BLE_OperationType.OP_DESCRIPTOR_WRITE )
            {
                if( mCurrentOperation.getCallbackUuid().equals(characteristicUUID) )
                    startNextOperation(gatt);
            }
            else if( btleOperationType == BLE_OperationType.OP_WRITE_SETTINGS || btleOperationType == BLE_OperationType.OP_WRITE_STRIDE )
            {
                mCurrentOperation.onOperationFinished();
                startNextOperation(gatt);
            }
        }
    }


    private void startNextOperation(BluetoothGatt gatt)
    {
        // Clearing the current operation first means a late callback for it finds null and is
        // ignored.
        mCurrentOperation = null;
        if(mTransferCanceled == false && mOperationQueue.size() > 0)
        {
            // Get the operation and remove it from the queue
            mCurrentOperation = mOperationQueue.get(0);
            mOperationQueue.remove(0);

            if( startOperation(gatt, mCurrentOperation) == false )
            {
                // Failed to start operation.
                Handler handler = new Handler(Looper.getMainLooper());
                // Toasts need a thread with a looper, so the message is posted to the main looper
                // with a one-second delay.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(ARApplication.getContext(), R.string.msg_ble_operation_failed, Toast.LENGTH_SHORT).show();
                    }
                }, 1000);
            }
        }
        else
        {
            // Mark the operation as complete
            mCurrentReadOperationType = BLE_ReadOperationType.OP_NONE;
            // An empty or canceled queue ends the transfer: the read state returns to OP_NONE and
            // listeners receive done with type NONE.
            onDataRead(BLE_DataType.NONE, 0, true);
        }
    }


    // Starts the given operation. Returns true if it could be started
    private boolean startOperation(BluetoothGatt gatt, kkBLEOperation operation)
    {
        boolean returnVal = false;

        Log.i(TAG, "Starting operation: " + operation.getOperationType().name() + ", " + Arrays.toString(operation.getCode()));
        // The code bytes are written to the characteristic; the result only says whether Android
        // accepted the write request, and the band's reply arrives later as a notification.
        if( operation.getOperationType() == BLE_OperationType.OP_CHARACTERISTIC_CHANGE )
        {
            BluetoothGattService bluetoothService = gatt.getService(operation.getServiceUuid());
            if( bluetoothService != null )
            {
                BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(operation.getCharacteristicUuid());
                if( characteristic != null )
                {
                    characteristic.setValue(operation.getCode());
                    returnVal = gatt.writeCharacteristic(characteristic);
                }

            }
        }
        else if( operation.getOperationType() == BLE_OperationType.OP_DESCRIPTOR_WRITE )
        {
            BluetoothGattService bluetoothService = gatt.getService(operation.getServiceUuid());
            if( bluetoothService != null )
            {
                BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(operation.getCharacteristicUuid());


                if( characteristic != null)
                {
                    // Notifications are enabled on the local side first; the descriptor write then
                    // asks the band to send them, and onDescriptorWrite advances the queue.
                    boolean res = gatt.setCharacteristicNotification(characteristic, true);
                    if( res )
                    {
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(operation.getDescriptorUuid());
                        if( descriptor != null )
                        {
                            descriptor.setValue(operation.getCode());
                            returnVal = gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }
        }
        else if( operation.getOperationType() == BLE_OperationType.OP_WRITE_SETTINGS )
        {
            // Settings and stride packets are built at start time from kkBFASettings, so values
            // changed while the operation waits in the queue are still sent.
            returnVal = writeSettings(operation.getExtraValue());
        }
        else if( operation.getOperationType() == BLE_OperationType.OP_WRITE_STRIDE )
        {
            returnVal = writeStride();
        }

        return returnVal;
    }

    // Deletes all data from the device
    public void clearDataOnDevice()
    {
        // Appends the delete request and starts the queue head at once, replacing whatever
        // operation was waiting for callbacks. Without a connection listeners get a DELETE report
        // straight away.
        if( mConnectedGatt != null )
        {
            // Delete Data Code
            kkBLEOperation newKkBLEOperation = new kkBLEOperation(SERVICE_DATA, CHARA_DATA_WRITE, BLE_OperationType.OP_CHARACTERISTIC_CHANGE, 1, CODE_DELETE_DATA, CHARA_DATA_NOTIFY);
            newKkBLEOperation.setDescriptorUuid(DESC_CLIENT_CHARACTERISTIC_CONFIG);
            addOperationToQueue(newKkBLEOperation);

            startNextOperation(mConnectedGatt);
        }
        else
            onDataRead(BLE_DataType.DELETE, 0, true);
    }

    // Adds an operation to the queue
    private void addOperationToQueue(kkBLEOperation newKkBLEOperation)
    {
        mOperationQueue.add(newKkBLEOperation);
    }


    // Writes all settings to the device.
    // packet: 0 -> packet 1, 1 -> packet 2
    public boolean writeSettings(int packet)
    {
        // onCharacteristicWrite recognises these writes by 0xFF in byte 19 and packet index 0 or 1
        // in byte 18, and passes them to onOperationFinished as settings writes.
        if( mConnectedGatt != null )
        {
            BluetoothGattService bluetoothService = mConnectedGatt.getService(SERVICE_DATA);
            BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(CHARA_DATA_WRITE);

            if( characteristic != null )
            {
                // Send settings
                if( packet == 0 )
                {
                    byte [] data = new byte[20];

                    data[0] = (byte)'S';
                    data[1] = (byte)'E';
                    data[2] = (byte)'T';
                    Calendar calendar = Calendar.getInstance();
                    // The year goes out as an offset from 2000 and Calendar's zero-based month is
                    // shifted to 1 to 12; all date and time fields use the phone's local time
                    // zone.
                    data[3] = (byte)(calendar.get(Calendar.YEAR)-2000);
                    data[4] = (byte)(calendar.get(Calendar.MONTH)+1);
                    data[5] = (byte)calendar.get(Calendar.DAY_OF_MONTH);
                    data[6] = (byte)calendar.get(Calendar.HOUR_OF_DAY);
                    data[7] = (byte)calendar.get(Calendar.MINUTE);
                    data[8] = (byte)calendar.get(Calendar.SECOND);
                    // Flags are one byte each: 1 means 24-hour time, metric units and male.
                    data[9] = (byte)(kkBFASettings.getInstance().timeFormat == kkBFAEnums.timeFormat.H24 ? 1 : 0);
                    data[10] = 0x0a;
                    data[11] = (byte)(kkBFASettings.getInstance().unitSystem == kkBFAEnums.unitSystem.METRIC ? 1 : 0);
                    data[12] = (byte)(kkBFASettings.getInstance().userGender == kkBFAEnums.gender.MALE ? 1 : 0);
                    data[13] = (byte)kkBFASettings.getInstance().userAge;
                    // Height is truncated to whole centimetres and cut to one byte.
                    int value = (int)(kkBFASettings.getInstance().getUserHeightCM());
                    data[14] = (byte)value;
                    value = (byte)(int)(kkBFASettings.getInstance().getUserWeightKG());
                    data[15] = (byte)(value & 0xFF);
                    data[16] = (byte)(value & 0xFF00);
                    data[17] = (byte)(kkBFASettings.getInstance().moveTimeEnabled ? 1 :0);
                    // 0x00 == first packet
                    data[18] = (byte)0;

                    // 0xFF == settings packet
                    data[19] = (byte)0xFF;

                    characteristic.setValue(data);
                    return mConnectedGatt.writeCharacteristic(characteristic);
                }
                else if( packet == 1 )
                {
                    byte [] data = new byte[20];

                    data[0] = (byte)'S';
                    data[1] = (byte)'E';
                    data[2] = (byte)'T';
                    boolean sleep_mode_auto = kkBFASettings.getInstance().getSleepMode() == kkBFAEnums.sleepMode.AUTO;
                    boolean alarm_enabled = kkBFASettings.getInstance().alarmEnabled;
                    boolean vibration_enabled = kkBFASettings.getInstance().vibrationEnabled;
                    boolean date_ddmm = kkBFASettings.getInstance().dateFormat == kkBFAEnums.dateFormat.DDMM;
                    // Bit flags in byte 3: 0x80 manual sleep mode, 0x40 alarm off, 0x20 vibration
                    // off, 0x10 day-before-month dates; processReceivedSettingsData reads the same
                    // bits back.
                    data[3] = (byte)0;
                    if( sleep_mode_auto == false )
                        data[3] |= 0x80;

                    if( alarm_enabled == false )
                        data[3] |= 0x40;

                    if( vibration_enabled == false )
                        data[3] |= 0x20;

                    if( date_ddmm == true )
                        data[3] |= 0x10;

                    // Times of day are minutes since midnight split into hour and minute bytes,
                    // e.g. 1350 becomes 22 and 30.
                    int value = kkBFASettings.getInstance().getSleepToBed();
                    data[4] = (byte)(value / 60);
                    data[5] = (byte)(value % 60);
                    value = kkBFASettings.getInstance().getSleepWakeup();
                    data[6] = (byte)(value / 60);
                    data[7] = (byte)(value % 60);
                    data[8] = (byte)kkBFASettings.getInstance().getSleepWindow();
                    value = kkBFASettings.getInstance().getSleepTarget();
                    data[9] = (byte)(value / 60);
                    data[10] = (byte)(value % 60);
                    value = kkBFASettings.getInstance().getGoalSteps();
                    // Goal steps go out as three little-endian bytes, e.g. 10000 = 0x002710
                    // becomes 0x10, 0x27, 0x00; calories use two bytes.
                    data[11] = (byte)(value & 0x000000FF);
                    data[12] = (byte)((value & 0x0000FF00) >> 8);
                    data[13] = (byte)((value & 0x00FF0000) >> 16);
                    value = kkBFASettings.getInstance().getGoalCalories();
                    data[14] = (byte)(value & 0x000000FF);
                    data[15] = (byte)((value & 0x0000FF00) >> 8);

                    // Movement Time
                    value = kkBFASettings.getInstance().moveTime;
                    // Movement time is clamped to 0..299 minutes so the hour byte stays below 5,
                    // e.g. 90 is sent as 1 and 30.
                    if( value < 0 )
                        value = 0;
                    else if( value > 5*60 -1 )
                        value = 5*60 -1;
                    data[16] = (byte)(value/60);
                    data[17] = (byte)(value%60);

                    // 0x01 == second packet
                    data[18] = (byte)0x01;

                    // 0xFF == settings packet
                    data[19] = (byte)0xFF;

                    characteristic.setValue(data);
                    return mConnectedGatt.writeCharacteristic(characteristic);
                }
            }
        }
        return false;
    }

    // Writes the walk and run stride to the device.
    public boolean writeStride()
    {


        boolean returnVal = true;
        if( mConnectedGatt != null )
        {
            BluetoothGattService bluetoothService = mConnectedGatt.getService(SERVICE_DATA);
            BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(CHARA_DATA_WRITE);

            if (characteristic != null)
            {
                // 'R E G U' header, walk stride, run stride, rest reserved
                byte[] data = {82, 69, 71, 85, (byte) kkBFASettings.getInstance().walkStride, (byte) kkBFASettings.getInstance().runStride, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                characteristic.setValue(data);
                returnVal = mConnectedGatt.writeCharacteristic(characteristic);

                // Marking the operation finished right after the write request moves the queue on
                // without waiting for the band; the later acknowledgement then finds no stride
                // operation running and is ignored unless another one has started.
                onOperationFinished(mConnectedGatt, BLE_OperationType.OP_WRITE_STRIDE, DESC_CLIENT_CHARACTERISTIC_CONFIG);
            }
        }
        return returnVal;
    }

    // Processes incoming bluetooth data
    private boolean processBandData(BluetoothGattCharacteristic characteristic)
    {
        // true tells onCharacteristicChanged to count the packet toward the running operation;
        // false leaves the count unchanged.
        boolean returnVal = true;

        if( mTransferCanceled == false )
        {
            byte []value = characteristic.getValue();
            if( value != null )
            {
                // Link end
                if( value[0] == CODE_BYTE_EE && value[1] == CODE_BYTE_EE )
                {
                    if (mCurrentOperation.getCode().equals(CODE_LINK))
                        Log.d("break", "break");
                    else
                        returnVal = false;

                }

                // Done reading data
                else if( Arrays.equals(value, CODE_RETURN_DATA_DONE) && mTransferType == kkBFABluetoothManager.BLE_TransferType.TRANSFER_READ_ALL )
                {
                    // Setting the count to one makes the true return value finish the running read
                    // operation at once. The last sleep or daily record is stored here because no
                    // later header packet will trigger it, and when nothing is queued after this
                    // kind, listeners learn that the whole read succeeded.
                    mCurrentOperation.setExpectedCallbackCount(1);
                    Log.i(TAG, "CODE_RETURN_DATA_DONE!");
                    // Write last sleep data
                    if( mCurrentReadOperationType == BLE_ReadOperationType.OP_READING_SLEEP && mLastSleepWritten == false )
                    {
                        writeCurrentSleepDataToDB();
                        mCurrentReadOperationType = BLE_ReadOperationType.OP_READING_OTHER;
                    }
                    else if( mCurrentReadOperationType == BLE_ReadOperationType.OP_READING_DAILY && mLastDailyWritten == false )
                    {
                        writeCurrentDailyDataToDB();
                        mCurrentReadOperationType = BLE_ReadOperationType.OP_READING_OTHER;
                    }

                    // Inform about all data read, once the last kind is done
                    if( mOperationQueue.isEmpty() )
                        onAllDataRead(true);
                }

                // Delete Code
                else if( mCurrentOperation != null && mCurrentOperation.getCode() == CODE_DELETE_DATA )
                {
                    // Any reply while the delete operation runs ends it; done is true only when
                    // the reply equals the delete code.
                    mCurrentReadOperationType = BLE_ReadOperationType.OP_READING_OTHER;
                    onDataRead(BLE_DataType.DELETE, 0, Arrays.equals(value, CODE_DELETE_DATA));
                }
                else
                {
                    // Byte 18 carries the sub-type or packet index and byte 19 the kind header.
                    byte type = value[19];


                    // Settings replies have 0xEE in both bytes 18 and 19; the operation finishes
                    // only on a settings packet whose sub-type is not 0 or 1.
                    if( value[18] == CODE_BYTE_EE && type == CODE_BYTE_EE && mTransferType == kkBFABluetoothManager.BLE_TransferType.TRANSFER_READ_ALL )
                    {
                        mCurrentReadOperationType = BLE_ReadOperationType.OP_READING_SETTINGS;
                       returnVal = processReceivedSettingsData(value);
                    }
                    else if( value[0] == 82 && value[1] == 69 && value[2] == 71 && value[3] == 85 )
                    {
                        // Both a stride reply and a stride write acknowledgement start with the
                        // same four bytes; zeros in bytes 4 and 5 mark a reply to the read
                        // request, anything else the echo of written strides.
                        if( value[4] == 0 && value[5] == 0 )
                        {
                            // Stride received
                            if( mCurrentOperation.getCode() == CODE_GET_STRIDE )
                                returnVal = processReceivedStrideData(value);
                        }
                        else
                        {
                            // Stride write acknowledged
                            onOperationFinished(mConnectedGatt, BLE_OperationType.OP_WRITE_STRIDE, DESC_CLIENT_CHARACTERISTIC_CONFIG);
                        }
                    }
                    else if( type == CODE_HEADER_RUN_DATA && mTransferType == kkBFABluetoothManager.BLE_TransferType.TRANSFER_READ_ALL )
                    {
                        // The run and daily parsers return nothing, so each of their packets
                        // counts down the operation; the sleep parser returns false, so sleep
                        // packets never do.
                        mCurrentReadOperationType = BLE_ReadOperationType.OP_READING_EXERCISE;
                        processReceivedRunData(value);
                    }
                    else if( type == CODE_HEADER_SLEEP_DATA && mTransferType == kkBFABluetoothManager.BLE_TransferType.TRANSFER_READ_ALL )
                    {
                        mCurrentReadOperationType = BLE_ReadOperationType.OP_READING_SLEEP;
                        returnVal = processReceivedSleepData(value);
                    }
                    else if( type == CODE_HEADER_DAILY_DATA && mTransferType == kkBFABluetoothManager.BLE_TransferType.TRANSFER_READ_ALL )
                    {
                        mCurrentReadOperationType = BLE_ReadOperationType.OP_READING_DAILY;
                        processReceivedDailyData(value);
                    }
                    else if( type == CODE_HEADER_SETTINGS_RETURN && value[18] == 0 )
                    {
                        // A settings acknowledgement with packet index 0 finishes a settings
                        // write; onCharacteristicWrite can finish it as well.
                        onOperationFinished(mConnectedGatt, BLE_OperationType.OP_WRITE_SETTINGS, DESC_CLIENT_CHARACTERISTIC_CONFIG);
                    }
                }
            }
        }
        return returnVal;
    }

    // Reads received StrideData from the  band
    private boolean processReceivedStrideData(byte[] value)
    {
        // Walk and run stride are single unsigned bytes at indexes 6 and 7.
        kkBFASettings.getInstance().walkStride = getUIntFromByteArray(value, 6, 1);
        kkBFASettings.getInstance().runStride = getUIntFromByteArray(value, 7, 1);
        return true;
    }

    // Reads received DailyData from the  band
    private void processReceivedDailyData(byte[]value)
    {
        // Index 0 starts a new day's summary; any other value is an hourly packet whose two
        // consecutive hours are appended to the current day's arrays.
        int packetType = getUIntFromByteArray(value, 18, 1);
        if( packetType == 0 )
        {
            ++mDailyEntriesRead;
            onDataRead(BLE_DataType.DAILY, mDailyEntriesRead, false);

            // The previous day is stored when the next day's header arrives; the last day is
            // stored on the end-of-data code.
            if( mLastDailyWritten == false && mCurrentDailyData != null )
                writeCurrentDailyDataToDB();

            mLastDailyWritten = false;

            mCurrentDailyData = new kkBFADataCollection();

            int day = getUIntFromByteArray(value, 0, 1);
            int month = getUIntFromByteArray(value, 1, 1);
            int year = getUIntFromByteArray(value, 2, 1);

            Calendar cal = Calendar.getInstance();
            // Dates are built at midnight GMT and stored as seconds since the epoch.
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            // the day itself, so a day read again matches its stored row
            cal.set(year + 2000, month - 1, day, 0, 0, 0);
            mCurrentDailyData.setData("date_recorded", cal.getTimeInMillis()/1000, kkBFAEnums.unitType.NONE);

            // Steps, distance in metres and calories are three-byte little-endian values.
            int value2 = getUIntFromByteArray(value, 3, 3);
            mCurrentDailyData.setData(kkBFADailyDataHelper.DB_FIELDS.steps.name(), value2, kkBFAEnums.unitType.NONE);

            value2 = getUIntFromByteArray(value, 6, 3);
            mCurrentDailyData.setData(kkBFADailyDataHelper.DB_FIELDS.distance.name(), value2, kkBFAEnums.unitType.LENGTH_M);

            value2 = getUIntFromByteArray(value, 9, 3);
            mCurrentDailyData.setData(kkBFADailyDataHelper.DB_FIELDS.calories.name(), value2, kkBFAEnums.unitType.NONE);

            // Unknown field
            value2 = getUIntFromByteArray(value, 12, 1);

            // Active and inactive time arrive as minute then hour and are stored as total minutes,
            // e.g. 30 and 2 give 150.
            Integer minutes = getUIntFromByteArray(value, 13, 1);
            Integer hours = getUIntFromByteArray(value, 14, 1);
            mCurrentDailyData.setData(kkBFADailyDataHelper.DB_FIELDS.active_time.name(), hours*60 + minutes, kkBFAEnums.unitType.NONE);

            minutes = getUIntFromByteArray(value, 15, 1);
            hours = getUIntFromByteArray(value, 16, 1);
            mCurrentDailyData.setData(kkBFADailyDataHelper.DB_FIELDS.inactive_time.name(), hours*60 + minutes, kkBFAEnums.unitType.NONE);

        }
        else
        {
            // Hour of the first entry in this packet
            int hours = getUIntFromByteArray(value, 8, 1);
            // Byte 8 sits between the two hourly entries in bytes 0 to 7 and 9 to 16; packets
            // whose hour is above 24 are dropped.
            if( hours <= 24 )
            {
                int step1 = getUIntFromByteArray(value, 0, 2);
                int distance1 = getUIntFromByteArray(value, 2, 4);
                int calories1 = getUIntFromByteArray(value, 6, 2);

                // Values above these limits are stored as 0.
                if( step1 > 50000 )
                    step1 = 0;
                if( calories1 > 10000 )
                    calories1 = 0;
                if( distance1 > 30000 )
                    distance1 = 0;

                int step2 = getUIntFromByteArray(value, 9, 2);
                int distance2 = getUIntFromByteArray(value, 11, 4);
                int calories2 = getUIntFromByteArray(value, 15, 2);
                if( step2 > 50000 )
                    step2 = 0;
                if( calories2 > 10000 )
                    calories2 = 0;
                if( distance2 > 30000 )
                    distance2 = 0;

                // All three arrays are kept as text lists like [0,12,40]; whether they are new is
                // taken from the step array, except that the distance text checks its own field.
                kkBFADataObject currentSteps = mCurrentDailyData.getData(kkBFADailyDataHelper.DB_FIELDS.step_array.name());

                boolean emptyArray = currentSteps == null;

                String stepString = emptyArray ? "[" : currentSteps.getStringData().toString();
                currentSteps = mCurrentDailyData.getData(kkBFADailyDataHelper.DB_FIELDS.calories_array.name());
                String calorieString = emptyArray ? "[" : currentSteps.getStringData().toString();
                currentSteps = mCurrentDailyData.getData(kkBFADailyDataHelper.DB_FIELDS.distance_array.name());
                String distanceString = currentSteps == null ? "[" : currentSteps.getStringData().toString();

                if( emptyArray == true )
                {
                    // Fill up hours from 0 to current hour with 0 data.
                    if( hours > 0 )
                    {
                        // For a first packet at hour 6 each list starts as [0,0,0,0,0,0, so the
                        // two new values land at positions 6 and 7.
                        for( int n = 0; n < hours; ++n )
                        {
                            stepString += "0,";
                            calorieString += "0,";
                            distanceString += "0,";
                        }
                    }
                }
                else
                {
                    // Replace the array closing bracket by a comma
                    stepString = stepString.replace(']', ',');
                    calorieString = calorieString.replace(']', ',');
                    distanceString = distanceString.replace(']', ',');
                }

                // The two values are appended and the bracket closed again, e.g. an existing [0,5]
                // turns into [0,5, and then [0,5,120,80] for steps 120 and 80.
                stepString += step1;
                stepString += ",";
                stepString += step2;
                stepString += "]";

                calorieString += calories1;
                calorieString += ",";
                calorieString += calories2;
                calorieString += "]";

                distanceString += distance1;
                distanceString += ",";
                distanceString += distance2;
                distanceString += "]";

                mCurrentDailyData.setData(kkBFADailyDataHelper.DB_FIELDS.step_array.name(), stepString, kkBFAEnums.unitType.ARRAY_INT);
                mCurrentDailyData.setData(kkBFADailyDataHelper.DB_FIELDS.calories_array.name(), calorieString, kkBFAEnums.unitType.ARRAY_INT);
                mCurrentDailyData.setData(kkBFADailyDataHelper.DB_FIELDS.distance_array.name(), distanceString, kkBFAEnums.unitType.ARRAY_INT);
            }
        }
    }

    // Read received RunData from the  band
    private void processReceivedRunData(byte[]value)
    {
        // Byte 18 is the run packet's sub-type: 0 header, 1 and 2 summaries, higher values speed
        // samples.
        int subType = getUIntFromByteArray(value, 18, 1);
        int unknown = getUIntFromByteArray(value, 17, 1);
        if( subType == 0 )
        {
            ++mExerciseEntriesRead;
            onDataRead(BLE_DataType.EXERCISE, mExerciseEntriesRead, false);

            // A new exercise record replaces the previous one; it is stored only by
            // writeExerciseDataToDB, not by this header.
            mCurrentExerciseData = new kkBFADataCollection();
            // Start and end times
            int seconds = getUIntFromByteArray(value, 0, 1);
            int minute = getUIntFromByteArray(value, 1, 1);
            int hour = getUIntFromByteArray(value, 2, 1);
            int day = getUIntFromByteArray(value, 3, 1);
            int month = getUIntFromByteArray(value, 4, 1);
            int year = getUIntFromByteArray(value, 5, 1);

            int seconds2 = getUIntFromByteArray(value, 6, 1);
            int minute2 = getUIntFromByteArray(value, 7, 1);
            int hour2 = getUIntFromByteArray(value, 8, 1);
            int day2 = getUIntFromByteArray(value, 9, 1);
            int month2 = getUIntFromByteArray(value, 10, 1);
            int year2 = getUIntFromByteArray(value, 11, 1);

            Calendar cal = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();

            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            cal2.setTimeZone(TimeZone.getTimeZone("GMT"));

            // Start and end arrive as second, minute, hour, day, month and year-since-2000 and are
            // stored as GMT seconds since the epoch.
            cal.set(year + 2000, month - 1, day, hour, minute, seconds);
            cal2.set(year2 + 2000, month2 - 1, day2, hour2, minute2, seconds2);
            mCurrentExerciseData.setData("date_recorded", cal.getTimeInMillis()/1000, kkBFAEnums.unitType.NONE);
            mCurrentExerciseData.setData("date_recorded_end", cal2.getTimeInMillis()/1000, kkBFAEnums.unitType.NONE);
        }
        else if( subType == 1 )
        {


            kkBFADataCollection currEntry = mCurrentExerciseData;
            if( currEntry != null )
            {
                // Duration: hour[0], minute[1], second[2], steps[9]-[12], distance[13]-[16]
                int hour = getUIntFromByteArray(value, 0, 1);
                int minute = getUIntFromByteArray(value, 1, 1);
                int seconds = getUIntFromByteArray(value, 2, 1);
                // Duration is stored in seconds, e.g. 1, 5 and 30 give 3930.
                currEntry.setData(kkBFAExerciseDataHelper.DB_FIELDS.duration.name(), hour * 60 * 60 + minute * 60 + seconds,kkBFAEnums.unitType.NONE);

                // Steps are four little-endian bytes from index 9.
                int value2 = getUIntFromByteArray(value, 9, 4);
                currEntry.setData(kkBFAExerciseDataHelper.DB_FIELDS.steps.name(), value2, kkBFAEnums.unitType.NONE);

                value2 = getUIntFromByteArray(value, 13, 4);
                // Distance arrives in metres and is stored in kilometres, e.g. 4250 becomes 4.25.
                currEntry.setData(kkBFAExerciseDataHelper.DB_FIELDS.distance.name(), value2/1000.0, kkBFAEnums.unitType.LENGTH_KM);

            }
        }
        else if( subType == 2 )
        {

            kkBFADataCollection currEntry = mCurrentExerciseData;
            if( currEntry != null )
            {
                // Calories are four little-endian bytes from index 0.
                int value2 = getUIntFromByteArray(value, 0, 4);
                currEntry.setData(kkBFAExerciseDataHelper.DB_FIELDS.calories.name(), value2, kkBFAEnums.unitType.NONE);

                value2 = getUIntFromByteArray(value, 4, 2);
                // Average speed is sent in tenths, e.g. 87 becomes 8.7.
                currEntry.setData(kkBFAExerciseDataHelper.DB_FIELDS.avg_speed.name(), value2 / 10.0, kkBFAEnums.unitType.LENGTH_KM);

                mCurrentRunPacketCount = getUIntFromByteArray(value, 8, 1);
                mCurrentExercisePacketForTime = getUIntFromByteArray(value, 9, 1);
                // With no speed packets announced the record is stored now with an empty speed
                // list; otherwise a fresh list collects the samples.
                if (mCurrentRunPacketCount == 0) {
                    mCurrentExerciseSpeedArray = null;
                    writeExerciseDataToDB();
                } else
                    mCurrentExerciseSpeedArray = new ArrayList<kkBFAIntDataArrayEntry>();
            }
        }
        else
        {
            // Speed values, merged into [value, time] runs

            byte[] fetchedData = Arrays.copyOfRange(value, 0, 16);

            kkBFAIntDataArrayEntry currEntry = null;
            // A later packet continues the last run from its own first sample on.
            int first = 0;
            if( mCurrentExerciseSpeedArray.size() > 0 )
                currEntry = mCurrentExerciseSpeedArray.get(mCurrentExerciseSpeedArray.size() - 1);
            else
            {
                currEntry = new kkBFAIntDataArrayEntry(fetchedData[0], mCurrentExercisePacketForTime);
                mCurrentExerciseSpeedArray.add(currEntry);
                first = 1;
            }


            // Bytes 0 to 15 are speed samples merged into runs: with time 2 per sample, samples
            // 5,5,5,7 give [5,6] and [7,2], and a run from the previous packet grows when its
            // value repeats.
            for( int n = first; n < 16; ++n )
            {
                // Entries with value 26 are skipped
                if( fetchedData[n] != 26 )
                {
                    if( fetchedData[n] == currEntry.intValue1 )
                    {
                        currEntry.intValue2 += mCurrentExercisePacketForTime;
                    }
                    else
                    {
                        currEntry = new kkBFAIntDataArrayEntry(fetchedData[n], mCurrentExercisePacketForTime);
                        mCurrentExerciseSpeedArray.add(currEntry);
                    }
                }
            }
            // Speed packets use sub-types from 3 upward, so with a count of 2 the record is stored
            // after sub-type 4.
            if (subType == mCurrentRunPacketCount+2)
                writeExerciseDataToDB();

        }
    }

    // Read received SleepData from the  band
    private boolean processReceivedSleepData(byte[]value)
    {
        // Byte 18 is the sleep sub-type: 0 header, 1 summary durations, anything else movement
        // samples.
        int subType = getUIntFromByteArray(value, 18, 1);
        if( subType == 0 )
        {
            // Write old data (do not write last sleep, this is done on receiving the DONE code)
            if( mLastSleepWritten == false )
                writeCurrentSleepDataToDB();

            // Clearing the written flag marks the new record as pending for the next header or the
            // end-of-data code.
            ++mSleepEntriesRead;
            mLastSleepWritten = false;
            onDataRead(BLE_DataType.SLEEP, mSleepEntriesRead, false);

            mCurrentSleepData = new kkBFADataCollection();
            mCurrentSleepArray = new ArrayList<kkBFAIntDataArrayEntry>();

            // Total Sleep count
            mSleepCountTotal = getUIntFromByteArray(value, 11, 2);
            // Single entry counter
            mSleepPacketForTime = getUIntFromByteArray(value, 13, 1);

            // Start and end times
            Integer minute = getUIntFromByteArray(value, 0, 1);
            Integer hour = getUIntFromByteArray(value, 1, 1);
            Integer day = getUIntFromByteArray(value, 2, 1);
            Integer month = getUIntFromByteArray(value, 3, 1);
            Integer year = getUIntFromByteArray(value, 4, 1);

            Integer minute2 = getUIntFromByteArray(value, 5, 1);
            Integer hour2 = getUIntFromByteArray(value, 6, 1);
            Integer day2 = getUIntFromByteArray(value, 7, 1);
            Integer month2 = getUIntFromByteArray(value, 8, 1);
            Integer year2 = getUIntFromByteArray(value, 9, 1);

            Calendar cal = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();

            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            cal2.setTimeZone(TimeZone.getTimeZone("GMT"));

            // Sleep times have minute resolution; seconds are set to 0 and the result stored as
            // GMT seconds since the epoch.
            cal.set(year + 2000, month - 1, day, hour, minute, 0);
            cal2.set(year2 + 2000, month2 - 1, day2, hour2, minute2, 0);
            mCurrentSleepData.setData("date_recorded", cal.getTimeInMillis()/1000, kkBFAEnums.unitType.NONE);
            mCurrentSleepData.setData("date_recorded_end", cal2.getTimeInMillis()/1000, kkBFAEnums.unitType.NONE);
        }
        else if( subType == 1 )
        {
            Integer minute, hour;

            // Total Sleeptime
            minute = getUIntFromByteArray(value, 0, 1);
            hour = getUIntFromByteArray(value, 1, 1);
            // Each duration arrives as minute then hour and is stored as minutes, e.g. 45 and 7
            // give 465.
            mCurrentSleepData.setData(kkBFASleepDataHelper.DB_FIELDS.duration.name(), hour*60 + minute, kkBFAEnums.unitType.NONE);

            // Deep sleep time
            minute = getUIntFromByteArray(value, 2, 1);
            hour = getUIntFromByteArray(value, 3, 1);
            mCurrentSleepData.setData(kkBFASleepDataHelper.DB_FIELDS.deepsleep.name(), hour*60 + minute, kkBFAEnums.unitType.NONE);

            // Light sleep time
            minute = getUIntFromByteArray(value, 4, 1);
            hour = getUIntFromByteArray(value, 5, 1);
            mCurrentSleepData.setData(kkBFASleepDataHelper.DB_FIELDS.lightsleep.name(), hour*60 + minute, kkBFAEnums.unitType.NONE);

            // Wakeup times
            minute = getUIntFromByteArray(value, 6, 1);
            hour = getUIntFromByteArray(value, 7, 1);
            mCurrentSleepData.setData(kkBFASleepDataHelper.DB_FIELDS.wakeup.name(), hour*60 + minute, kkBFAEnums.unitType.NONE);

            // Sleep Target
            minute = getUIntFromByteArray(value, 8, 1);
            hour = getUIntFromByteArray(value, 9, 1);
            mCurrentSleepData.setData(kkBFASleepDataHelper.DB_FIELDS.sleeptarget.name(),hour*60 + minute,  kkBFAEnums.unitType.NONE);
        }
        else
        {
            // Rest packets until done

            --mSleepCountTotal;

            // A packet whose first sample is 26 is skipped whole; otherwise samples merge into
            // runs as in the speed parser, each adding mSleepPacketForTime.
            if( value[0] != 26 )
            {
                kkBFAIntDataArrayEntry currEntry = null;
                // A later packet continues the last run from its own first sample on.
                int first = 0;
                if( mCurrentSleepArray.size() > 0 )
                    currEntry = mCurrentSleepArray.get(mCurrentSleepArray.size() - 1);
                else
                {
                    currEntry = new kkBFAIntDataArrayEntry(value[0], mSleepPacketForTime);
                    mCurrentSleepArray.add(currEntry);
                    first = 1;
                }


                for( int n = first; n < 16; ++n )
                {
                    // Entries with value 26 are skipped
                    if( value[n] != 26 )
                    {
                        if( currEntry.intValue1 == value[n]  )
                            currEntry.intValue2 += mSleepPacketForTime;
                        else
                        {
                            currEntry = new kkBFAIntDataArrayEntry(value[n], mSleepPacketForTime);
                            mCurrentSleepArray.add(currEntry);
                        }
                    }
                }
            }
        }
        // Always false, so sleep packets never count toward the read operation; only the
        // end-of-data code finishes it.
        return false;
    }


    // Write data to database
    private void writeExerciseDataToDB()
    {
        // All data written -> write to database
        if( mTransferCanceled == false )
        {
            // The speed list becomes text like [[5,6],[7,2]], or [] when no samples were
            // announced.
            StringBuilder strBuilder = new StringBuilder("[");
            if( mCurrentExerciseSpeedArray == null )
                strBuilder.append(']');
            else
            {
                boolean bFirst = true;
                for( kkBFAIntDataArrayEntry cEntry : mCurrentExerciseSpeedArray )
                {
                    if( bFirst )
                        bFirst = false;
                    else
                        strBuilder.append(',');
                    strBuilder.append('[');
                    strBuilder.append(cEntry.intValue1);
                    strBuilder.append(',');
                    strBuilder.append(cEntry.intValue2);
                    strBuilder.append(']');
                }
                strBuilder.append(']');


            }

            // Add movement speed array
            mCurrentExerciseData.setData(kkBFAExerciseDataHelper.DB_FIELDS.avg_speed_array.name(), strBuilder.toString(), kkBFAEnums.unitType.ARRAY_INT);

            // The record is stored under the active profile's id.
            final long profileRowId = ARApplication.mActiveProfile.id;
            kkBFAExerciseDataHelper.getInstance();
            kkBFAExerciseDataHelper.addExerciseEntryToDb(Database.getInstance().getWritableDatabase(), mCurrentExerciseData, profileRowId, false);
        }
    }


    // Writes sleepdata to database
    private boolean writeCurrentSleepDataToDB()
    {
        // All data written -> write to database
        if( mTransferCanceled == false )
        {

            // getLongData is called on these values inside the try below, so an exception there
            // ends in the toast as well.
            kkBFADataObject startTimeData = mCurrentSleepData.getData("date_recorded");
            kkBFADataObject endTimeData = mCurrentSleepData.getData("date_recorded_end");
            kkBFADataObject durationData = mCurrentSleepData.getData(kkBFASleepDataHelper.DB_FIELDS.duration.name());
            kkBFADataObject deepSleepData = mCurrentSleepData.getData(kkBFASleepDataHelper.DB_FIELDS.deepsleep.name());
            kkBFADataObject lightSleepData = mCurrentSleepData.getData(kkBFASleepDataHelper.DB_FIELDS.lightsleep.name());
            kkBFADataObject sleepTargetData = mCurrentSleepData.getData(kkBFASleepDataHelper.DB_FIELDS.sleeptarget.name());
            kkBFADataObject wakeupTimeData = mCurrentSleepData.getData(kkBFASleepDataHelper.DB_FIELDS.wakeup.name());

            StringBuilder strBuilder = new StringBuilder();
            // Build sleep array
            {
                strBuilder.append('[');

                boolean bFirst = true;
                // Sleep runs are serialised like exercise speed runs, e.g. [[1,30],[2,10]].
                for( kkBFAIntDataArrayEntry cEntry : mCurrentSleepArray )
                {
                    if( bFirst )
                        bFirst = false;
                    else
                        strBuilder.append(',');
                    strBuilder.append('[');
                    strBuilder.append(cEntry.intValue1);
                    strBuilder.append(',');
                    strBuilder.append(cEntry.intValue2);
                    strBuilder.append(']');
                }
                strBuilder.append(']');
            }
            kkBFADataObject moveAmountData = new kkBFADataObject(strBuilder.toString(), kkBFAEnums.unitType.ARRAY_INT);

            final long userId = ARApplication.mActiveProfile.id;
            try
            {
                kkBFASleepDataHelper.addSleepEntryToDb(Database.getInstance().getWritableDatabase(), startTimeData.getLongData(), endTimeData.getLongData(), false, durationData.getLongData(), deepSleepData.getLongData(),
                        lightSleepData.getLongData(), wakeupTimeData.getLongData(), sleepTargetData.getLongData(), moveAmountData.getStringData().toString(), userId);
            }
            catch (Exception ex)
            {
                Toast.makeText(ARApplication.getContext(), R.string.unknown_exception, Toast.LENGTH_SHORT).show();
                // A failed insert shows a toast and returns true; the callers in this class ignore
                // the result.
                return true;
            }
        }
        return false;
    }

    // Writes daydata to the database
    private boolean writeCurrentDailyDataToDB()
    {

        // All data written -> write to database
        if( mTransferCanceled == false )
        {
            // The flag is set before the insert so the end-of-data code does not store this day
            // again.
            mLastDailyWritten = true;
            final long userId = ARApplication.mActiveProfile.id;
            kkBFADailyDataHelper.addDailyEntryToDb(Database.getInstance().getWritableDatabase(), mCurrentDailyData, userId, false);

        }
        return false;
    }


    // Reads received data from the  band
    private boolean processReceivedSettingsData(byte[]value)
    {
        boolean result = false;

        if( mTransferCanceled == false )
        {
            // Settings replies carry their sub-type in byte 17: 0 for time and user data, 1 for
            // sleep, goal and movement settings.
            int subType = value[17];

            if( subType == 0 )
            {
                // These fields are read as signed bytes; the time goes into a GMT calendar.
                int years = value[0] + 2000;
                int months = value[1];
                int days = value[2];

                int hours = value[3];
                int minutes = value[4];
                int seconds = value[5];

                Calendar cal = Calendar.getInstance();
                cal.setTimeZone(TimeZone.getTimeZone("GMT"));

                cal.set(years, months - 1, days, hours, minutes, seconds);

                byte timeFormat = value[6];
                // Zero bytes select 12-hour time, imperial units and female; any other value
                // selects the opposite.
                kkBFASettings.getInstance().timeFormat = timeFormat == 0 ? kkBFAEnums.timeFormat.H12 : kkBFAEnums.timeFormat.H24;

                byte unitSystemOutside = value[8];
                kkBFASettings.getInstance().unitSystem = unitSystemOutside == 0 ? kkBFAEnums.unitSystem.IMPERIAL : kkBFAEnums.unitSystem.METRIC;

                byte gender = value[9];
                kkBFASettings.getInstance().userGender = gender == 0 ? kkBFAEnums.gender.FEMALE : kkBFAEnums.gender.MALE;

                kkBFASettings.getInstance().userAge = getUIntFromByteArray(value, 10, 1);

                // Height is one unsigned byte in centimetres.
                int value2 = getUIntFromByteArray(value, 11, 1);
                kkBFASettings.getInstance().setUserHeightCM(value2);

                // Weight is a two-byte little-endian value.
                value2 = getUIntFromByteArray(value, 12, 2);
                kkBFASettings.getInstance().setUserWeightKG(value2);

                // Any non-zero byte sets moveTimeEnabled.
                kkBFASettings.getInstance().moveTimeEnabled = value[14] != 0;

                result = false;
            }
            else if( subType == 1 )
            {
                // Sleep mode
                boolean sleepModeAuto = (value[0] & 0x80) != 0;
                boolean alarmDisabled = (value[0] & 0x40) != 0;
                boolean vibrationDisabled = (value[0] & 0x20) != 0;
                boolean useDDMM = (value[0] & 0x10) != 0;
                // A set 0x80 bit selects MANUAL, matching writeSettings, which sets it when sleep
                // mode is not AUTO.
                kkBFASettings.getInstance().setSleepMode(sleepModeAuto ? kkBFAEnums.sleepMode.MANUAL : kkBFAEnums.sleepMode.AUTO, true);
                kkBFASettings.getInstance().alarmEnabled = !alarmDisabled;
                kkBFASettings.getInstance().vibrationEnabled = !vibrationDisabled;
                kkBFASettings.getInstance().dateFormat = useDDMM ? kkBFAEnums.dateFormat.DDMM : kkBFAEnums.dateFormat.MMDD;

                // To bed time
                short hour = value[1];
                byte minutes = value[2];
                // Minutes since midnight, e.g. 22 and 30 give 1350; hour and minute are signed
                // bytes here.
                kkBFASettings.getInstance().setSleepToBed(hour*60 + minutes, true);

                // Wake up time
                int value2 = getUIntFromByteArray(value, 3, 1);
                int minuteValue = getUIntFromByteArray(value, 4, 1);
                kkBFASettings.getInstance().setSleepWakeup(value2*60 + minuteValue, true);

                value2 = getUIntFromByteArray(value, 5, 1);
                kkBFASettings.getInstance().setSleepWindow(value2, false);

                value2 = getUIntFromByteArray(value, 6, 1);
                minuteValue = getUIntFromByteArray(value, 7, 1);
                kkBFASettings.getInstance().setSleepTarget(value2*60 + minuteValue, true);

                // Goal steps are three little-endian bytes, mirroring writeSettings.
                value2 = getUIntFromByteArray(value, 8, 3);
                kkBFASettings.getInstance().setGoalSteps(value2, true);

                value2 = getUIntFromByteArray(value, 11, 2);
                kkBFASettings.getInstance().setGoalCalories(value2, true);

                hour = value[13];
                minutes = value[14];
                // Movement time comes from bytes 13 and 14 as hour and minute.
                kkBFASettings.getInstance().moveTime = hour*60 + minutes;

                result = false;
            }
            else
            {
                if( subType == 2 )
                {
                    // Unused settings packet
                    Log.i(TAG, "Read unused settings: " + Arrays.toString(value));
                }
                // true finishes the get-settings operation, so the queue moves on after the first
                // packet whose sub-type is neither 0 nor 1.
                result = true;
            }
        }
        return result;
    }


    // Reads an unsigned integer from a byte array
    int getUIntFromByteArray(byte[]data, int startIndex, int byteCount)
    {
        // Little-endian: the byte at startIndex is least significant, e.g. 0x10, 0x27 read with
        // count 2 give 10000; each byte is masked so it adds as unsigned. With a count of 4 the
        // int is negative when the top byte is 0x80 or more.
        if( byteCount == 4 )
            return (data[startIndex+3] & 0xFF) << 24 | (data[startIndex+2] & 0xFF) << 16 | (data[startIndex+1] & 0xFF) << 8 | (data[startIndex] & 0xFF);
        if( byteCount == 3 )
            return  (data[startIndex+2] & 0xFF) << 16 | (data[startIndex+1] & 0xFF) << 8 | (data[startIndex] & 0xFF);
        if( byteCount == 2 )
            return  (data[startIndex+1] & 0xFF) << 8 | (data[startIndex] & 0xFF);
        // Any count other than 2, 3 or 4 reads one byte.
        return (data[startIndex] & 0xFF);
    }




    /****************************************************************************************************/
    /*********************************************** BLE Write telephony  *******************************/
    /****************************************************************************************************/


    public void sendSMSToBand(String msg_from, String msgBody)
    {
        // Sends "name: body" as a chain of 20-byte packets: the first starts with 0xA5 and a
        // length byte, text fills the remaining slots, and the last packet is zero-padded with
        // 0xA4 in byte 19. E.g. "Bob: hi" fits one packet: A5, 8, the seven characters, zeros, A4.
        if( mConnectedGatt != null )
        {
            BluetoothGattService bluetoothService = mConnectedGatt.getService(SERVICE_TELEPHONY);
            BluetoothGattCharacteristic telephonyCharacteristic = bluetoothService.getCharacteristic(CHARA_TELEPHONY_WRITE);

            // The sender is replaced by the contact's display name when the phone book has a
            // match.
            String sms = getContactName(ARApplication.getContext(), msg_from) + ": " + msgBody;

            int length = sms.length();
            int index = 1;
            Charset set = Charset.forName("US-ASCII");
            byte [] data = new byte[20];
            data[0] = (byte)(0xA5);
            // Texts of up to 17 characters get their length plus one; longer ones get the length
            // itself, cut to a byte.
            data[1] = (length > 17 ? (byte)length : (byte)(length+1));
            for(int n = 0; n < length; ++n )
            {
                ++index;
                // When a packet fills up at index 20 it is written and the next character starts a
                // new packet at index 0, so follow-on packets carry 20 characters and no header.
                if( index == 20 )
                {
                    telephonyCharacteristic.setValue(data);
                    mConnectedGatt.writeCharacteristic(telephonyCharacteristic);
                    index = 0;
                    data[0] = sms.getBytes(set)[n];

                    if( n == length - 1 )
                    {
                        for(int j = 0; j < 19; ++j )
                            data[j] = 0;

                        data[19] = (byte)0xA4;
                        telephonyCharacteristic.setValue(data);
                        mConnectedGatt.writeCharacteristic(telephonyCharacteristic);
                        break;
                    }
                }
                else
                {
                    // The last character is followed by zeros up to byte 18 and the 0xA4 end
                    // marker.
                    if( n == length - 1 )
                    {
                        data[index] = sms.getBytes(set)[n];
                        for(int j = index + 1; j < 19; ++j )
                            data[j] = 0;

                        data[19] = (byte)0xA4;
                        telephonyCharacteristic.setValue(data);
                        mConnectedGatt.writeCharacteristic(telephonyCharacteristic);
                        break;
                    }
                    else
                        data[index] = sms.getBytes(set)[n];
                }
            }
        }
    }

    public void writePhoneNumber(String number)
    {
        // Needs discovered services because the telephony characteristic is looked up on each
        // call.
        if( mConnectedGatt != null && mServicesDiscovered )
        {
            BluetoothGattService bluetoothService = mConnectedGatt.getService(SERVICE_TELEPHONY);
            BluetoothGattCharacteristic telephonyCharacteristic = bluetoothService.getCharacteristic(CHARA_TELEPHONY_WRITE);

            // A number longer than 17 characters is cut to its first 16.
            if( number.length() > 17 )
            {
                number = number.substring(0, 16);
            }

            Charset set = Charset.forName("US-ASCII");
            byte [] data = new byte[20];
            // Packet layout: 0xB5, length plus one, up to 17 ASCII characters padded with zeros,
            // 0xB4 in byte 19; e.g. a 10-character name gives a length byte of 11.
            data[0] = (byte)(0xB5);
            data[1] = (byte)(number.length() + 1);
            for(int n = 0; n < 17; ++n )
            {
                if( n < number.length() )
                    data[n+2] = number.getBytes(set)[n];
                else
                    data[n+2] = 0;
            }
            data[19] = (byte)0xB4;
            telephonyCharacteristic.setValue(data);
            mConnectedGatt.writeCharacteristic(telephonyCharacteristic);

        }
    }

    private String getContactName(Context context, String phoneNumber)
    {
        String phone = phoneNumber;
        // Looks up the display name through PhoneLookup; the input comes back unchanged when there
        // is no cursor or no match.
        String[] projection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};

        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        Cursor cursor = context.getContentResolver().query(contactUri, projection, null, null, null);

        if( cursor != null) {
            if (cursor.moveToFirst())
                phone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            cursor.close();
        }

        return phone;
    }



    // Listens for receiving calls
    private class kkBFAPhoneStateListener extends PhoneStateListener
    {
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            // Only ringing sends anything to the band; idle and off-hook just clear the flag.
            switch(state)
            {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d("DEBUG", "IDLE");
                    phoneRinging = false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d("DEBUG", "OFFHOOK");
                    phoneRinging = false;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // called when someone is ringing to this phone
                    Log.d("DEBUG", "RINGING");
                    // Sends the caller's contact name, or the number if there is no match, to the
                    // band. writePhoneNumber does nothing while disconnected or before the
                    // band's services are discovered.
                    phoneRinging = true;

                    String id = getContactName(ARApplication.getContext(), incomingNumber);
                    writePhoneNumber(id);
                    break;
            }
        }
    }

    // for BLE communication
    private enum BLE_OperationType
    {
        /**
         * OP_CHARACTERISTIC_CHANGE writes a code and then counts notifications on the callback
         * characteristic.
         */
        OP_CHARACTERISTIC_READ,
        OP_CHARACTERISTIC_WRITE,
        OP_CHARACTERISTIC_CHANGE,
        OP_DESCRIPTOR_WRITE,
        OP_WRITE_SETTINGS,
        OP_WRITE_STRIDE                 // Writes the stride values
    }

    // for BLE communication
    private enum BLE_ReadOperationType
    {
        /**
         * OP_READING_OTHER marks an active connection or transfer without a specific data kind.
         */
        OP_NONE,
        OP_READING_SLEEP,
        OP_READING_DAILY,
        OP_READING_EXERCISE,
        OP_READING_SETTINGS,
        OP_READING_OTHER
    }


    // BTLE GATT callback
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {

        // Called when the gatt connection state changed ( disconnected/connected)
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // The stored client is replaced by the one from the callback; work starts only if
            // something is queued.
            if( newState == BluetoothProfile.STATE_CONNECTED )
            {
                Log.d(TAG, "onConnectionStateChange: STATE_CONNECTED");

                mConnectedGatt = gatt;
                mCurrentReadOperationType = BLE_ReadOperationType.OP_READING_OTHER;

                // Discovery runs once per connection; when services are already known the queue
                // starts directly.
                if( mOperationQueue.size() != 0 )
                {
                    if( mServicesDiscovered == false )
                        gatt.discoverServices();
                    else
                        startNextOperation(gatt);
                }
                else
                {
                    mCurrentReadOperationType = BLE_ReadOperationType.OP_NONE;
                }

                // The manager is told about the new state whether or not work was queued.
                kkBFABluetoothManager.onConnectionStateChange(newState);
            }
            else if( newState == BluetoothProfile.STATE_DISCONNECTED )
            {
                // The queue is kept on disconnect. The dropped client is closed with its
                // reference, so it does not reconnect on its own; a new connection starts anew.
                mServicesDiscovered = false;
                Log.d(TAG, String.format("onConnectionStateChange: STATE_DISCONNECTED (%s)",this));
                gatt.close();
                mConnectedGatt = null;

                kkBFABluetoothManager.onConnectionStateChange(newState);
            }
        }

        // Called when services have been discovered ( after gatt.discoverServices();)
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {

            // Only successful discovery starts the queue; on failure the queued operations stay
            // until the next connection.
            if( status == BluetoothGatt.GATT_SUCCESS )
            {
                mServicesDiscovered = true;
                startNextOperation(gatt);

                Log.d(TAG, "onServicesDiscovered: GATT_SUCCESS");
            }
            else
            {
                mServicesDiscovered = false;
                Log.d(TAG, "onServicesDiscovered received. Status: " + status);
                mCurrentReadOperationType = BLE_ReadOperationType.OP_NONE;
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {

        }

        // Called when the band sends a notification
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            if( mTransferCanceled == false )
            {
                if( characteristic.getUuid().equals(CHARA_DATA_NOTIFY) == true )
                {
                    try
                    {
                        // An exception while parsing still counts the packet toward the running
                        // operation, so it does not wait on that packet.
                        if( processBandData(characteristic) )
                            onOperationFinished(gatt, BLE_OperationType.OP_CHARACTERISTIC_CHANGE, characteristic.getUuid());
                    }
                    catch( Exception e )
                    {
                        // Finish this
                        onOperationFinished(gatt, BLE_OperationType.OP_CHARACTERISTIC_CHANGE, characteristic.getUuid());
                    }
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            Log.i(TAG,"onDescriptorWrite. Status: " + status);
            // The descriptor's UUID is passed, which matches the callback UUID of the
            // notification-enable operation.
            onOperationFinished(gatt, BLE_OperationType.OP_DESCRIPTOR_WRITE, descriptor.getUuid());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // Settings packets are recognised by 0xFF in byte 19 and packet index 0 or 1 in byte
            // 18; other writes do not advance the queue here.
            byte[] data = characteristic.getValue();

            // Write settings callback
            if( data[19] == (byte)0xFF && (data[18] == 0 || data[18] == 1) )
                onOperationFinished(gatt, BLE_OperationType.OP_WRITE_SETTINGS, characteristic.getUuid());


        }
    };

    /**
     * Kind of progress reported through onDataRead; NONE with done true marks the end of a queue.
     */
    public enum BLE_DataType
    {
        NONE,
        EXERCISE,
        DELETE,
        DAILY,
        SLEEP,
    }

    /**
     * One run of equal samples: intValue1 is the sample value and intValue2 the accumulated time.
     */
    private class kkBFAIntDataArrayEntry
    {
        public int intValue1, intValue2;

        public kkBFAIntDataArrayEntry(int intValue1, int intValue2)
        {
            this.intValue1 = intValue1;
            this.intValue2 = intValue2;
        }
    }
    // Container class for advanced callbacks
    private class kkBLEOperation
    {
        private BLE_OperationType mType;
        private int mExpectedCallbackCount;
        private byte[] mCode;
        private int mExtraValue;
        private UUID mServiceUuid = null;
        private UUID mCharacteristicUuid = null;
        private UUID mDescriptorUuid = null;
        private UUID mCallbackUuid = null;

        /**
         * The code array is stored as given, so identity comparisons against the static codes work
         * on it.
         */
        public kkBLEOperation(UUID uuidService, UUID characteristicUuid, BLE_OperationType t, int iExpectedCallbacks, byte[] bcode, UUID callbackUuid)
        {
            mServiceUuid = uuidService;
            mCharacteristicUuid = characteristicUuid;
            mCallbackUuid = callbackUuid;
            mType = t;
            mExpectedCallbackCount = iExpectedCallbacks;
            mCode = bcode;
        }

        public BLE_OperationType getOperationType()
        {
            return mType;
        }


        /**
         * Used on the end-of-data code so that the next callback becomes the last one.
         */
        public void setExpectedCallbackCount(int count)
        {
            mExpectedCallbackCount = count;
        }

        public byte[] getCode()
        {
            return mCode;
        }

        public UUID getServiceUuid()
        {
            return mServiceUuid;
        }

        public UUID getCharacteristicUuid()
        {
            return mCharacteristicUuid;
        }

        public UUID getCallbackUuid()
        {
            return mCallbackUuid;
        }

        public UUID getDescriptorUuid()
        {
            return mDescriptorUuid;
        }

        public void setDescriptorUuid(UUID uuid)
        {
            mDescriptorUuid = uuid;
        }

        public int getExtraValue(){ return mExtraValue; }
        public void setExtraValue(int value){ mExtraValue = value; }

        // Called when an operation is finished. Returns true if the operation is done -> start the next
        public boolean onOperationFinished()
        {
            // Returns true exactly when the count reaches zero, e.g. on the fifth call for a count
            // of 5; further calls go negative and never return true again.
            --mExpectedCallbackCount;
            return mExpectedCallbackCount == 0;
        }
    }



    /**
     * All three methods are invoked through the static broadcast methods of this class.
     */
    public interface OnDataReadListener
    {
        public void onAllDataRead(boolean success);
        public void onDataRead(BLE_DataType type, int progress, boolean done);
        public void onSettingsWritten(boolean success);

    }
}
