/*
 * Groups the small enums used by the data classes. These are sleep phases with numeric codes,
 * display enums whose text comes from string resources, and plain option sets.
 */
package de.zalterix.arival;

import com.garberen.ARApplication;

import java.util.HashMap;
import java.util.Map;

public class kkBFAEnums {
    public enum sleepPhase {
        LIGHT(1),
        DEEP(0),
        WAKEUP(2);
        
        private int value;
        sleepPhase(int id) { value = id; }
        public int getValue() { return value; }
    
        /**
         * Does a reverse lookup from the stored code: 0 gives DEEP, 1 LIGHT, 2 WAKEUP, and any
         * other number null. The map declaration must stay above the static block, because static
         * initializers run in textual order.
         */
        public static sleepPhase valueOf(int phase) { return map.get(phase); }
        private static Map<Integer, sleepPhase> map = new HashMap<Integer, sleepPhase>();
        static { 
            for (sleepPhase legEnum : sleepPhase.values()) 
                map.put(legEnum.value, legEnum); 
        }
    }
    
    public enum sleepMode {
        MANUAL(R.string.sleepmode_manual),
        AUTO(R.string.sleepmode_auto);
        
        private int resourceId;
        private sleepMode(int id) {
            resourceId = id;
        }
        
        /**
         * Resolves the resource through the application context on every call, so that context
         * must exist before any toString; gender below works the same way.
         */
        @Override
        public String toString() {
            return ARApplication.getContext().getString(resourceId);
        }
    
    }
    
    public enum gender {
        MALE(R.string.gender_male),
        FEMALE(R.string.gender_female);
        
        private int resourceId;
        private gender(int id) {
            resourceId = id;
        }
        
        @Override
        public String toString() {
            return ARApplication.getContext().getString(resourceId);
        }
    
    }
    
	public enum unitType {
		NONE,
		LENGTH_CM,
		LENGTH_M,
		LENGTH_KM,
		ARRAY_INT,
		WEIGHT_KG,
	}

	public enum dateFormat {
		MMDD,
		DDMM,
	}

	public enum timeFormat {
		H12,
		H24,
	}

	public enum unitSystem {
		METRIC,
		IMPERIAL,
	}

	public enum dataRangeType {
		DAILY,
		WEEKLY,
		MONTHLY,
	}

	public enum userDialogChoice {
		always,
		never,
		ask,
	}
}
