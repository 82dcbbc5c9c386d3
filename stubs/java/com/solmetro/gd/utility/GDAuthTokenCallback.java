// Stand-in for the secure-container runtime's API (the runtime is not part of this project).
package com.solmetro.gd.utility;

public interface GDAuthTokenCallback {
    void onGDAuthTokenSuccess(String token);

    void onGDAuthTokenFailure(int errorCode, String errorMessage);
}
