/*
 * A labelled option whose value sits in the one field selected by valueType, with default and
 * not-modified flags.
 */
package io.telvetix.rcs.misc;

public class EnumeratedItem {

    public enum ValueType {
        STRING,
        INTEGER,
        DOUBLE
    };

    public boolean isNotModified;
    public boolean isDefault;
    public String label;
    public ValueType valueType;
    public String stringValue;
    public int intValue;
    public double doubleValue;

}
