/*
 * Weekly data type that hands its list of data collections to kkBFABaseData.
 */
package de.zalterix.arival;

import java.util.List;

public class kkBFAWeeklyData extends kkBFABaseData{

    public kkBFAWeeklyData(List<kkBFADataCollection> data) {

        super(data);
    }
}
