// Stand-in for the runtime ICC engine's session of an activation request: the requesting app's
// address, to answer to, and the request's id.
package com.solmetro.gt.ndkproxy.icc;

final class IccSession {
    private final String applicationId;
    private final String requestId;

    IccSession(String applicationId, String requestId) {
        this.applicationId = applicationId;
        this.requestId = requestId;
    }

    String getApplicationId() {
        return applicationId;
    }

    String getRequestId() {
        return requestId;
    }
}
