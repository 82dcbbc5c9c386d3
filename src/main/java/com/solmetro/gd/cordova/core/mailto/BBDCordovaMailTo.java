package com.solmetro.gd.cordova.core.mailto;

import android.content.Context;

import com.solmetro.gd.cordova.core.gfe.MailToInterceptor;

/**
 * An intercepted mailto: link and the attachments that go with it: none until collected.
 */
public class BBDCordovaMailTo {
    private final String encodedMailto;
    private String[] attachments = new String[0];

    public BBDCordovaMailTo(String encodedMailto, Context ctx) {
        this.encodedMailto = encodedMailto;
    }

    /** Takes the attachments the link names. */
    protected void collectAttachments() {
        attachments = MailToInterceptor.MailToParser.parseAttachments(encodedMailto);
    }

    public String[] getAttachments() {
        return attachments;
    }
}
