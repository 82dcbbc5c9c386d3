package com.solmetro.gt.wear;

/**
 * Whether an app that can take side-channel messages is installed, and its package and receiving
 * activity.
 */
public final class InstalledAppResult {
    private final boolean installed;
    private final String packageName;
    private final String activityName;

    public InstalledAppResult(boolean installed, String packageName, String activityName) {
        this.installed = installed;
        this.packageName = packageName;
        this.activityName = activityName;
    }

    public boolean isInstalled() {
        return installed;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getActivityName() {
        return activityName;
    }
}
