package com.solmetro.gd.cordova.core.mailto;

import android.content.Context;

/**
 * Creates the mail-to objects of intercepted mailto: links; this default one collects no
 * attachments.
 */
public class MailToProvider {

    public BBDCordovaMailTo createMailTo(String encodedMailto, Context ctx) {
        return new BBDCordovaMailTo(encodedMailto, ctx);
    }
}
