/*
 * A RunnableItem tagged UPDATE_RESPONSE_OBJECT that inherits all of its data and serialization
 * unchanged.
 */
package io.telvetix.rcs.misc;

public class UpdateResponseObject extends RunnableItem {
    public UpdateResponseObject() {
        this.itemType = UPDATE_RESPONSE_OBJECT;
    }
}
