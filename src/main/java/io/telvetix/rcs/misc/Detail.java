/*
 * A labelled integer value tied to an index, optionally flagged as boolean, with value always
 * starting at 0.
 */
package io.telvetix.rcs.misc;

public class Detail {
    private static final String TAG = "Detail";
    public String label;
    public int index;
    public int value;
    public boolean isBoolean;
    public Detail(String label, int index) {
        this.label = label;
        this.index = index;
        this.value = 0;
        isBoolean = false;
    }
    /**
     * Same as the two-argument constructor, but lets the caller mark the value as boolean.
     */
    public Detail(String label, int index, boolean isBoolean) {
        this.label = label;
        this.index = index;
        this.value = 0;
        this.isBoolean = isBoolean;
    }
}
