/*
 * Wraps one stored extra kept as JSON and reads each property from that JSON on every call, so
 * nothing is cached; a missing id reads as 0 and a missing default flag as false.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.model;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

import database.ExtraRecord;

public class GlobalExtra {
    private final JSONObject json;

    public GlobalExtra(ExtraRecord record) {
        // Text that isn't valid JSON makes Json.parse throw IllegalArgumentException here, at
        // construction.
        json = Json.parse(record.json);
    }

    public int getId() {
        return json.optInt("id");
    }

    public String getName() {
        return Json.str(json, "name");
    }

    public BigDecimal getPrice() {
        return Json.dec(json, "price");
    }

    public boolean isDefault() {
        return json.optBoolean("default");
    }

    /** An empty or missing driver list means every driver may take the extra. */
    public boolean isAvailableFor(int userId) {
        JSONArray drivers = json.optJSONArray("drivers");
        if (drivers == null || drivers.length() == 0) {
            return true;
        }
        // Example: drivers [5, 7] with userId 7 gives true; userId 3 gives false.
        for (int i = 0; i < drivers.length(); i++) {
            if (drivers.optInt(i) == userId) {
                return true;
            }
        }
        return false;
    }

    public OrderExtra toOrderExtra() {
        // Goes through JSON so OrderExtra's own constructor reads the values; a null price or
        // rateId drops out of the object and reads back as null.
        return new OrderExtra(Json.obj("globalExtraId", getId(), "name", getName(), "price", getPrice(),
            "rateId", Json.integer(json, "rateId")));
    }
}
