/*
 * Holds a user's id and name, both immutable once constructed.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.model;

public class User {
    private final int id;
    private final String name;

    public User(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
