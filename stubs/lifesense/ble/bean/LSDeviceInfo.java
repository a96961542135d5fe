/*
 * Stand-in for the LifeSense BLE SDK (outside code that no registry serves): what is known of
 * one scale or blood pressure monitor.
 */
package lifesense.ble.bean;

import lifesense.ble.commom.DeviceType;

/**
 * A plain holder for one device's name, address, type, broadcast id, password, model, id, serial
 * and version strings, each stored as set without checks. In this program only the scan in
 * BleDeviceManager fills it, setting just the name, address, type, broadcast id and model number.
 */
public class LSDeviceInfo {
    private String deviceName;
    private String deviceAddress;
    private DeviceType deviceType;
    private String broadcastID;
    private byte[] password;
    private String manufactureName;
    private String modelNumber;
    private String deviceId;
    private String deviceSn;
    private String systemId;
    private String firmwareVersion;
    private String hardwareVersion;
    private String softwareVersion;

    public LSDeviceInfo() {
    }

    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public String getDeviceAddress() { return deviceAddress; }
    public void setDeviceAddress(String deviceAddress) { this.deviceAddress = deviceAddress; }
    public DeviceType getDeviceType() { return deviceType; }
    public void setDeviceType(DeviceType deviceType) { this.deviceType = deviceType; }
    public String getBroadcastID() { return broadcastID; }
    public void setBroadcastID(String broadcastID) { this.broadcastID = broadcastID; }
    public byte[] getPassword() { return password; }
    public void setPassword(byte[] password) { this.password = password; }
    public String getManufactureName() { return manufactureName; }
    public void setManufactureName(String manufactureName) { this.manufactureName = manufactureName; }
    public String getModelNumber() { return modelNumber; }
    public void setModelNumber(String modelNumber) { this.modelNumber = modelNumber; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getDeviceSn() { return deviceSn; }
    public void setDeviceSn(String deviceSn) { this.deviceSn = deviceSn; }
    public String getSystemId() { return systemId; }
    public void setSystemId(String systemId) { this.systemId = systemId; }
    public String getFirmwareVersion() { return firmwareVersion; }
    public void setFirmwareVersion(String firmwareVersion) { this.firmwareVersion = firmwareVersion; }
    public String getHardwareVersion() { return hardwareVersion; }
    public void setHardwareVersion(String hardwareVersion) { this.hardwareVersion = hardwareVersion; }
    public String getSoftwareVersion() { return softwareVersion; }
    public void setSoftwareVersion(String softwareVersion) { this.softwareVersion = softwareVersion; }
}
