/*
 * Converts query results into band records and keeps a process-wide list of change listeners.
 * fetchSMExerciseList and fetchSMSleepList run a query through kkBFADataCollection with the
 * matching typed helper. They then read named columns from each row into bfa_exercisedata or
 * bfa_sleepdata. getUnitType is the hook those helpers override, and here it returns NONE for
 * every field. add, remove and onDataChanged all work on one shared static listener list.
 */
package de.zalterix.arival;

import com.garberen.ARApplication;

import java.util.ArrayList;
import java.util.List;

public class kkBFADataHelper {
	public static interface OnDataChanged {
		public void onDataChanged(String type);
	}
	
	/**
	 * This list is static, so a listener registered anywhere receives every onDataChanged
	 * broadcast until it is removed.
	 */
	private static List<OnDataChanged> sDataChangedListeners = new ArrayList<OnDataChanged>();
	public kkBFADataHelper() {}

	public kkBFAEnums.unitType getUnitType(String filed) {
		return kkBFAEnums.unitType.NONE;
    }

	
	/**
	 * New rows are appended to queryResults, and the loop then walks that whole list, so entries
	 * the caller already put there are converted too. Every row needs each column read below. The
	 * start is scaled from seconds to milliseconds, and the end is start plus duration before
	 * scaling: a start of 1000 with a duration of 60 gives 1000000 and 1060000.
	 */
	public static List<bfa_exercisedata> fetchSMExerciseList(String exerciseQueryString, List<kkBFADataCollection> queryResults) {
		List<bfa_exercisedata> result = new ArrayList<bfa_exercisedata>();
		queryResults.addAll(kkBFADataCollection.queryDataWithSQL(exerciseQueryString, ARApplication.getContext(), kkBFAExerciseDataHelper.getInstance()));
		for (kkBFADataCollection entry : queryResults) {
			kkBFADataObject stepsData = entry.getData(kkBFAExerciseDataHelper.DB_FIELDS.steps.name());
			kkBFADataObject calroiesData = entry.getData(kkBFAExerciseDataHelper.DB_FIELDS.calories.name());
			kkBFADataObject recordTimeData = entry.getData(kkBFADataCollection.DB_FIELD_DATE_RECORD_START);
			kkBFADataObject durationData = entry.getData(kkBFAExerciseDataHelper.DB_FIELDS.duration.name());
			kkBFADataObject distanceData = entry.getData(kkBFAExerciseDataHelper.DB_FIELDS.distance.name());
			kkBFADataObject avgSpeedData = entry.getData(kkBFAExerciseDataHelper.DB_FIELDS.avg_speed.name());
			kkBFADataObject avgSpeedArrayData = entry.getData(kkBFAExerciseDataHelper.DB_FIELDS.avg_speed_array.name());
			
		    String band_id = "1";			
			
			bfa_exercisedata exerciseData = new bfa_exercisedata(band_id, 
						calroiesData.getLongData(), 
						distanceData.getDoubleData(), 
						recordTimeData.getLongData() * 1000, 
						(recordTimeData.getLongData() + durationData.getLongData()) * 1000, 
						stepsData.getLongData(),
						avgSpeedData.getDoubleData(),
						avgSpeedArrayData.getStringData().toString());
			result.add(exerciseData);
			
		}
		return result;
	}

	/**
	 * Follows the same flow as fetchSMExerciseList, using the sleep helper and sleep columns. The
	 * end time is likewise (start + duration) * 1000.
	 */
	public static List<bfa_sleepdata> fetchSMSleepList(String sleepQueryString, List<kkBFADataCollection> queryResults) {
	    List<bfa_sleepdata> result = new ArrayList<bfa_sleepdata>();
	    queryResults.addAll(kkBFADataCollection.queryDataWithSQL(sleepQueryString, ARApplication.getContext(), kkBFASleepDataHelper.getInstance()));
	    for (kkBFADataCollection entry : queryResults) {
	        kkBFADataObject recordTimeData = entry.getData(kkBFADataCollection.DB_FIELD_DATE_RECORD_START);
	        kkBFADataObject deepsleepData = entry.getData(kkBFASleepDataHelper.DB_FIELDS.deepsleep.name());
	        kkBFADataObject lightsleepData = entry.getData(kkBFASleepDataHelper.DB_FIELDS.lightsleep.name());
	        kkBFADataObject durationData = entry.getData(kkBFASleepDataHelper.DB_FIELDS.duration.name());
	        kkBFADataObject wakeupData = entry.getData(kkBFASleepDataHelper.DB_FIELDS.wakeup.name());
	        kkBFADataObject sleeptargetData = entry.getData(kkBFASleepDataHelper.DB_FIELDS.sleeptarget.name());
	        kkBFADataObject sleepdataArrayData = entry.getData(kkBFASleepDataHelper.DB_FIELDS.sleepdata_array.name());
	        
	        String band_id = "1";           
	        
	        bfa_sleepdata sleepData = new bfa_sleepdata(band_id, 
	                    deepsleepData.getLongData(), 
	                    lightsleepData.getLongData(), 
	                    recordTimeData.getLongData() * 1000,
	                    (recordTimeData.getLongData() + durationData.getLongData()) * 1000,
	                    wakeupData.getLongData(),
	                    sleeptargetData.getLongData(),
	                    sleepdataArrayData.getStringData().toString());
	        result.add(sleepData);
	        
	    }
	    return result;
	}

	/**
	 * indexOf compares with equals, so adding the same listener twice keeps only one entry.
	 */
	public static void addOnDataChangedListener(OnDataChanged listener) {
		if (sDataChangedListeners.indexOf(listener) == -1)
			sDataChangedListeners.add(listener);
	}
	
	public static void removeOnDataChangedListener(OnDataChanged listener) {
		sDataChangedListeners.remove(listener);
	}
	
	/**
	 * Calls the listeners in registration order, on the caller's thread.
	 */
	public static void onDataChanged(String type) {
		for (OnDataChanged listener : sDataChangedListeners)
			listener.onDataChanged(type);
	}
}
