/*
 * Stand-in for the dooland health BLE SDK (outside code that no registry serves): the result of
 * one measurement of the arm cuff, in mmHg and beats per minute.
 */
package com.dooland.health.ble;

public class ResultInfo {
    public int sbpValue;
    public int dbpValue;
    public int hhValue;
}
