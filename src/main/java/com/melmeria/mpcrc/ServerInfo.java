package com.melmeria.mpcrc;

/**
 * One player's web interface: a name for the list, the address and the port. Stored with Paper.
 */
public class ServerInfo {

    /**
     * Index of the current server in the server list, or -1 when none is chosen.
     */
    public static int selectedPosition = -1;

    private String title;
    private String ip;
    private String port;

    public ServerInfo(String title, String ip, String port) {
        this.title = title;
        this.ip = ip;
        this.port = port;
    }

    public String getTitle() {
        return title;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }
}
