/*
 * Pairs a host name with a port number; both are fixed once the object is constructed.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.model;

public class Server {
    private final String host;
    private final int port;

    public Server(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
