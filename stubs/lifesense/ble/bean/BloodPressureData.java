/*
 * Stand-in for the LifeSense BLE SDK (outside code that no registry serves): one reading of a
 * blood pressure monitor in mmHg and beats per minute, time in milliseconds.
 */
package lifesense.ble.bean;

public class BloodPressureData {
    private final double systolic;
    private final double diastolic;
    private final double pulseRate;
    private final long time;

    public BloodPressureData(double systolic, double diastolic, double pulseRate, long time) {
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.pulseRate = pulseRate;
        this.time = time;
    }

    public double getSystolic() { return systolic; }
    public double getDiastolic() { return diastolic; }
    public double getPulseRate() { return pulseRate; }
    public long getTime() { return time; }
}
