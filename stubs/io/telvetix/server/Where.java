/*
 * Part of the stand-in for the Telvetix server (see TelvetixServer): evaluates the where clauses
 * and sort specs that the app sends, with Mongo-style semantics. Operators: $and $or $eq $gt
 * $in; plain equality also matches an array field that contains the
 * value, and JSON null also matches a missing field. Strings that are ISO-8601 date-times with an
 * offset are compared as instants.
 */
package io.telvetix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.Map;

/**
 * matches walks each entry of the where object, recursing into the clause lists of $and and $or,
 * and otherwise resolves the dotted path with value and hands the result to fieldMatches, which
 * either applies each operator of an all-$ object or falls back to equalsOrContains. compare is
 * shared by $gt and by the sort comparator: it gives null for mismatched kinds, which $gt treats
 * as no match and the comparator as a tie. Any other $ key, whether at clause level or inside an
 * operator object, throws IllegalArgumentException.
 */
final class Where {

    private Where() {
    }

    static boolean matches(JsonObject doc, JsonObject where) {
        if (where == null) {
            return true;
        }
        for (Map.Entry<String, JsonElement> e : where.entrySet()) {
            String key = e.getKey();
            if ("$and".equals(key) || "$or".equals(key)) {
                JsonArray clauses = e.getValue().getAsJsonArray();
                boolean any = false;
                boolean all = true;
                for (int i = 0; i < clauses.size(); i++) {
                    boolean m = matches(doc, clauses.get(i).getAsJsonObject());
                    any = any || m;
                    all = all && m;
                }
                if ("$and".equals(key) ? !all : !any) {
                    return false;
                }
            } else if (key.startsWith("$")) {
                throw new IllegalArgumentException("Unsupported operator " + key);
            } else if (!fieldMatches(value(doc, key), e.getValue())) {
                return false;
            }
        }
        return true;
    }

    /** The value at a dotted path, or null. */
    static JsonElement value(JsonObject doc, String path) {
        JsonElement current = doc;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            if (current == null || !current.isJsonObject()) {
                return null;
            }
            current = current.getAsJsonObject().get(parts[i]);
        }
        return current;
    }

    /** Orders by each key of sort in turn: 1 ascending, -1 descending; missing values first. */
    static Comparator<JsonObject> comparator(final JsonObject sort) {
        return new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                for (Map.Entry<String, JsonElement> e : sort.entrySet()) {
                    JsonElement va = value(a, e.getKey());
                    JsonElement vb = value(b, e.getKey());
                    int c;
                    if (isNull(va) || isNull(vb)) {
                        c = (isNull(va) ? 0 : 1) - (isNull(vb) ? 0 : 1);
                    } else {
                        Integer r = Where.compare(va, vb);
                        c = r != null ? r : 0;
                    }
                    if (c != 0) {
                        return e.getValue().getAsInt() < 0 ? -c : c;
                    }
                }
                return 0;
            }
        };
    }

    /** Compares two values of the same kind (numbers, strings or booleans); null if they differ. */
    static Integer compare(JsonElement a, JsonElement b) {
        if (a == null || b == null || !a.isJsonPrimitive() || !b.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive pa = a.getAsJsonPrimitive();
        JsonPrimitive pb = b.getAsJsonPrimitive();
        if (pa.isNumber() && pb.isNumber()) {
            return Double.compare(pa.getAsDouble(), pb.getAsDouble());
        }
        if (pa.isBoolean() && pb.isBoolean()) {
            return Boolean.valueOf(pa.getAsBoolean()).compareTo(pb.getAsBoolean());
        }
        if (pa.isString() && pb.isString()) {
            Long ia = instant(pa.getAsString());
            Long ib = instant(pb.getAsString());
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            return pa.getAsString().compareTo(pb.getAsString());
        }
        return null;
    }

    /** Epoch milliseconds of an ISO-8601 date-time with offset, or null. */
    static Long instant(String s) {
        if (s.length() < 20 || s.charAt(4) != '-' || s.charAt(10) != 'T') {
            return null;
        }
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static boolean fieldMatches(JsonElement value, JsonElement cond) {
        if (cond != null && cond.isJsonObject() && isOperatorObject(cond.getAsJsonObject())) {
            for (Map.Entry<String, JsonElement> op : cond.getAsJsonObject().entrySet()) {
                if (!operator(value, op.getKey(), op.getValue())) {
                    return false;
                }
            }
            return true;
        }
        return equalsOrContains(value, cond);
    }

    private static boolean isOperatorObject(JsonObject o) {
        for (String key : o.keySet()) {
            if (!key.startsWith("$")) {
                return false;
            }
        }
        return o.size() > 0;
    }

    private static boolean operator(JsonElement value, String op, JsonElement arg) {
        if ("$eq".equals(op)) {
            return equalsOrContains(value, arg);
        }
        if ("$in".equals(op)) {
            JsonArray list = arg.getAsJsonArray();
            for (int i = 0; i < list.size(); i++) {
                if (equalsOrContains(value, list.get(i))) {
                    return true;
                }
            }
            return false;
        }
        if ("$gt".equals(op)) {
            if (value != null && value.isJsonArray()) {
                JsonArray values = value.getAsJsonArray();
                for (int i = 0; i < values.size(); i++) {
                    if (greater(values.get(i), arg)) {
                        return true;
                    }
                }
                return false;
            }
            return greater(value, arg);
        }
        throw new IllegalArgumentException("Unsupported operator " + op);
    }

    private static boolean greater(JsonElement value, JsonElement arg) {
        Integer c = compare(value, arg);
        return c != null && c > 0;
    }

    private static boolean equalsOrContains(JsonElement value, JsonElement arg) {
        if (isNull(arg)) {
            return isNull(value);
        }
        if (value == null) {
            return false;
        }
        if (value.isJsonArray() && !arg.isJsonArray()) {
            JsonArray values = value.getAsJsonArray();
            for (int i = 0; i < values.size(); i++) {
                if (same(values.get(i), arg)) {
                    return true;
                }
            }
            return false;
        }
        return same(value, arg);
    }

    private static boolean same(JsonElement a, JsonElement b) {
        if (a.isJsonPrimitive() && b.isJsonPrimitive()
                && a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber()) {
            return a.getAsDouble() == b.getAsDouble();
        }
        return a.equals(b);
    }

    private static boolean isNull(JsonElement e) {
        return e == null || e.isJsonNull();
    }
}
