/*
 * Stand-in for the LifeSense BLE SDK (outside code that no registry serves): one reading of a
 * scale, weight and bones in kg, fat, water and muscle in percent, time in milliseconds.
 */
package lifesense.ble.bean;

public class WeightData {
    private final double weight;
    private final double fat;
    private final double water;
    private final double muscle;
    private final double bones;
    private final long time;

    public WeightData(double weight, double fat, double water, double muscle, double bones, long time) {
        this.weight = weight;
        this.fat = fat;
        this.water = water;
        this.muscle = muscle;
        this.bones = bones;
        this.time = time;
    }

    public double getWeight() { return weight; }
    public double getFat() { return fat; }
    public double getWater() { return water; }
    public double getMuscle() { return muscle; }
    public double getBones() { return bones; }
    public long getTime() { return time; }
}
