package com.garberen.ble;

/**
 * The states a device screen shows for its connection and transfer.
 */
public enum ConnectionStatus {
    CONNECTING,
    DISCONNECTED,
    CONNECTED,
    LINKING,
    LINKING_FAILED,
    CONFIGURING,
    CONFIGURING_FAILED,
    DOWNLOADING,
    DOWNLOAD_SUCCESSFUL,
    DOWNLOAD_FAILED
}
