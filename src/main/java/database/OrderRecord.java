/*
 * Plain mutable fields of one order; DataStore picks orders by status, reserved, free and
 * needsSync, and uses id as the row key.
 */
package database;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client158_Anjivoditelskiyterminal.model.OrderExtra;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Place;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Rate;

/** One stored order: the fields of the order JSON (model.Order reads and writes them). */
public class OrderRecord {
    public Integer id;
    public Integer number;
    /**
     * Boxed values may be null when absent; OrderStatus.isFinal counts a null status as not ended.
     */
    public Integer status;
    public Place source;
    public Place destination;
    /**
     * Both lists start empty, not null, so a fresh record can be added to or iterated at once.
     */
    public List<Place> waypoints = new ArrayList<>();
    public String comment;
    public BigDecimal price;
    public Rate rate;
    public List<OrderExtra> extras = new ArrayList<>();
    public boolean incoming;
    public boolean reserved;
    public boolean direct;
    public boolean registered;
    public boolean needsSync;
    public boolean deferred;
    public boolean free;
    public boolean started;
    public boolean scheduled;
    public boolean synced;
    public Integer duration;
    public Integer distance;
    public Long confirmedAt;
    public Integer arrivalMinutes;
    public Integer driverId;
    public Long createdAt;

    public Integer getId() {
        return id;
    }
}
