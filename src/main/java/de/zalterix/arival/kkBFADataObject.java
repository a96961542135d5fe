/*
 * Holds one database value in a typed slot. The constructor chosen fixes mType and fills just that
 * slot, leaving the others at their defaults. getDataAsString reads the slot that mType names. For
 * LENGTH_KM, LENGTH_CM and WEIGHT_KG numbers it passes the value through kkBFATools before
 * formatting.
 */
package de.zalterix.arival;

public class kkBFADataObject {
	/**
	 * These are the values returned when this object holds another type: null for the string, -1
	 * for both numbers.
	 */
	private StringBuilder sData = null;
	private long lData = -1;
	private double dData = -1;
	private kkBFAEnums.unitType mUnitType = kkBFAEnums.unitType.NONE;

	public enum dataType {
		STRING,
		LONG,
		DOUBLE,
	}

	private dataType mType;
	public dataType getType() {
		return mType;
	}
	
	public kkBFAEnums.unitType getUnitType() {
	    return mUnitType;
	}

	public kkBFADataObject(double data, kkBFAEnums.unitType unitType) {
		mType = dataType.DOUBLE;
		mUnitType = unitType;
		setData(data);
	}

	public kkBFADataObject(long data, kkBFAEnums.unitType unitType) {
		mType = dataType.LONG;
		mUnitType = unitType;
		setData(data);
	}

	public kkBFADataObject(String data, kkBFAEnums.unitType unitType) {
		mType = dataType.STRING;
		mUnitType = unitType;
		setData(data);
	}

	public kkBFADataObject(StringBuilder data, kkBFAEnums.unitType unitType) {
		mType = dataType.STRING;
		mUnitType = unitType;
		setData(data);
	}
	
	public StringBuilder getStringData() {
		return sData;
	}
	public void setData(String data) {
		sData = new StringBuilder(data);
	}

	/**
	 * Keeps the caller's builder itself, so later edits to it show through getStringData.
	 */
	public void setData(StringBuilder data) {
		sData = data;
	}
	
	public long getLongData() {
		return lData;
	}
	
	public void setData(long data) {
		lData = data;
	}
	
	public double getDoubleData() {
		return dData;
	}
	
	public void setData(double data) {
		dData = data;
	}

	/**
	 * Other unit types, LENGTH_M included, are formatted as the raw number. A long 5 with NONE
	 * gives "5"; a double 5 gives "5.0".
	 */
	public String getDataAsString() {
	    String sData = "";
	    switch(mType) {
	    case STRING:
	        sData = getStringData().toString();
	        break;
	    case LONG:
	        switch (getUnitType()) {
	        case LENGTH_KM:
	            sData = String.valueOf(kkBFATools.getUnitSystemLengthKM(getLongData()));
	            break;
	        case LENGTH_CM:
	            sData = String.valueOf(kkBFATools.getUnitSystemLengthCM(getLongData()));
                break;
	        case WEIGHT_KG:
	            sData = String.valueOf(kkBFATools.getUnitSystemWeightKG(getLongData()));
                break;
	        default:
                sData = String.valueOf(getLongData());
	        }
	        break;	        
	    case DOUBLE:
            switch (getUnitType()) {
            case LENGTH_KM:
                sData = String.valueOf(kkBFATools.getUnitSystemLengthKM(getDoubleData()));
                break;
            case LENGTH_CM:
                sData = String.valueOf(kkBFATools.getUnitSystemLengthCM(getDoubleData()));
                break;
            case WEIGHT_KG:
                sData = String.valueOf(kkBFATools.getUnitSystemWeightKG(getDoubleData()));
                break;
            default:
                sData = String.valueOf(getDoubleData());
            }
            break;	        
	    }
	    return sData;
	}
}
