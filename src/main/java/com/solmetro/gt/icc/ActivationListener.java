package com.solmetro.gt.icc;

/**
 * Told the response to an activation delegation request.
 */
public interface ActivationListener {
    void onActivationResponse(int result, String responseData, String activationToken, String requestId,
            boolean delivered);
}
