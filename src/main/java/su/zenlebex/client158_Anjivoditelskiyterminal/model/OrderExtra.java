/*
 * Holds one extra attached to an order, read from and written to JSON as globalExtraId, name,
 * price and rateId. The rate object is not part of the JSON, so after a JSON or Parcel round trip
 * only rateId remains, and getRate returns null until setRate is called.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.model;

import java.math.BigDecimal;

import org.json.JSONObject;

public class OrderExtra implements Json.Item {
    private int globalExtraId;
    private String name;
    private BigDecimal price;
    private Integer rateId;
    private Rate rate;

    public OrderExtra(JSONObject o) {
        globalExtraId = o.optInt("globalExtraId");
        name = Json.str(o, "name");
        price = Json.dec(o, "price");
        rateId = Json.integer(o, "rateId");
    }

    @Override
    public JSONObject toJson() {
        return Json.obj("globalExtraId", globalExtraId, "name", name, "price", price, "rateId", rateId);
    }

    public int getGlobalExtraId() {
        return globalExtraId;
    }

    public Integer getRateId() {
        return rateId;
    }

    public Rate getRate() {
        return rate;
    }

    public void setRate(Rate rate) {
        // Passing null clears rate but keeps the old rateId.
        this.rate = rate;
        if (rate != null) {
            rateId = rate.getId();
        }
    }

    /** Takes name and price from the stored global extra; null (unknown extra) changes nothing. */
    public void setGlobalExtra(GlobalExtra extra) {
        if (extra != null) {
            globalExtraId = extra.getId();
            name = extra.getName();
            // Name and price are replaced even when the global extra returns null for them.
            price = extra.getPrice();
        }
    }

    public String getName() {
        return name;
    }

    public BigDecimal getPrice() {
        return price;
    }
}
