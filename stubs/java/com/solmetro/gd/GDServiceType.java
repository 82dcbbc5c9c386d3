// Stand-in for the secure-container runtime's API (the runtime is not part of this project).
package com.solmetro.gd;

public enum GDServiceType {
    GD_SERVICE_TYPE_APPLICATION
}
