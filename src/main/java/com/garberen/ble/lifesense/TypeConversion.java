package com.garberen.ble.lifesense;

import lifesense.ble.commom.DeviceType;

/**
 * Stores a LifeSense device type as a number: its position in DeviceType.
 */
public class TypeConversion {
    public int enumToInteger(DeviceType type) {
        return type.ordinal();
    }

    public DeviceType integerToEnum(int value) {
        return DeviceType.values()[value];
    }
}
