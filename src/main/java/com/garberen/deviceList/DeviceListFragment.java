/*
 * Picks one scan path in onStart and undoes it in onStop, so the list scans only while it is
 * visible. Results from both paths, onDiscoverDevice and the LE scan callback, go through
 * addDevice, which keeps the row labels, the device objects and their addresses in three lists of
 * the same order on the UI thread. A tap uses its position to read the device and address back,
 * saves the address to the profile, hides the list and hands the device to the screen the list was
 * opened for.
 */
package com.garberen.deviceList;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garberen.ARApplication;
import com.garberen.MainActivity;
import com.garberen.ble.lifesense.BleDevice;
import com.garberen.ble.lifesense.LifeSenseDeviceManagerCallback;
import com.garberen.data.LSPairing;
import com.garberen.deviceFragments.AbstractDeviceFragment;
import com.garberen.deviceFragments.ScalesFragment;

import de.zalterix.arival.R;

import java.util.ArrayList;

import lifesense.ble.bean.LSDeviceInfo;

/**
 * Lists the devices a scan finds for one device screen. Scales and wrist pressure monitors are
 * found by the LifeSense SDK, every other device by a Bluetooth LE scan. A pick goes to the
 * device screen and becomes the active profile's latest device of that type.
 */
public class DeviceListFragment extends Fragment {
    /**
     * Bundle key for the screen type, stored as its int value and turned back into the enum in
     * onCreateView.
     */
    private static final String ARG_TYPE = "type";

    private MainActivity.MENU_FRAGMENT_TYPE mType;
    /**
     * Kept in a field, not in the arguments, so only an instance built by newInstance has it; the
     * cancel button checks it for null.
     */
    private AbstractDeviceFragment mDeviceFragment;
    private ArrayAdapter<String> mAdapter;
    /**
     * Holds BluetoothDevice objects on the LE path and BleDevice objects on the LifeSense path;
     * index i of this list, mAddresses and the adapter is the same row.
     */
    private final ArrayList<Object> mDevices = new ArrayList<>();
    private final ArrayList<String> mAddresses = new ArrayList<>();

    public static DeviceListFragment newInstance(MainActivity.MENU_FRAGMENT_TYPE type, AbstractDeviceFragment deviceFragment) {
        DeviceListFragment fragment = new DeviceListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type.getValue());
        fragment.setArguments(args);
        fragment.mDeviceFragment = deviceFragment;
        return fragment;
    }

    private boolean isLifeSense() {
        return mType == MainActivity.MENU_FRAGMENT_TYPE.SCALES || mType == MainActivity.MENU_FRAGMENT_TYPE.PRESSURE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mType = MainActivity.MENU_FRAGMENT_TYPE.fromInt(getArguments().getInt(ARG_TYPE));
        View view = inflater.inflate(R.layout.fragment_device_list, container, false);
        ListView list = (ListView) view.findViewById(R.id.device_list_list);
        mAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onDevicePicked(position);
            }
        });
        view.findViewById(R.id.device_list_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                if (mDeviceFragment != null) mDeviceFragment.onDeviceSelectionCanceled();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering this fragment routes the SDK's discoveries to onDiscoverDevice; onStop
        // removes it again, so a hidden list gets none.
        if (isLifeSense()) {
            LifeSenseDeviceManagerCallback.getInstance().setDeviceListFragment(this);
            LSPairing.getInstance().getBleManager();
            LSPairing.getInstance().startBleScan(mType);
        } else if (adapter() != null && adapter().isEnabled()) {
            // Runs only with an adapter that exists and is switched on; otherwise no scan starts
            // and the list stays empty.
            adapter().getBluetoothLeScanner().startScan(mScanCallback);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (isLifeSense()) {
            LifeSenseDeviceManagerCallback.getInstance().setDeviceListFragment(null);
            LSPairing.getInstance().stopBleScan();
        } else if (adapter() != null && adapter().isEnabled()) {
            // The adapter is checked again: if Bluetooth was switched off since onStart, no stop
            // is sent.
            adapter().getBluetoothLeScanner().stopScan(mScanCallback);
        }
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) ARApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // The advertised name is the label when the scan record carries one, else the address,
            // so a device with no name is listed by its address.
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            addDevice(device, device.getAddress(), name != null ? name : device.getAddress());
        }
    };

    /**
     * A LifeSense device the SDK found.
     */
    public void onDiscoverDevice(LSDeviceInfo device) {
        // Wrapped into a BleDevice so that onDevicePicked can tell LifeSense devices from LE ones
        // by their class.
        BleDevice bleDevice = LSPairing.getInstance().getBleDevice(device.getDeviceName(), device.getDeviceAddress(), device.getDeviceType(), device.getModelNumber());
        addDevice(bleDevice, device.getDeviceAddress(), device.getDeviceName());
    }

    private void addDevice(final Object device, final String address, final String label) {
        // A result that arrives after the fragment left its activity is dropped.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A scan reports a device again for each advertisement; the address check keeps
                // one row per device, with the first label it got.
                if (mAddresses.contains(address)) return;
                mAddresses.add(address);
                mDevices.add(device);
                mAdapter.add(label);
            }
        });
    }

    private void onDevicePicked(int position) {
        Object device = mDevices.get(position);
        // The address is stored under the screen type and saved before the screen gets the device.
        ARApplication.mActiveProfile.latestDevices.put(mType, mAddresses.get(position));
        ARApplication.mActiveProfile.saveToDB();
        close();
        // The class of the stored object picks the call: a BleDevice goes to the scales screen's
        // own setDevice, a BluetoothDevice to the generic one.
        if (device instanceof BleDevice) ((ScalesFragment) mDeviceFragment).setDevice((BleDevice) device);
        else mDeviceFragment.setDevice((BluetoothDevice) device);
    }

    private void close() {
        ((MainActivity) getActivity()).showDeviceListView(false);
    }
}
