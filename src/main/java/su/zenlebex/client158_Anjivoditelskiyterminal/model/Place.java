/*
 * Holds an address with coordinates and turns it into JSON or a display string; an absent lat or
 * lon reads as 0.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.model;

import android.content.Context;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import org.json.JSONObject;

public class Place implements Json.Item {
    public String city;
    public String street;
    public String house;
    public double lat;
    public double lon;

    public Place(JSONObject o) {
        city = Json.str(o, "city");
        street = Json.str(o, "street");
        house = Json.str(o, "house");
        lat = o.optDouble("lat", 0);
        lon = o.optDouble("lon", 0);
    }

    @Override
    public JSONObject toJson() {
        return Json.obj("city", city, "street", street, "house", house, "lat", lat, "lon", lon);
    }

    public String getStreet() {
        return street;
    }

    public String getHouse() {
        return house;
    }

    public String getFullAddress(Context context) {
        // The context is not used; the result equals toString().
        return toString();
    }

    @Override
    public String toString() {
        // Empty or null parts are dropped before joining, e.g. city "A", street "" and house "5"
        // give "A, 5"; all three empty give "".
        return Joiner.on(", ").skipNulls().join(
            Strings.emptyToNull(city), Strings.emptyToNull(street), Strings.emptyToNull(house));
    }
}
