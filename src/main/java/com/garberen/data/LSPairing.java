/*
 * Keeps a single shared object that connects the LifeSense BLE device manager to an SQLite table
 * of paired devices. getBleManager creates and initializes the manager once with the callback
 * delegate; startBleScan and stopBleScan then drive scanning, with the bleScanning flag recording
 * whether a scan is running. savePairedDevice writes an LSDeviceInfo into the table, and
 * getPairedDeviceInfo rebuilds one from a row looked up by broadcast ID. isPaired and
 * offlineDiscovery derive that broadcast ID from a device name, and offlineDiscovery runs on the
 * UI thread of the MainActivity set through setMainActivity, requesting measurements from a stored
 * device.
 */
package com.garberen.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.garberen.ARApplication;
import com.garberen.MainActivity;
import com.garberen.ble.lifesense.BleDevice;
import com.garberen.ble.lifesense.LifeSenseDeviceManagerCallback;
import com.garberen.ble.lifesense.TypeConversion;

import de.zalterix.arival.R;

import lifesense.ble.bean.LSDeviceInfo;
import lifesense.ble.commom.BleDeviceManager;
import lifesense.ble.commom.DeviceType;

public class LSPairing {
    /**
     * When true, creating the manager starts a scan for both scales and blood-pressure devices,
     * and offlineDiscovery runs without forceCall.
     */
    public static boolean BACKGROUND_TRANSFER = false;
    private static final String TAG = LSPairing.class.getSimpleName();

    /**
     * Created eagerly at class load; the constructor is private, so getInstance is the only way to
     * reach it.
     */
    private static LSPairing ourInstance = new LSPairing();

    public static String TABLE_NAME = "LSPairRecord";

    /**
     * Needed by offlineDiscovery to post work to the UI thread; setMainActivity must be called
     * before that method runs.
     */
    private MainActivity mMainActivity = null;

    /**
     * Created lazily by getBleManager; startBleScan returns false while it is still null.
     */
    private BleDeviceManager bleDeviceManager;
    /**
     * True only between a successful startScanning and the next stopBleScan; both scan methods
     * consult it.
     */
    private boolean bleScanning = false;
    protected LifeSenseDeviceManagerCallback mDelegate;

    /**
     * Maps DeviceType values to integers for the device_type column and back.
     */
    private TypeConversion typeConversion;

    public static LSPairing getInstance() {
        return ourInstance;
    }

    private LSPairing() {
        this.mDelegate = LifeSenseDeviceManagerCallback.getInstance();
        this.typeConversion = new TypeConversion();
    }

    public void setMainActivity(MainActivity act){
        mMainActivity = act;
    }

    /**
     * Inserts one row per call with no duplicate check, so pairing the same device twice stores
     * two rows. An insert failure is only logged.
     */
    public void savePairedDevice(final LSDeviceInfo dev)
    {
        SQLiteDatabase db = Database.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("device_address",dev.getDeviceAddress());
        // Keeps characters 1 to 5, so "ABCDEFG" is stored as "BCDEF"; a name shorter than 6
        // characters makes substring throw.
        values.put("device_name",dev.getDeviceName().substring(1,6));
        values.put("device_brocastID",dev.getBroadcastID());

        values.put("firmware_version",dev.getFirmwareVersion());
        values.put("hardware_version",dev.getHardwareVersion());
        values.put("device_id",dev.getDeviceId());
        values.put("manufacture_name",dev.getManufactureName());
        values.put("device_modelnumber", dev.getModelNumber());
        values.put("device_password",dev.getPassword());
        values.put("device_sn",dev.getDeviceSn());
        values.put("software_version",dev.getSoftwareVersion());
        values.put("device_systemID",dev.getSystemId());
        // The enum is stored as an integer and turned back into a DeviceType in
        // getPairedDeviceInfo.
        values.put("device_type",typeConversion.enumToInteger(dev.getDeviceType()));

        dev.getBroadcastID();
        long id = db.insert(TABLE_NAME, null, values);
        if (id == -1)
        {
            Log.e(TAG, "Error inserting into DB!");
        }
        db.close();
    }

    /**
     * Returns true when at least one row has this broadcast ID; a null or empty ID returns false
     * without a query.
     */
    public boolean hasPairedBroadcastId(String BroadcastId)
    {
        boolean returnvalue = false;
        if(BroadcastId == null || BroadcastId.length() <= 0)
        {
            return returnvalue;
        }
        SQLiteDatabase db = Database.getInstance().getReadableDatabase();
        // The ID is bound as a selection argument rather than concatenated into the SQL.
        Cursor cur = db.query(TABLE_NAME, null, "device_brocastID=?", new String[]{BroadcastId}, null, null, null, null);
        if (cur != null && cur.getCount() > 0)
        {
            cur.close();
            return true;
        }

        if (cur != null) cur.close();
        return returnvalue;
    }

    /**
     * Builds an LSDeviceInfo from the first row with this broadcast ID, or returns null for a null
     * or empty ID or no match.
     */
    public LSDeviceInfo getPairedDeviceInfo(String BroadcastId)
    {
        LSDeviceInfo dev;
        if(BroadcastId == null || BroadcastId.length() <= 0)
        {
            return null;
        }
        SQLiteDatabase db = Database.getInstance().getReadableDatabase();
        Cursor cur = db.query(TABLE_NAME, null, "device_brocastID=?", new String[]{BroadcastId}, null, null, null, null);
        if (cur != null && cur.getCount() > 0)
        {
            cur.moveToFirst();
            if(cur.getColumnCount() <= 0) {
                cur.close();
                return null;
            }
            dev = new LSDeviceInfo();
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so
            // the table must contain every column named here.
            int address_index = cur.getColumnIndexOrThrow("device_address");
            int name_index = cur.getColumnIndexOrThrow("device_name");
            int brocastID_index = cur.getColumnIndexOrThrow("device_brocastID");
            int firmware_index = cur.getColumnIndexOrThrow("firmware_version");
            int hardware_index = cur.getColumnIndexOrThrow("hardware_version");
            int device_id_index = cur.getColumnIndexOrThrow("device_id");
            int manufacture_name_index = cur.getColumnIndexOrThrow("manufacture_name");
            int model_number_index = cur.getColumnIndexOrThrow("device_modelnumber");
            // device_pairflags is required to exist but is not copied into the result.
            cur.getColumnIndexOrThrow("device_pairflags");
            int password_index = cur.getColumnIndexOrThrow("device_password");
            int sn_index = cur.getColumnIndexOrThrow("device_sn");
            int swversion_index = cur.getColumnIndexOrThrow("software_version");
            int systemID_index = cur.getColumnIndexOrThrow("device_systemID");
            int dev_type_index = cur.getColumnIndexOrThrow("device_type");

            dev.setDeviceName(cur.getString(name_index));
            dev.setDeviceAddress(cur.getString(address_index));
            int devtypeInt = cur.getInt(dev_type_index);
            DeviceType devicetype = typeConversion.integerToEnum(devtypeInt);
            dev.setDeviceType(devicetype);

            dev.setBroadcastID(cur.getString(brocastID_index));
            // The password is read back as a blob, not as a string.
            dev.setPassword(cur.getBlob(password_index));
            dev.setManufactureName(cur.getString(manufacture_name_index));
            dev.setModelNumber(cur.getString(model_number_index));
            dev.setDeviceId(cur.getString(device_id_index));
            dev.setDeviceSn(cur.getString(sn_index));
            dev.setSystemId(cur.getString(systemID_index));
            dev.setFirmwareVersion(cur.getString(firmware_index));
            dev.setHardwareVersion(cur.getString(hardware_index));
            dev.setSoftwareVersion(cur.getString(swversion_index));

            cur.close();
            return dev;
        }
        if (cur != null) cur.close();
        return null;
    }

    /**
     * Creating the manager first makes sure the delegate has been passed to initialize before the
     * caller uses it.
     */
    public LifeSenseDeviceManagerCallback getBleDelegate(){
        if(bleDeviceManager == null)
            getBleManager();

        return mDelegate;
    }

    /**
     * Returns the existing manager, or on first call obtains it, initializes it with the
     * application context and the delegate, and clears the scan flag.
     */
    public BleDeviceManager getBleManager() {
        if (bleDeviceManager != null) {
            return bleDeviceManager;
        } else {
            bleDeviceManager = BleDeviceManager.getInstance();
            bleDeviceManager.initialize(ARApplication.getContext(), mDelegate);
            bleScanning = false;
            if(BACKGROUND_TRANSFER) {
                startBleScan(null);
            }
            return bleDeviceManager;
        }
    }

    /**
     * A null fragType scans for both device types, SCALES only for scales and PRESSURE only for
     * blood pressure; any other value clears both types and adds none. Returns true only when
     * scanning actually started.
     */
    public boolean startBleScan(MainActivity.MENU_FRAGMENT_TYPE fragType) {
        // A running scan is stopped first, so a call with a new fragType replaces the previous
        // filter.
        if (bleScanning)
            stopBleScan();

        // Without a manager, with Bluetooth off or unsupported, no scan starts and false is
        // returned.
        if (bleDeviceManager != null && bleDeviceManager.isOpenBluetooth() && bleDeviceManager.isSupportBluetooth()) {
            // Both types are removed before the chosen ones are added, so types from an earlier
            // scan do not carry over.
            bleDeviceManager.deleteScanDeviceType(DeviceType.WEIGHT_SCALE);
            bleDeviceManager.deleteScanDeviceType(DeviceType.BLOOD_PRESSURE);
            if (fragType == null) {
                bleDeviceManager.addScanDeviceType(DeviceType.WEIGHT_SCALE);
                bleDeviceManager.addScanDeviceType(DeviceType.BLOOD_PRESSURE);
            }
            else if (fragType == MainActivity.MENU_FRAGMENT_TYPE.SCALES)
                bleDeviceManager.addScanDeviceType(DeviceType.WEIGHT_SCALE);
            else if (fragType == MainActivity.MENU_FRAGMENT_TYPE.PRESSURE)
                bleDeviceManager.addScanDeviceType(DeviceType.BLOOD_PRESSURE);

            // A refusal from startScanning is shown to the user as a long toast, and bleScanning
            // stays false.
            if (bleDeviceManager.startScanning() == false) {
                Toast.makeText(ARApplication.getContext(), ARApplication.getContext().getString(R.string.other_tasks_running), Toast.LENGTH_LONG).show();
                return false;
            } else {
                bleScanning = true;
                return true;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Does nothing unless this class started a scan; otherwise it interrupts the manager's current
     * task before stopping the scan.
     */
    public void stopBleScan() {
        if (bleScanning) {
            bleDeviceManager.interruptCurrentTask();
            bleDeviceManager.stopScanning();
            bleScanning = false;
        }
    }

    /**
     * Takes the characters at positions 6 to 13 of the name as the broadcast ID, so
     * "ABCDEF12345678" gives "12345678"; a shorter name gives everything from position 6, and a
     * name under 6 characters makes substring throw.
     */
    public boolean isPaired(String broadcastID){
        String s;
        if(broadcastID.length() >= 14)
            s = broadcastID.substring(6,14);
        else
            s = broadcastID.substring(6);

        return hasPairedBroadcastId(s);
    }

    /**
     * The pair flag is null for a device already in the pairing table and "JustPaired" otherwise,
     * based on the broadcast ID taken from the name.
     */
    public BleDevice getBleDevice(String name, String address, DeviceType type, String modelNumber){
        int type_i = typeConversion.enumToInteger(type);
        BleDevice dev = new BleDevice(name,address,type_i,modelNumber);

        if(isPaired(name))
            dev.setPairFlags(null);
        else
            dev.setPairFlags("JustPaired");

        return dev;
    }

    /**
     * Returns at once unless forceCall is true or BACKGROUND_TRANSFER is on.
     */
    public void offlineDiscovery(final LSDeviceInfo dev,boolean forceCall){

        if(forceCall == false && BACKGROUND_TRANSFER == false)
            return;


        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LSPairing.getInstance().getBleDevice(dev.getDeviceName(), dev.getDeviceAddress(), dev.getDeviceType(), dev.getModelNumber());

                // Same broadcast-ID rule as isPaired: characters 6 to 13 of the name, or from 6 to
                // the end when the name is shorter.
                String s;
                if(dev.getDeviceName().length() >= 14)
                    s = dev.getDeviceName().substring(6,14);
                else
                    s = dev.getDeviceName().substring(6);

                LSDeviceInfo paired = LSPairing.getInstance().getPairedDeviceInfo(s);
                // Only a device found in the pairing table is queried; the scan is stopped before
                // the data request is sent, using the stored device info rather than the
                // discovered one.
                if(paired != null){

                    stopBleScan();
                    bleDeviceManager.getDeviceMeasurementData(paired);
                }
            }
        });
    }

}
