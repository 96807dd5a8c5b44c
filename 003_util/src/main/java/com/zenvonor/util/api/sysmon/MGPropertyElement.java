/*
 * Holds one key/value setting, optionally with a label, help text and an integer type code looked
 * up from a type name.
 */
package com.zenvonor.util.api.sysmon;

public class MGPropertyElement implements Comparable {
    /**
     * The array position is the type code, so "int" maps to IntType (1). Reordering the array
     * would change the codes.
     */
    public static final String TypeNames[] = {
        "string",
        "int",
        "boolean"
    };
    public static final int UndefinedType = -1;
    public static final int StringType = 0;
    public static final int IntType = 1;
    public static final int BooleanType = 2;

    private String PropLabel;
    private int PropType = UndefinedType;
    private String PropHelp;
    private String Key;
    private String Value;
    
    /**
     * This form leaves the label and help null and the type undefined, so existing() returns false
     * for it.
     */
    public MGPropertyElement(String Key, String Value) {
        this.Key = Key;
        this.Value = Value;
    }

    public MGPropertyElement(String label, String type, String help, String key, String value) {
        PropLabel = label;
        PropType = UndefinedType;
        // Matching is exact and case-sensitive, so "Int" or "integer" leaves UndefinedType. A null
        // type throws NullPointerException.
        for (int i = 0; i < TypeNames.length; i++) {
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
    public String getValue() {
        return Value;
    }

    public void setValue (String value){
    	Value = value;
    }
    
    public boolean existing() {
    	return PropHelp != null;
    }

    /**
     * Orders by label ignoring case. A null argument sorts before this element, and any other
     * object type sorts after it.
     */
    public int compareTo(Object o) {
        if (o == null)
            return 1;
        if (o instanceof MGPropertyElement) {
            MGPropertyElement other = (MGPropertyElement) o;
            return PropLabel.compareToIgnoreCase(other.PropLabel);
        } else {
            return -1;
        }
    }
}
