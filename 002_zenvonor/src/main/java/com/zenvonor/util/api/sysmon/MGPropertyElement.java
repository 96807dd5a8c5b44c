package com.zenvonor.util.api.sysmon;

/**
 *
 * Encapsulates metadata about a property that describes the property in human
 * readable form.
 */
public class MGPropertyElement implements Comparable {
	/**
	 * Index in this array is the numeric type code, so the order must match StringType, IntType
	 * and BooleanType below.
	 */
	public static final String [] TypeNames = { "string", "int", "boolean" };
        
        public static final int UndefinedType = -1;
        public static final int StringType = 0;
        public static final int IntType = 1;
        public static final int BooleanType = 2;

        private String PropLabel;
	private int PropType = UndefinedType;
	private String PropHelp;
	private String Key;
	private String Value;
	
	public MGPropertyElement(String key, String value) {
		Key = key;
		Value = value;
	}

	public MGPropertyElement(String label, String type, String help, String key, String value) {
		PropLabel = label;
		
		// decode string type to int
		PropType = -1;
		// An unrecognised type name leaves PropType at -1 (UndefinedType); a null type throws
		// NullPointerException.
		for (int i=0; i < TypeNames.length; i++) {
			if (type.equals(TypeNames[i])) {
				PropType = i;
				break;
			}
		}
		
		PropHelp = help;
		Key = key;
		Value = value;
	}

	public String getLabel() {
		return PropLabel;
	}

	public int getType() {
		return PropType;
	}

	public String getHelp() {
		return PropHelp;
	}

	public String getKey() {
		return Key;
	}

	public void setKey(String key) {
		Key = key;
	}

	/**
	 * @return the value of the property
	 */
	public String getValue() {
		return Value;
	}

	/**
	 * Sets the value
	 */
	public void setValue(String value) {
		Value = value;
	}
	
	/**
	 * @return true if this element has help text
	 */
	public boolean existing() {
		// Only the five-argument constructor sets help text, so elements built from a key and
		// value alone report false.
		return PropHelp != null;
	}

	public int compareTo(Object obj) {
		if (obj == null)
			return 1;
		if (!(obj instanceof MGPropertyElement))
			return -1;
		
		MGPropertyElement e = (MGPropertyElement)obj;
		// Orders by label ignoring case; elements made with the two-argument constructor have a
		// null label and throw here.
		return PropLabel.compareToIgnoreCase(e.PropLabel);
	}

}
