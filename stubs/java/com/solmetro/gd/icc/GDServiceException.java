// Stand-in for the secure-container runtime's API (the runtime is not part of this project).
package com.solmetro.gd.icc;

public class GDServiceException extends Exception {
    public GDServiceException(String message) {
        super(message);
    }
}
