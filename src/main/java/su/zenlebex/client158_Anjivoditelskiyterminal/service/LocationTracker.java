/*
 * Holds one volatile flag, set from any thread, that LocationMonitor checks on each fix to decide
 * whether to send it to the server.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

/** Отправка каждой новой точки на сервер */
public class LocationTracker {
    private volatile boolean active;

    public LocationTracker(SkatService service) {
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
