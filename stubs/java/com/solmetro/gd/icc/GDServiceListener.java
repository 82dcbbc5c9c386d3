// Stand-in for the runtime's inter-app service API (the runtime is not part of this project).
package com.solmetro.gd.icc;

/** Receives the service requests sent to an app's address. */
public interface GDServiceListener {
    void onReceiveMessage(String application, String service, String version, String method, Object params,
                          String[] attachments, String requestID);
}
