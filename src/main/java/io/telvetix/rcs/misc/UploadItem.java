/*
 * Abstract base for typed items: it carries the integer itemType tag plus an error message and a
 * code. Each subclass writes itself to JSON through getAsJsonObject.
 */
package io.telvetix.rcs.misc;

import com.google.gson.JsonObject;

public abstract class UploadItem {
    /**
     * Subclass constructors store these tag values in itemType, and serializers write them under
     * the key "itemType".
     */
    public static final int NOTIFICATION = 2;
    public static final int DOCUMENT = 1;
    public static final int LIBRARYITEM = 3;
    public static final int UPDATE_RESPONSE_OBJECT = 4;
    public static final int UPLOAD_WITH_CALLBACK = 5;
    public int itemType;
    public String errorMessage;
    public String code;
    public abstract JsonObject getAsJsonObject();
}
