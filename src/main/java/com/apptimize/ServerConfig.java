package com.apptimize;

/** The dashboard server that the library pairs with unless the options name another. */
class ServerConfig {
    static volatile String defaultServer = "";

    static String getDefaultServer() {
        return defaultServer;
    }
}
