/*
 * Holds a region's id, name, car and order counts and a selection flag.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.model;

public class Region {
    public int id;
    public String name;
    public int carCount;
    public int orderCount;
    public boolean selected;
}
