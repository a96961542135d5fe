package com.garberen.ble.lifesense;

/**
 * A LifeSense device as the device list shows it. Its pair flags are "JustPaired" while it still
 * needs pairing, null once it is paired.
 */
public class BleDevice {
    private final String name;
    private final String address;
    private final int type;
    private final String modelNumber;
    private String pairFlags;

    public BleDevice(String name, String address, int type, String modelNumber) {
        this.name = name;
        this.address = address;
        this.type = type;
        this.modelNumber = modelNumber;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getType() {
        return type;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getPairFlags() {
        return pairFlags;
    }

    public void setPairFlags(String pairFlags) {
        this.pairFlags = pairFlags;
    }
}
