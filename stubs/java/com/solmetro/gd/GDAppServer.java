// Stand-in for the secure-container runtime's API (the runtime is not part of this project).
package com.solmetro.gd;

/** One entry of the application config's "appServers". */
public class GDAppServer {
    public final String server;
    public final Integer port;
    public final Integer priority;

    public GDAppServer(String server, Integer port, Integer priority) {
        this.server = server;
        this.port = port;
        this.priority = priority;
    }
}
