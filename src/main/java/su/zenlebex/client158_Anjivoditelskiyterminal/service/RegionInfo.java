package su.zenlebex.client158_Anjivoditelskiyterminal.service;

/** A region as the server lists it: name, cars and orders in it. */
public class RegionInfo {
    private final String name;
    private final int carCount;
    private final int orderCount;

    public RegionInfo(String name, int carCount, int orderCount) {
        this.name = name;
        this.carCount = carCount;
        this.orderCount = orderCount;
    }

    public String getName() {
        return name;
    }

    public int getCarCount() {
        return carCount;
    }

    public int getOrderCount() {
        return orderCount;
    }
}
