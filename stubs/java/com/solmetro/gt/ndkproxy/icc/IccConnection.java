// Stand-in for the runtime ICC engine's connection to another app: its certificates, identity, and
// the STREAM_PUSH socket on 127.0.0.1 over which service requests and responses travel, one line
// each. Lines sent before the socket is connected wait for it; each line received goes to the engine.
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.ndkproxy.util.GTLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class IccConnection {
    public byte[] clientCert;
    public byte[] serverCert;
    private String packageName;
    private String applicationId;
    private ServerSocket server;
    private PrintWriter out;
    private final List<String> outbox = new ArrayList<String>();

    IccConnection(String key) {
        packageName = key;
        applicationId = key;
    }

    public void setIdentity(String id, String packageName, String applicationId) {
        this.packageName = packageName;
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    String getPackageName() {
        return packageName;
    }

    public synchronized boolean hasSocket() {
        return server != null || out != null;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Opens the server socket; the peer that connects to it gets this connection's lines. */
    public synchronized boolean createServer() {
        try {
            server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            GTLog.log(12, "IccConnection", "createServer() " + e.getMessage());
            return false;
        }
        start(new Runnable() {
            public void run() {
                try {
                    attach(server.accept());
                } catch (IOException e) {
                    GTLog.log(12, "IccConnection", "accept " + e.getMessage());
                }
            }
        });
        return true;
    }

    /** Connects to the peer's STREAM_PUSH server socket. */
    void connect(final int port) {
        start(new Runnable() {
            public void run() {
                try {
                    attach(new Socket(InetAddress.getByName("127.0.0.1"), port));
                } catch (IOException e) {
                    GTLog.log(12, "IccConnection", "connect " + e.getMessage());
                }
            }
        });
    }

    synchronized void send(String line) {
        if (out != null) {
            out.println(line);
        } else {
            outbox.add(line);
        }
    }

    private void attach(Socket socket) throws IOException {
        synchronized (this) {
            out = new PrintWriter(socket.getOutputStream(), true);
            for (String line : outbox) {
                out.println(line);
            }
            outbox.clear();
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            IccChannel.getInstance().receive(this, line);
        }
    }

    private static void start(Runnable runnable) {
        Thread thread = new Thread(runnable, "IccConnection");
        thread.setDaemon(true);
        thread.start();
    }
}
