/*
 * Supported server protocols, each with a display label and default port.
 */
package com.dev.broadcaststudio.data

enum class ServerProtocol(val label: String, val defaultPort: Int) {
    ICECAST("Icecast 2", 8000),
    SHOUTCAST_V1("SHOUTcast v1", 8001),
    SHOUTCAST_V2("SHOUTcast v2", 8000);
}
