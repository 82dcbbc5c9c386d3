package com.solmetro.gd.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Localizes the runtime's user interface texts. The English text is the key; with no translation
 * tables in the app, the English text is the text shown. A symbolic key ("Wipe/Block ...") shows
 * its English text from TEXTS, with the key's placeholders.
 */
public final class Localizer {
    private static final String[][] TEXTS = {
        {"Wipe/Block key changed", "The security keys of this application have changed. Please contact your IT administrator."},
        {"Wipe/Block App Denied", "Your organization does not allow the application %@ (version %@)."},
        {"Wipe/Block NEM Mode", "This application cannot run in the mode it is set up in. Please contact your IT administrator."},
        {"Wipe/Block Incompliant device", "This device (%@) does not meet your organization's security policy."},
        {"Wipe/Block Incompliant lib version", "The security library of this application (version %@) does not meet your organization's security policy. Please update the application."},
        {"Wipe/Block Rooted", "This device is rooted, which your organization's security policy does not allow."},
        {"Wipe/Block Connectivity in hours", "This application has not connected to your organization's servers for more than %d hours."},
        {"Wipe/Block Connectivity in days", "This application has not connected to your organization's servers for more than %d days."},
        {"Wipe/Block Max password attemnts exceeded", "The password was entered wrongly more than %d times."},
        {"Wipe/Block MDM required", "Your organization requires this device to be enrolled in its device management (MDM). Please enroll the device and open the application again."},
    };
    private static final Map<String, String> table = new HashMap<String, String>();

    static {
        for (String[] row : TEXTS) {
            table.put(row[0], row[1]);
        }
    }

    private Localizer() {
    }

    public static String localize(String text) {
        String english = table.get(text);
        return english != null ? english : text;
    }
}
