/*
 * Reconnects only when a client exists and reports no connection; a null client or a connected one
 * is left alone.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import utils.Logger;

/** Reconnects the server client when its connection is gone. */
public class ConnectionWatcher {
    private final SkatService service;

    public ConnectionWatcher(SkatService service) {
        this.service = service;
    }

    public void check() {
        // Reading the field once keeps the check and connect() on the same client.
        ServerClient client = service.serverClient;

        if (client != null && !client.isConnected()) {
            Logger.debug("ConnectionWatcher", "Нет связи с сервером, переподключаемся");
            client.connect();
        }
    }
}
