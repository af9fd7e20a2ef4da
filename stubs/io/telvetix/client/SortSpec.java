/*
 * Stand-in for io.telvetix.client.SortSpec of the Telvetix client SDK, which is not in the
 * repository and which no registry serves. One sort property; sent as {"property": 1 or -1}.
 */
package io.telvetix.client;

import com.google.gson.JsonObject;

public class SortSpec {

    private final String property;
    private final boolean descending;

    public SortSpec(String property, boolean descending) {
        this.property = property;
        this.descending = descending;
    }

    JsonObject toJson() {
        JsonObject sort = new JsonObject();
        sort.addProperty(property, descending ? -1 : 1);
        return sort;
    }
}
