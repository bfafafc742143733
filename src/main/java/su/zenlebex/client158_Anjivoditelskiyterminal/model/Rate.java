/*
 * Holds one rate: id, name, hidden and local flags, landing, km and minute prices, a fixed price,
 * free waiting minutes and an optional base rate. It converts to and from JSON and crosses a
 * Parcel as that JSON text. Equality and hashing look only at id.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Objects;

import org.json.JSONObject;

public class Rate implements Parcelable, Json.Item {
    /**
     * Rebuilds a rate from the JSON string that writeToParcel writes.
     */
    public static final Parcelable.Creator<Rate> CREATOR = Json.creator(Rate::new, Rate[]::new);

    private Integer id;
    private String name;
    private boolean hidden;
    private boolean local;
    private Rate base;
    private BigDecimal fixedPrice;
    private BigDecimal landing;
    private BigDecimal km;
    private BigDecimal minute;
    private int freeWait;

    /**
     * Leaves every field null, false or 0.
     */
    public Rate() {
    }

    public Rate(JSONObject o) {
        id = Json.integer(o, "id");
        name = Json.str(o, "name");
        hidden = o.optBoolean("hidden");
        local = o.optBoolean("local");
        // The base rate is read recursively with this same constructor, and toJson writes it back
        // through Json.of.
        base = Json.object(o, "base", Rate::new);
        fixedPrice = Json.dec(o, "fixedPrice");
        landing = Json.dec(o, "landing");
        km = Json.dec(o, "km");
        minute = Json.dec(o, "minute");
        freeWait = o.optInt("freeWait");
    }

    @Override
    public JSONObject toJson() {
        return Json.obj("id", id, "name", name, "hidden", hidden, "local", local, "base", Json.of(base),
            "fixedPrice", fixedPrice, "landing", landing, "km", km, "minute", minute, "freeWait", freeWait);
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isLocal() {
        return local;
    }

    public Rate getBaseRate() {
        return base;
    }

    public BigDecimal getFixedPrice() {
        return fixedPrice;
    }

    public void setFixedPrice(BigDecimal fixedPrice) {
        this.fixedPrice = fixedPrice;
    }

    public BigDecimal getLandingPrice() {
        return landing;
    }

    public BigDecimal getKmPrice() {
        return km;
    }

    public BigDecimal getMinutePrice() {
        return minute;
    }

    public int getFreeWaitMinutes() {
        return freeWait;
    }

    @Override
    public boolean equals(Object o) {
        // Two rates with null ids are equal, and a rate equals any other with the same id whatever
        // their prices, so a Set keeps only one of them.
        return o instanceof Rate && Objects.equals(id, ((Rate) o).id);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null id, which keeps it consistent with equals.
        return Objects.hashCode(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(toJson().toString());
    }
}
