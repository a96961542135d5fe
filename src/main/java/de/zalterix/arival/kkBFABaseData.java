package de.zalterix.arival;

import java.util.Calendar;
import java.util.List;

/**
 * Rows of one band table over a span of days.
 */
public class kkBFABaseData {
	protected List<kkBFADataCollection> mData;

	public kkBFABaseData(List<kkBFADataCollection> data) {
		mData = data;
	}

	/**
	 * One value per day from firstDay on, as "[v1,v2,...]": the sum of field over the rows whose
	 * date_recorded (seconds) falls on that day, converted for the unit system by unitType.
	 */
	String getDailyDataAsJSArray(String field, Calendar firstDay, int numDays, kkBFAEnums.unitType unitType) {
		Calendar day = (Calendar) firstDay.clone();
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < numDays; i++) {
			long start = day.getTimeInMillis() / 1000;
			day.add(Calendar.DAY_OF_MONTH, 1);
			long end = day.getTimeInMillis() / 1000;
			double sum = 0;
			for (kkBFADataCollection row : mData) {
				long time = row.getData(kkBFADataCollection.DB_FIELD_DATE_RECORD_START).getLongData();
				kkBFADataObject value = row.getData(field);
				if (time >= start && time < end && value != null)
					sum += value.getType() == kkBFADataObject.dataType.DOUBLE ? value.getDoubleData() : value.getLongData();
			}
			if (i > 0) sb.append(',');
			sb.append(new kkBFADataObject(sum, unitType).getDataAsString());
		}
		return sb.append(']').toString();
	}
}
