package com.apptimize;

/** The server that the library talks to: the one that the options name, else the default one. */
class ServerConfig {
    private static final String defaultServer = "";
    private static volatile String server;

    static String getDefaultServer() {
        return defaultServer;
    }

    static String getServer() {
        // A null override falls back to the default, so setServer(null) restores the default
        // server.
        return server != null ? server : defaultServer;
    }

    static void setServer(String url) {
        server = url;
    }
}
