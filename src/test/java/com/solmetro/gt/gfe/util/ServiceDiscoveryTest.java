/*
 * Robolectric tests of GTServiceDiscovery, of the services registry it writes under .Dcontainer in
 * each app's files directory, and of GfePackageLocator. The iccApp helper installs a package in
 * the shadow package manager and gives it an activity answering the ICC action. It returns that
 * package's context so that registrations can be made as that app; for the example app only the
 * activity and filter are added. Tests register entries, then query, update and unregister through
 * the static API and read the app's own entry back with ServicesRegistryStore. Refusals go through
 * assertRefused, which compares the message of the ServicesRegistryException's cause.
 */
package com.solmetro.gt.gfe.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.solmetro.gd.cordova.example.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** The services registry shared between ICC apps, and the GFE package locator. */
@RunWith(RobolectricTestRunner.class)
public class ServiceDiscoveryTest {
    /**
     * In these tests, a package counts as an ICC app once one of its activities answers this
     * action.
     */
    private static final String ICC_ACTION = "com.solmetro.gd.intent.action.ACTION_ICC_COMMAND";
    private static final String OTHER = "com.solmetro.other";
    /** The example app's activity for the ICC action. */
    private static final String MAIN = "com.solmetro.gd.GDIccReceivingActivity";

    /** Makes the package an ICC app (installed, with an activity for the ICC action); returns its context. */
    private static Context iccApp(Context context, String packageName, String activity, Bundle metaData)
            throws Exception {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        // The example app is already installed, so only a foreign package gets its own
        // PackageInfo.
        if (!packageName.equals(context.getPackageName())) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            // The data directory sits beside the example app's, under the same parent, so the
            // other app's registry is kept in a folder of its own.
            info.applicationInfo.dataDir = new File(context.getDataDir().getParentFile(), packageName).getPath();
            info.applicationInfo.metaData = metaData;
            pm.installPackage(info);
        }
        ComponentName component = new ComponentName(packageName, activity);
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, new IntentFilter(ICC_ACTION));
        // Registrations and registry paths built from this context land in the other package's own
        // files directory.
        return context.createPackageContext(packageName, 0);
    }

    private static ServicesRegistryEntry entry(String appAddress, ServiceItem... items) {
        return new ServicesRegistryEntry(appAddress, Arrays.asList(items));
    }

    /**
     * The registry and its .bak backup both sit under .Dcontainer in the given app's files
     * directory.
     */
    private static File registryFile(Context context, String name) {
        return new File(context.getFilesDir(), ".Dcontainer/" + name);
    }

    /**
     * Sorted package-and-address pairs, so assertions do not depend on the order of registry
     * entries.
     */
    private static List<String> addresses(List<SupportingApp> apps) {
        List<String> addresses = new ArrayList<String>();
        for (SupportingApp app : apps) {
            addresses.add(app.getApplicationInfo().packageName + " " + app.getAppAddress());
        }
        Collections.sort(addresses);
        return addresses;
    }

    @Test
    public void iccAppsRegisterAndQueryServices() throws Exception {
        Context context = App.start().activity;
        Context other = iccApp(context, OTHER, OTHER + ".IccActivity", null);
        // The example app registers two services under its receiving activity, and the other app
        // registers one, each in its own registry.
        GTServiceDiscovery.registerServices(context,
                entry(MAIN, new ServiceItem("com.solmetro.print", "1.0"), new ServiceItem("com.solmetro.scan", "1.0")));
        GTServiceDiscovery.registerServices(other, entry(OTHER, new ServiceItem("com.solmetro.print", "2.0")));
        assertTrue(registryFile(context, "ServicesRegistry").exists());
        // A completed write leaves no backup file behind.
        assertFalse(registryFile(context, "ServicesRegistry.bak").exists());

        // The combined registry holds one entry per registering app, two here.
        assertEquals(2, GTServiceDiscovery.getServicesRegistry(context).size());
        assertEquals("2.0", GTServiceDiscovery.getServicesSupportedByApp(context, OTHER).get(0).getServiceVersion());
        // A null version matches every version of print, while 2.0 matches only the other app.
        assertEquals(Arrays.asList("com.solmetro.gd.cordova.example " + MAIN, OTHER + " " + OTHER),
                addresses(GTServiceDiscovery.getAppsSupportingService(context, new ServiceItem("com.solmetro.print", null))));
        assertEquals(Arrays.asList(OTHER + " " + OTHER),
                addresses(GTServiceDiscovery.getAppsSupportingService(context, new ServiceItem("com.solmetro.print", "2.0"))));

        // updateService changes the calling app's own entry, after which both apps list print 2.0.
        assertTrue(GTServiceDiscovery.updateService(context, new ServiceItem("com.solmetro.print", "2.0")));
        assertEquals(2, GTServiceDiscovery.getAppsSupportingService(context,
                new ServiceItem("com.solmetro.print", "2.0")).size());
        // Unregistering scan leaves only print in the app's own entry, as the count below checks.
        assertTrue(GTServiceDiscovery.unregisterService(context, new ServiceItem("com.solmetro.scan", "1.0")));
        assertTrue(GTServiceDiscovery.updateAppName(context, "Example"));
        ServicesRegistryEntry own = ServicesRegistryStore.readRegistry(context);
        assertEquals("com.solmetro.gd.cordova.example", own.getAppId());
        assertEquals("Example", own.getAppName());
        assertEquals(1, own.getServiceItems().size());
    }

    /**
     * Lets assertRefused take lambdas that throw checked exceptions.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * The reason for a refusal is read from the exception's cause, not from the exception itself.
     */
    private static void assertRefused(Call call, String cause) throws Exception {
        try {
            call.run();
            fail("accepted");
        } catch (ServicesRegistryException e) {
            assertEquals(cause, e.getCause().getMessage());
        }
    }

    @Test
    public void registrationNeedsAnIccAppItsActivityAndServices() throws Exception {
        Context context = App.start().activity;
        ServicesRegistryEntry entry = entry(MAIN, new ServiceItem("com.solmetro.print", "1.0"));
        // Installed without any activity for the ICC action, so registering as this package is
        // refused.
        PackageInfo plain = new PackageInfo();
        plain.packageName = OTHER;
        plain.applicationInfo = new ApplicationInfo();
        plain.applicationInfo.packageName = OTHER;
        shadowOf(context.getPackageManager()).installPackage(plain);
        assertRefused(() -> GTServiceDiscovery.registerServices(context.createPackageContext(OTHER, 0), entry),
                "Application " + OTHER + " is not a GD application. Please verify that your Android "
                + "manifest  complies with GD requirements.");
        // The entry's address must name an activity of the registering app.
        assertRefused(() -> GTServiceDiscovery.registerServices(context, entry("com.solmetro.Unknown",
                new ServiceItem("com.solmetro.print", "1.0"))),
                "appAddress com.solmetro.Unknown is not a valid activity for application com.solmetro.gd.cordova.example");
        assertRefused(() -> GTServiceDiscovery.registerServices(context, entry(MAIN)),
                "No services specified in ServicesRegistryEntry");
        // None of the refused registrations created a registry file.
        assertFalse(registryFile(context, "ServicesRegistry").exists());
    }

    @Test
    public void missingRegistryAndUnknownServicesFindNothing() throws Exception {
        Context context = App.start().activity;
        iccApp(context, OTHER, OTHER + ".IccActivity", null);
        // Before any write, reads return empty lists and updates return false instead of throwing.
        assertTrue(GTServiceDiscovery.getServicesRegistry(context).isEmpty());
        assertTrue(GTServiceDiscovery.getServicesSupportedByApp(context, OTHER).isEmpty());
        assertFalse(GTServiceDiscovery.updateService(context, new ServiceItem("com.solmetro.print", "2.0")));

        GTServiceDiscovery.registerServices(context, entry(MAIN, new ServiceItem("com.solmetro.print", "1.0")));
        assertTrue(GTServiceDiscovery.getServicesSupportedByApp(context, "com.solmetro.notinstalled").isEmpty());
        assertTrue(GTServiceDiscovery.getAppsSupportingService(context, new ServiceItem("com.solmetro.fax", null)).isEmpty());
        assertFalse(GTServiceDiscovery.updateService(context, new ServiceItem("com.solmetro.fax", "2.0")));
        // Unregistering needs the exact version: print is registered as 1.0, so 2.0 is not found.
        assertFalse(GTServiceDiscovery.unregisterService(context, new ServiceItem("com.solmetro.print", "2.0")));
    }

    @Test
    public void corruptRegistryFallsBackToItsBackup() throws Exception {
        Context context = App.start().activity;
        GTServiceDiscovery.registerServices(context, entry(MAIN, new ServiceItem("com.solmetro.print", "1.0")));
        File registry = registryFile(context, "ServicesRegistry");
        // A write that stopped half way: the backup holds the last complete registry.
        Files.copy(registry.toPath(), registryFile(context, "ServicesRegistry.bak").toPath());
        Files.write(registry.toPath(), new byte[]{(byte) 0xac, (byte) 0xed, 0, 5, 's'});
        // The update reads the backup in place of the unreadable registry, applies the change and
        // writes a complete file, which removes the backup.
        assertTrue(GTServiceDiscovery.updateService(context, new ServiceItem("com.solmetro.print", "2.0")));
        assertEquals("2.0", GTServiceDiscovery.getServicesSupportedByApp(context, context.getPackageName())
                .get(0).getServiceVersion());
        assertFalse(registryFile(context, "ServicesRegistry.bak").exists());

        // A write that stopped after moving the registry to its backup: the backup is restored.
        assertTrue(registry.renameTo(registryFile(context, "ServicesRegistry.bak")));
        // With only the backup present, the registry is restored from it before the new name is
        // applied.
        assertTrue(GTServiceDiscovery.updateAppName(context, "Example"));
        assertEquals("Example", ServicesRegistryStore.readRegistry(context).getAppName());

        // Without a backup, a corrupt registry fails the app's own update, and other apps skip it.
        Files.write(registry.toPath(), new byte[]{(byte) 0xac, (byte) 0xed, 0, 5, 's'});
        // getServicesRegistry below returns an empty list here instead of throwing.
        assertRefused(() -> GTServiceDiscovery.updateAppName(context, "Example"),
                "Read failure for Services Registry file.");
        assertTrue(GTServiceDiscovery.getServicesRegistry(context).isEmpty());
    }

    @Test
    public void registryHoldingAnotherClassIsRefused() throws Exception {
        Context context = App.start().activity;
        Context other = iccApp(context, OTHER, OTHER + ".IccActivity", null);
        GTServiceDiscovery.registerServices(other, entry(OTHER, new ServiceItem("com.solmetro.print", "1.0")));
        // Writes a readable object of the wrong class over the other app's registry. Unlike the
        // unreadable bytes above, reading it is refused rather than skipped.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(registryFile(other, "ServicesRegistry")))) {
            out.writeObject(new Date());
        }
        assertRefused(() -> GTServiceDiscovery.getServicesRegistry(context),
                "Deserialization failure for Services Registry file.");
    }

    @Test
    public void gfePackageIsFoundAmongIccApps() throws Exception {
        Context context = App.start().activity;
        // No matching package is installed yet, so the locator returns null.
        assertNull(GfePackageLocator.findGfePackage(context));
        Bundle metaData = new Bundle();
        // The locator reports this meta-data value as the ICC version.
        metaData.putString("IccVersionName", "2.1");
        iccApp(context, "com.solmetro.android.gfe", "com.solmetro.android.gfe.ui.IccActivity", metaData);
        GfePackage gfe = GfePackageLocator.findGfePackage(context);
        assertEquals("com.solmetro.android.gfe", gfe.getPackageName());
        assertEquals("com.solmetro.android.gfe.ui.IccActivity", gfe.getActivityName());
        assertEquals("2.1", gfe.getIccVersion());
    }

    @Test
    public void obfuscatedGfePackageNamesAreNormalized() {
        // Dropping x7 before gfe yields the plain form, and a name already in that form comes back
        // unchanged.
        assertEquals("com.solmetro.android.gfe.edge", GfePackageLocator.normalizePackageName("com.solmetro.android.x7gfe.edge"));
        assertEquals("com.solmetro.android.gfe.corp.acme",
                GfePackageLocator.normalizePackageName("com.solmetro.android.gfe.corp.acme"));
        // gfe followed by the segment x, and a package outside com.solmetro.android, both give
        // null, while edge and corp.acme are accepted.
        assertNull(GfePackageLocator.normalizePackageName("com.solmetro.android.gfe.x"));
        assertNull(GfePackageLocator.normalizePackageName("com.solmetro.gd.cordova.example"));
    }
}
