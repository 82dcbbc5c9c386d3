package com.solmetro.gt.gfe.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Service Discovery is utilized by Apps to register services they
 * offer as well as query which Services a particular App offers or conversely
 * query which Apps offer a certain service.
 */

public class GTServiceDiscovery {

    /**
     * Register an App's service items in the Services Registry.
     *
     * @param context Context from where the call is made.
     * @param regEntry ServicesRegistryEntry containing the App address
     *                 (activity) as well as a list of ServiceItems.
     */
    public static void registerServices(Context context,
            ServicesRegistryEntry regEntry) throws ServicesRegistryException {
        // appId stays null until the checks below pass, so early failures are reported "for null"
        // in the wrapped message.
        String appId = null;
        try {
            if (regEntry == null) {
                throw new ServicesRegistryException(
                        "null ServicesRegistryEntry parameter");
            }

            List<ServiceItem> services = regEntry.getServiceItems();
            if (services == null || services.size() == 0) {
                throw new ServicesRegistryException(
                        "No services specified in ServicesRegistryEntry");
            }

            String appAddress = regEntry.getAppAddress();
            if (appAddress == null) {
                throw new ServicesRegistryException(
                        "No appAddress specified for activity in "
                                + "ServicesRegistryEntry");
            }
            // Trimmed before both comparisons below, so surrounding spaces do not prevent a match.
            appAddress = appAddress.trim();

            appId = context.getPackageName();

            // Verify that the App is a GD App
            List<ApplicationInfo> iccApps = queryIccApplications(context);
            boolean found = false;
            // An app counts as GD here only if it has an activity for the ICC command action.
            for (ApplicationInfo iccAppInfo : iccApps) {
                if (appId.equals(iccAppInfo.packageName)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new ServicesRegistryException("Application "
                        + appId
                        + " is not a GD application. Please verify that your "
                        + "Android manifest  complies with GD requirements.");
            }

            // Unless appAddress is the package name, it must name one of the application's activities
            found = false;
            // An address equal to the package name skips the activity lookup entirely.
            if (!appAddress.equals(appId)) {
                // NameNotFoundException for this package is wrapped by the outer catch.
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(appId,
                                PackageManager.GET_ACTIVITIES);
                ActivityInfo[] activities = packageInfo.activities;
                if (activities == null || activities.length == 0) {
                    throw new ServicesRegistryException(
                            "No activites found for application " + appId);
                }
                for (ActivityInfo ainfo : activities) {
                    if (appAddress.equals(ainfo.name)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    throw new ServicesRegistryException("appAddress "
                            + appAddress 
                            + " is not a valid activity for "
                            + "application " + appId);
                }
            }

            // Store a copy of the entry with the appId set to this package
            ServicesRegistryEntry entryCopy = (ServicesRegistryEntry) regEntry
                    .clone();
            // The stored appId always comes from the calling package, whatever regEntry held. The
            // write goes to this app's own files directory and replaces any earlier entry.
            entryCopy.setAppId(appId);

            // Let's write the registry now
            ServicesRegistryStore.writeRegistry(context, entryCopy);

        } catch (Exception e) {
            // Every failure, including the ServicesRegistryExceptions thrown above, reaches the
            // caller wrapped once more.
            throw new ServicesRegistryException(
                    "Failed to register service for " + appId, e);
        }
    }

    /**
     * Retrieve the contents of the Service Registry, one ServicesRegistryEntry
     * for each ICC application that has registered services.
     *
     * @param context Context from where the call is made.
     *
     * @return A list of ServicesRegistryEntry elements containing the contents
     *         of the Service Registry. Returns an empty list if no entries
     *         could be found on the Service Registry.
     *
     * @throws ServicesRegistryException
     */
    public static List<ServicesRegistryEntry> getServicesRegistry(
            Context context) throws ServicesRegistryException {
        // Each ICC app's registry is read from that app's own package. Apps with no registry are
        // skipped, but a deserialization failure or an interrupted wait in any one aborts the
        // whole call.
        try {
            List<ServicesRegistryEntry> registry =
                    new ArrayList<ServicesRegistryEntry>();

            List<ApplicationInfo> iccApps = queryIccApplications(context);
            for (ApplicationInfo iccAppInfo : iccApps) {
                ServicesRegistryEntry entry =
                        ServicesRegistryStore.readRegistryForPackage(
                                context, iccAppInfo.packageName);
                if (entry != null) {
                    registry.add(entry);
                }
            }
            return registry;

        } catch (Exception e) {
            throw new ServicesRegistryException("Failed to read services registry.",
                    e);
        }
    }

    /**
     * Retrieve list of services supported by a particular application.
     *
     * @param context Context from where the call is made.
     * @param appId The application id of which to retrieve supported services for.
     *
     * @return A List of ServiceItem objects which the application has registered
     *         as supported services. Returns an empty list if no services exist.
     *
     * @throws ServicesRegistryException
     */
    public static List<ServiceItem> getServicesSupportedByApp(Context context,
            String appId) throws ServicesRegistryException {
        List<ServiceItem> appServices = new ArrayList<ServiceItem>();

        // A null appId, or a package without an ICC activity, yields an empty list without
        // touching storage.
        if (appId == null) {
            return appServices;
        }

        // verify appId is an ICC application
        List<ApplicationInfo> iccApps = queryIccApplications(context);
        boolean found = false;
        for (ApplicationInfo iccAppInfo : iccApps) {
            if (appId.equals(iccAppInfo.packageName)) {
                found = true;
                break;
            }
        }
        if (!found) {
            return appServices;
        }

        try {
            // We need to find the entry for the appId
            ServicesRegistryEntry entry =
                    ServicesRegistryStore.readRegistryForPackage(context, appId);
            if (entry == null) {
                return appServices;
            }
            List<ServiceItem> services = entry.getServiceItems();
            // An entry whose service items are null also yields an empty list.
            if (services != null) {
                appServices = services;
            }
        } catch (Exception e) {
            throw new ServicesRegistryException("Failed to read services registry.",
                    e);
        }

        return appServices;
    }

    /**
     *
     * Retrieve a list of Apps which registered as providing the specified
     * Service.
     *
     * When querying for Installed Apps with their versions the String Version
     * contained in the item parameter will be paired against the various App
     * versions.
     * 
     * When querying for Installed Apps information without a version the String
     * version contained in the item parameter should be set to null.
     * 
     * @param context Context from where the call is made.
     * @param item The Service App installation information to query registered
     *            Apps for.
     *
     * @return A List of SupportingApp objects containing the Android
     *         ApplicationInfo object as well as the App's registered address.
     *         Returns an empty list if no objects exist.
     *
     * @throws ServicesRegistryException
     */
    public static List<SupportingApp> getAppsSupportingService(Context context,
            ServiceItem item) throws ServicesRegistryException {
        List<SupportingApp> apps = new ArrayList<SupportingApp>();

        if (item == null) {
            return apps;
        }

        // Read failures propagate as ServicesRegistryException.
        List<ServicesRegistryEntry> registry = getServicesRegistry(context);
        if (registry.size() == 0) {
            return apps;
        }

        String serviceId = item.getServiceId();
        String serviceVersion = item.getServiceVersion();
        for (ServicesRegistryEntry entry : registry) {

            List<ServiceItem> services = entry.getServiceItems();
            if (services == null || services.size() == 0) {
                continue;
            }

            for (ServiceItem itemFromRegistry : services) {
                if (serviceId.equals(itemFromRegistry.getServiceId())) {
                    // A null version on item matches any registered version. Otherwise the version
                    // strings must be equal.
                    if (serviceVersion == null) {
                        //save a match
                        ApplicationInfo appInfo = findApplicationInfo(context, entry.getAppId());
                        if (appInfo != null) {
                            SupportingApp sapp = new SupportingApp(appInfo,
                                    entry.getAppAddress());
                            apps.add(sapp);
                            // At most one SupportingApp is added per entry. If the package is no
                            // longer installed, nothing is added and the scan of that entry goes
                            // on.
                            break;
                        }
                    } else if (serviceVersion
                            .equals(itemFromRegistry.getServiceVersion())) {

                        //save a match
                        ApplicationInfo appInfo = findApplicationInfo(context, entry.getAppId());
                        if (appInfo != null) {
                            SupportingApp sapp = new SupportingApp(appInfo,
                                    entry.getAppAddress());
                            apps.add(sapp);
                            break;
                        }
                    }
                }
            }
        }

        return apps;
    }

    /**
     * Unregister specified service from the Registry.
     *
     * @param context Context from where the call is made.
     * @param item The ServiceItem to unregister.
     *
     * @return True if specified ServiceItem was found and unregistered form the
     *         Service Registry, false otherwise.
     *
     * @throws ServicesRegistryException
     */
    public static boolean unregisterService(Context context, ServiceItem item)
            throws ServicesRegistryException {
        if (item == null) {
            return false;
        }
        try {
            // Only the calling app's own registry is read. Returns false when none has been
            // written yet.
            ServicesRegistryEntry entry = ServicesRegistryStore
                    .readRegistry(context);
            if (entry == null) {
                return false;
            }

            if (entry.removeServiceItem(item)) {
                // The file is rewritten only when an item was actually removed.
                ServicesRegistryStore.writeRegistry(context, entry);
                return true;
            } else {
                return false;
            }
        } catch (Exception exc) {
            throw new ServicesRegistryException(
                    "Failed to update services registry.", exc);
        }
    }

    /**
     * Update a specified service in the registry.
     *
     * @param context Context from where the call is made.
     * @param item The ServiceItem to update in the Registry
     *
     * @return Returns true if the ServiceItem is found in the Services Registry
     *         and updated, false otherwise.
     *
     * @throws ServicesRegistryException
     */
    public static boolean updateService(Context context, ServiceItem item)
            throws ServicesRegistryException {
        if (item == null) {
            return false;
        }
        try {
            ServicesRegistryEntry entry =
                    ServicesRegistryStore.readRegistry(context);
            if (entry == null) {
                return false;
            }

            // The file is rewritten only when an item was actually updated.
            if (entry.updateServiceItem(item)) {
                ServicesRegistryStore.writeRegistry(context, entry);
                return true;
            } else {
                return false;
            }

        } catch (Exception exc) {
            throw new ServicesRegistryException(
                    "Failed to update services registry.", exc);
        }
    }

    /**
     * Update App name in Services Registry entry.
     *
     * @param context Context from where the call is made.
     * @param appName The name of the application.
     *
     * @return Returns true if the App name was written into the Registry,
     *      false otherwise.
     *
     * @throws ServicesRegistryException
     */
    public static boolean updateAppName(Context context, String appName)
            throws ServicesRegistryException {
        if (appName == null) {
            return false;
        }
        try {
            ServicesRegistryEntry entry = ServicesRegistryStore
                    .readRegistry(context);
            if (entry == null) {
                return false;
            }

            // Unlike the two methods above, this always rewrites the file once an entry exists.
            entry.updateAppName(appName);
            ServicesRegistryStore.writeRegistry(context, entry);
            return true;

        } catch (Exception exc) {
            throw new ServicesRegistryException(
                    "Failed to update application name.", exc);
        }
    }

    /*
     * Looks for applications with GFE Activity and returns their app info.
     */
    private static List<ApplicationInfo> queryIccApplications(Context context) {

        // Flags 0 return all matching activities, and there may be several per package.
        Intent intent = new Intent(GFE_ACTION_ICC_COMMAND);
        List<ResolveInfo> resInfo = context.getPackageManager().
                queryIntentActivities(intent, 0);
        List<ApplicationInfo> appsInfo = new ArrayList<ApplicationInfo>();
        Set<String> appNames = new HashSet<String>();
        for (ResolveInfo resolve : resInfo) {
            //only save one activity per application
            ApplicationInfo appInfo = resolve.activityInfo.applicationInfo;
            // HashSet.add returns false for a repeat, so only the first activity's ApplicationInfo
            // is kept and first-seen order is preserved. For example, 3 activities in 2 packages
            // give 2 entries.
            if (appNames.add(appInfo.packageName)) {
                appsInfo.add(appInfo);
            }
        }
        return appsInfo;
    }

    // appId - package name of the requester

    private static ApplicationInfo findApplicationInfo(Context context, String appId) {

        ApplicationInfo applicationInfo = null;
        try {

            // Returns null rather than throwing when the package is not installed.
            applicationInfo = context.getApplicationContext()
                    .getPackageManager().getApplicationInfo(appId,
                            PackageManager.GET_META_DATA);

        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        return applicationInfo;
    }

    // Intent action
    private static final String GFE_ACTION_ICC_COMMAND =
            "com.solmetro.gd.intent.action.ACTION_ICC_COMMAND";

}
