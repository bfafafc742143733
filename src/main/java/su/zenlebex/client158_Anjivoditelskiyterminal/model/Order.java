/*
 * Wraps a stored order record and converts it to and from JSON, which is also its Parcel form. The
 * JSON constructor fills a fresh record key by key, and toJson writes the same keys back, so both
 * lists must change together when a field is added. Nested places, rate and extras go through
 * their own JSON constructors and toJson methods. setRate and setExtras store copies, while
 * getters hand out the record's own objects.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import database.OrderRecord;

/** An order; every getter and setter goes through the stored record {@link #data}. */
public class Order implements Parcelable {
    /**
     * Rebuilds through the JSON constructor from the text writeToParcel writes, so any key left
     * out of toJson is lost in a Parcel round trip.
     */
    public static final Parcelable.Creator<Order> CREATOR = Json.creator(Order::new, Order[]::new);

    /**
     * Public and shared: any code holding the same record sees every change made through this
     * order.
     */
    public OrderRecord data;

    /**
     * Starts from an empty record, whose field defaults come from OrderRecord.
     */
    public Order() {
        this(new OrderRecord());
    }

    public Order(OrderRecord data) {
        this.data = data;
    }

    public Order(JSONObject o) {
        // this() creates the record first, so the assignments below have somewhere to go.
        this();
        data.id = Json.integer(o, "id");
        data.number = Json.integer(o, "number");
        data.status = Json.integer(o, "status");
        data.source = Json.object(o, "source", Place::new);
        data.destination = Json.object(o, "destination", Place::new);
        // Absent waypoints or extras give empty lists, while absent source, destination or rate
        // give null.
        data.waypoints = Json.list(o, "waypoints", Place::new);
        data.comment = Json.str(o, "comment");
        data.price = Json.dec(o, "price");
        data.rate = Json.object(o, "rate", Rate::new);
        data.extras = Json.list(o, "extras", OrderExtra::new);
        // Absent flags read as false.
        data.incoming = o.optBoolean("incoming");
        data.reserved = o.optBoolean("reserved");
        data.direct = o.optBoolean("direct");
        data.registered = o.optBoolean("registered");
        data.needsSync = o.optBoolean("needsSync");
        data.deferred = o.optBoolean("deferred");
        data.free = o.optBoolean("free");
        data.started = o.optBoolean("started");
        data.scheduled = o.optBoolean("scheduled");
        // Unlike the other flags, synced defaults to true when the key is absent, so JSON written
        // without it counts as synced.
        data.synced = o.optBoolean("synced", true);
        data.duration = Json.integer(o, "duration");
        data.distance = Json.integer(o, "distance");
        data.confirmedAt = Json.lng(o, "confirmedAt");
        data.arrivalMinutes = Json.integer(o, "arrivalMinutes");
        data.driverId = Json.integer(o, "driverId");
        data.createdAt = Json.lng(o, "createdAt");
    }

    /**
     * Null fields are left out, and the constructor reads them back as null, so nullable values
     * survive the round trip; e.g. a null price writes no price key.
     */
    public JSONObject toJson() {
        OrderRecord d = data;
        return Json.obj("id", d.id, "number", d.number, "status", d.status, "source", Json.of(d.source),
            "destination", Json.of(d.destination), "waypoints", Json.array(d.waypoints), "comment", d.comment,
            "price", d.price, "rate", Json.of(d.rate), "extras", Json.array(d.extras), "incoming", d.incoming,
            "reserved", d.reserved, "direct", d.direct, "registered", d.registered, "needsSync", d.needsSync,
            "deferred", d.deferred, "free", d.free, "started", d.started, "scheduled", d.scheduled,
            "synced", d.synced, "duration", d.duration, "distance", d.distance, "confirmedAt", d.confirmedAt,
            "arrivalMinutes", d.arrivalMinutes, "driverId", d.driverId, "createdAt", d.createdAt);
    }

    public Integer getId() {
        return data.id;
    }

    public void setId(Integer id) {
        data.id = id;
    }

    public void setNumber(Integer number) {
        data.number = number;
    }

    public Integer getStatus() {
        return data.status;
    }

    public void setStatus(Integer status) {
        data.status = status;
    }

    public Place getSource() {
        return data.source;
    }

    public Place getDestination() {
        return data.destination;
    }

    public List<Place> getWaypoints() {
        return data.waypoints;
    }

    public String getComment() {
        return data.comment;
    }

    public BigDecimal getPrice() {
        return data.price;
    }

    public void setPrice(BigDecimal price) {
        data.price = price;
    }

    public Rate getRate() {
        return data.rate;
    }

    /** The order keeps its own copy, so changing it leaves the loaded rates alone. */
    public void setRate(Rate rate) {
        // The copy comes from writing the rate to JSON and reading it back, which also copies its
        // base rate.
        data.rate = rate != null ? new Rate(rate.toJson()) : null;
    }

    public boolean hasRate() {
        return data.rate != null;
    }

    public List<OrderExtra> getExtras() {
        return data.extras;
    }

    public void setExtras(List<OrderExtra> extras) {
        // Copies the list but not the extras in it; null becomes an empty list, so getExtras does
        // not return null after this call.
        data.extras = extras != null ? new ArrayList<>(extras) : new ArrayList<>();
    }

    public void setIncoming(boolean incoming) {
        data.incoming = incoming;
    }

    public boolean isReserved() {
        return data.reserved;
    }

    public void setReserved(boolean reserved) {
        data.reserved = reserved;
    }

    public boolean isDirect() {
        return data.direct;
    }

    public void setDirect(boolean direct) {
        data.direct = direct;
    }

    public boolean isRegistered() {
        return data.registered;
    }

    public void setNeedsSync(boolean needsSync) {
        data.needsSync = needsSync;
    }

    public boolean isDeferred() {
        return data.deferred;
    }

    public void setFree(boolean free) {
        data.free = free;
    }

    public void setStarted(boolean started) {
        data.started = started;
    }

    public void setScheduled(boolean scheduled) {
        data.scheduled = scheduled;
    }

    public boolean isSynced() {
        return data.synced;
    }

    public void setDuration(long seconds) {
        // The cast keeps the low 32 bits, so values above 2147483647 wrap around; setDistance does
        // the same.
        data.duration = (int) seconds;
    }

    public void setDistance(long metres) {
        data.distance = (int) metres;
    }

    public void setConfirmedAt(Date time) {
        // Stored as epoch milliseconds from Date.getTime; a null time throws NullPointerException.
        data.confirmedAt = time.getTime();
    }

    public void setArrivalMinutes(int minutes) {
        data.arrivalMinutes = minutes;
    }

    public void setDriverId(int driverId) {
        data.driverId = driverId;
    }

    public void setCreatedAt(Date time) {
        data.createdAt = time.getTime();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Sends the whole order as one JSON string, the same form FreeOrder writes.
        out.writeString(toJson().toString());
    }
}
