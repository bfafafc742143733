/*
 * Gives the models one place to turn JSON into fields and fields into JSON. The readers take a
 * JSONObject and a key and return null for an absent or JSON-null value, leaving defaults to the
 * caller. The writers build objects from key/value pairs and from lists of Item. parse and obj
 * rethrow JSONException as the unchecked IllegalArgumentException, and creator lets Parcelable
 * models travel as their JSON text.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON reading and writing shared by the models; missing keys read as null. */
final class Json {

    /**
     * Implemented by Place, Rate and OrderExtra so that of and array can write them.
     */
    interface Item {
        JSONObject toJson();
    }

    /**
     * Wraps the checked JSONException so constructors and Parcel creators need no try block;
     * malformed text fails here.
     */
    static JSONObject parse(String s) {
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Builds an object from key/value pairs; null values are left out. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            // Keys sit at even positions and values at odd ones, so arguments must come in pairs
            // with String keys; e.g. obj("a", 1, "b", null) yields {"a":1}. An odd count throws
            // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /**
     * Lets optional nested models be passed to obj, where a null result leaves the key out.
     */
    static JSONObject of(Item item) {
        return item == null ? null : item.toJson();
    }

    /**
     * A null list gives an empty array rather than null, so the key is still written.
     */
    static JSONArray array(List<? extends Item> items) {
        JSONArray a = new JSONArray();
        if (items != null) {
            for (Item item : items) {
                a.put(item.toJson());
            }
        }
        return a;
    }

    /**
     * Returns null when the key is absent or not an object; otherwise returns f's result.
     */
    static <T> T object(JSONObject o, String key, Function<JSONObject, T> f) {
        JSONObject v = o.optJSONObject(key);
        return v == null ? null : f.apply(v);
    }

    /**
     * Always returns a new list: an absent key gives an empty one, unlike object, which gives
     * null.
     */
    static <T> List<T> list(JSONObject o, String key, Function<JSONObject, T> f) {
        List<T> result = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            result.add(f.apply(a.optJSONObject(i)));
        }
        return result;
    }

    /**
     * isNull is true both for an absent key and for JSON null; other values come back as optString
     * text, so the number 5 reads as "5".
     */
    static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    /**
     * Keeps null distinct from 0, unlike a bare optInt; a value that isn't a number reads as 0.
     */
    static Integer integer(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optInt(key);
    }

    static Long lng(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optLong(key);
    }

    /**
     * Goes through the value's text, so "12.50" gives 12.50 with scale 2; text that isn't a number
     * makes BigDecimal throw NumberFormatException.
     */
    static BigDecimal dec(JSONObject o, String key) {
        return o.isNull(key) ? null : new BigDecimal(o.optString(key));
    }

    /** A Parcel creator for models that travel as their JSON text. */
    static <T> Parcelable.Creator<T> creator(Function<JSONObject, T> f, IntFunction<T[]> arrays) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                // Expects the single string that Order and Rate put in with writeToParcel.
                return f.apply(parse(in.readString()));
            }

            @Override
            public T[] newArray(int size) {
                return arrays.apply(size);
            }
        };
    }
}
