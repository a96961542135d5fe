/*
 * Carries one session's values as public fields that the constructor sets in the order of its
 * parameters; nothing is checked or converted, so callers read and change the fields directly.
 */
package de.zalterix.arival;

/**
 * One training session of a band, times in milliseconds.
 */
public class bfa_exercisedata {
    public String bandId;
    public long calories;
    public double distance;
    public long startMs;
    public long endMs;
    public long steps;
    public double avgSpeed;
    public String avgSpeedArray;

    public bfa_exercisedata(String bandId, long calories, double distance, long startMs, long endMs,
                            long steps, double avgSpeed, String avgSpeedArray) {
        this.bandId = bandId;
        this.calories = calories;
        this.distance = distance;
        this.startMs = startMs;
        this.endMs = endMs;
        this.steps = steps;
        this.avgSpeed = avgSpeed;
        this.avgSpeedArray = avgSpeedArray;
    }
}
