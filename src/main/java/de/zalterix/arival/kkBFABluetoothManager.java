package de.zalterix.arival;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the one band connection of the app and starts its transfers. Screens follow the
 * connection through the static connection-state listeners.
 */
public class kkBFABluetoothManager {

	public enum BLE_TransferType {
		TRANSFER_READ_ALL,
		TRANSFER_WRITE_SETTINGS,
		TRANSFER_WRITE_STRIDE
	}

	public interface OnConnectionStateChangeListener {
		void onConnectionStateChange(int newState);
	}

	private static kkBFABluetoothManager sInstance;
	private static final List<OnConnectionStateChangeListener> sListeners = new ArrayList<>();

	/**
	 * The band last connected to.
	 */
	public BluetoothDevice lastDevice;
	private kkBFAFitbandBLE mPeripheral;

	/**
	 * Call on the main thread: the band object is created with the first call.
	 */
	public static synchronized kkBFABluetoothManager getInstance() {
		if (sInstance == null) {
			sInstance = new kkBFABluetoothManager();
			sInstance.mPeripheral = new kkBFAFitbandBLE();
		}
		return sInstance;
	}

	public kkBFAFitbandBLE getPeripheral() {
		return mPeripheral;
	}

	/**
	 * Connects to the band, or keeps the open connection, and starts the transfer.
	 */
	public void connectToDevice(BluetoothDevice device, BLE_TransferType type) {
		lastDevice = device;
		if (type == BLE_TransferType.TRANSFER_READ_ALL)
			mPeripheral.fetchAllDataFromDevice(device);
		else if (type == BLE_TransferType.TRANSFER_WRITE_SETTINGS)
			mPeripheral.writeSettingsToDevice(device);
		else
			mPeripheral.writeStrideToDevice(device);
	}

	public void disconnectDevice() {
		mPeripheral.disconnectDevice();
	}

	public static void addOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
		if (!sListeners.contains(listener))
			sListeners.add(listener);
	}

	public static void removeOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
		sListeners.remove(listener);
	}

	/**
	 * Hands a BluetoothProfile state to every listener.
	 */
	public static void onConnectionStateChange(int newState) {
		for (OnConnectionStateChangeListener listener : new ArrayList<>(sListeners))
			listener.onConnectionStateChange(newState);
	}
}
