package com.solmetro.gt.gfe.util;

/**
 * The GFE package found on the device: its (normalized) package name, its ICC
 * activity and the ICC version from its manifest metadata (null if none).
 */
public final class GfePackage {

    private final String packageName;
    private final String activityName;
    private final String iccVersion;

    public GfePackage(String packageName, String activityName, String iccVersion) {
        this.packageName = packageName;
        this.activityName = activityName;
        this.iccVersion = iccVersion;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getIccVersion() {
        return iccVersion;
    }
}
