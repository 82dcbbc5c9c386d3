// Stand-in for the secure-container runtime's API (the runtime is not part of this project).
package com.solmetro.gd.error;

/** Thrown by calls that need an authorized app. */
public class GDNotAuthorizedError extends Error {
    public GDNotAuthorizedError(String message) {
        super(message);
    }
}
