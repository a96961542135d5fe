package de.zalterix.arival;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the one band connection of the app and starts its transfers. Screens follow the
 * connection through the static connection-state listeners, and the end of a settings write
 * through kkBFAFitbandBLE.onSettingsWritten.
 */
public class kkBFABluetoothManager implements kkBFAFitbandBLE.OnDataReadListener {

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
	private boolean mWritingSettings;

	/**
	 * Call on the main thread: the band object is created with the first call.
	 */
	public static synchronized kkBFABluetoothManager getInstance() {
		if (sInstance == null) {
			sInstance = new kkBFABluetoothManager();
			sInstance.mPeripheral = new kkBFAFitbandBLE();
			kkBFAFitbandBLE.addOnDataReadListener(sInstance);
		}
		return sInstance;
	}

	public kkBFAFitbandBLE getPeripheral() {
		return mPeripheral;
	}

	/**
	 * Connects to the band, or keeps the open connection, and starts the transfer. On the open
	 * connection the screens are told it is connected, as a new connection tells them.
	 */
	public void connectToDevice(BluetoothDevice device, BLE_TransferType type) {
		boolean open = mPeripheral.isConnected() && device == lastDevice;
		lastDevice = device;
		mWritingSettings = type == BLE_TransferType.TRANSFER_WRITE_SETTINGS;
		if (open)
			onConnectionStateChange(BluetoothProfile.STATE_CONNECTED);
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
	 * Hands a BluetoothProfile state to every listener. A settings write cut off by a disconnect
	 * has failed.
	 */
	public static void onConnectionStateChange(int newState) {
		if (newState == BluetoothProfile.STATE_DISCONNECTED && sInstance != null && sInstance.mWritingSettings) {
			sInstance.mWritingSettings = false;
			kkBFAFitbandBLE.onSettingsWritten(false);
		}
		for (OnConnectionStateChangeListener listener : new ArrayList<>(sListeners))
			listener.onConnectionStateChange(newState);
	}

	/**
	 * The band's queue has run empty: a settings write is done.
	 */
	@Override
	public void onDataRead(kkBFAFitbandBLE.BLE_DataType type, int progress, boolean done) {
		if (type == kkBFAFitbandBLE.BLE_DataType.NONE && mWritingSettings) {
			mWritingSettings = false;
			kkBFAFitbandBLE.onSettingsWritten(true);
		}
	}

	@Override
	public void onAllDataRead(boolean success) {
	}

	@Override
	public void onSettingsWritten(boolean success) {
	}
}
