package com.solmetro.gt.gfe.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A helper used to find and/or verify information on the GFE package.
 */
public final class GfePackageLocator {

    /**
     * Group 1 is the dot-free text between "com.solmetro.android." and "gfe". Optional ".edge" and
     * ".corp.<segment>" suffixes may follow.
     */
    private static final Pattern GFE_PACKAGE_PATTERN = Pattern.compile(
    		"com\\.solmetro\\.android\\.([^.]*)gfe(?:\\.edge)?(?:\\.corp\\.[^.]+)?");

    /**
     * Find GFE package in the device.
     *
     * @param context the Android context used for finding the GFE.
     * @return the gfe package. null if gfe is not installed in the device.
     */
    public static GfePackage findGfePackage(Context context) {
        final String methodName = "getGfePackage";
        List<ResolveInfo> resInfo = com.solmetro.gt.wear.IccIntentQuery.queryIccActivities(context);
        PackageManager pm = context.getPackageManager();
        for (ResolveInfo resolve : resInfo) {
            // A package not matching the pattern gives null and is skipped. Only the first
            // qualifying activity is used.
            String packageName = normalizePackageName(resolve.activityInfo.applicationInfo.packageName);
            // The activity's class name must contain the normalized package name.
            if ((packageName != null) &&
                    (resolve.activityInfo.name.indexOf(packageName) != -1)) {
                ApplicationInfo appInfo = null;
                try {

                    // Looked up under the normalized name. If no installed package has that name,
                    // iccVersion stays null and a GfePackage is still returned.
                    appInfo = pm.getApplicationInfo(packageName,
                            PackageManager.GET_META_DATA);

                } catch (PackageManager.NameNotFoundException e) {
                    //do nothing
                }
                Bundle bundle = appInfo != null ? appInfo.metaData : null;

                String iccVersion = null;
                if (bundle != null) {
                    iccVersion = bundle.getString("IccVersionName");
                } else {
                    Log.d(methodName,"No metadata found from GFE AndroidManifest.");
                }
                return new GfePackage(packageName, resolve.activityInfo.name,
                        iccVersion);
            }
        }
        return null;
    }

    /**
     * Determine if the gfe package name is a non-obfuscated or
     * obfuscated name.
     * @param packageName the package name to be normalized
     * @return the non-obfuscated version of the package name. null
     *      if the package name does not match the pattern of gfe package.
     */
    public static String normalizePackageName(String packageName) {
        // packageName must be non-null. "com.solmetro.android.abcgfe.edge" becomes
        // "com.solmetro.android.gfe.edge", "com.solmetro.android.gfe" is returned unchanged, and
        // "com.solmetro.android.gfe.x" gives null.
        final Matcher matcher = GFE_PACKAGE_PATTERN.matcher(packageName);
        if (matcher.matches()) {
            final int obfStart = matcher.start(1);
            final int obfEnd = matcher.end(1);
            if (obfStart == obfEnd) { // group is empty - non-obfuscated
                return packageName;
            }
            return packageName.substring(0, obfStart) + packageName.substring(obfEnd);
        }
        return null;
    }
}
