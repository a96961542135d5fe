/*
 * Shared id, owning profile and timestamp for stored records; -1 means unset.
 */
package com.garberen.data;

public abstract class BasicRecord {
    public long id = -1;
    public long profileId = -1;
    public long timeMillis = -1;
}
