/*
 * Carries one night's values as public fields that the constructor sets in the order of its
 * parameters, with no checks, so a null bandId or sleepdataArray stays null.
 */
package de.zalterix.arival;

/**
 * One night of a band, times in milliseconds.
 */
public class bfa_sleepdata {
    public String bandId;
    public long deepsleep;
    public long lightsleep;
    public long startMs;
    public long endMs;
    public long wakeup;
    public long sleeptarget;
    public String sleepdataArray;

    public bfa_sleepdata(String bandId, long deepsleep, long lightsleep, long startMs, long endMs,
                         long wakeup, long sleeptarget, String sleepdataArray) {
        this.bandId = bandId;
        this.deepsleep = deepsleep;
        this.lightsleep = lightsleep;
        this.startMs = startMs;
        this.endMs = endMs;
        this.wakeup = wakeup;
        this.sleeptarget = sleeptarget;
        this.sleepdataArray = sleepdataArray;
    }
}
