/*
 * Routes a tapped mailto: link either to another app that offers the send-email service or to the
 * device's own mail apps. interceptMailTo parses the link without its attachment parameter, takes
 * the attachment list from the replaceable MailToProvider, and looks up a provider app for the
 * service. With a provider app, it sends the fields and attachments there. With none, it opens a
 * chooser only when the runtime config's copyPasteOn is false, and otherwise shows a warning. A
 * service error is logged and also shown as a warning.
 */
package com.solmetro.gd.cordova.core.gfe;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.util.Log;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDAppDetail;
import com.solmetro.gd.cordova.core.mailto.MailToProvider;
import com.solmetro.gd.cordova.plugins.helpers.CordovaGDServiceHelper;
import com.solmetro.gd.file.File;
import com.solmetro.gd.icc.GDServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Interceptor class for mailTo link request redirection
 */
public class MailToInterceptor {
    private static final MailToInterceptor instance = new MailToInterceptor();
    
    private static final String EMAIL_TO = "to";
    private static final String EMAIL_CC = "cc";
    private static final String EMAIL_SUBJECT = "subject";
    private static final String EMAIL_BODY = "body";

    private static final String SEND_EMAIL_SERVICE_NAME = "com.solmetro.gfeservice.send-email";
    private static final String SEND_EMAIL_SERVICE_VERSION = "1.0.0.0";
    private static final String SEND_EMAIL_METHOD_NAME = "sendEmail";

    private static final String LOG_TAG = MailToInterceptor.class.getSimpleName();

    private static final String GFE = "gfe";

    private GDAndroid gdAndroid = GDAndroid.getInstance();
    private CordovaGDServiceHelper serviceHelper = CordovaGDServiceHelper.getInstance();
    /**
     * The default provider collects no attachments, so the attachment list stays empty unless a
     * provider set through setMailToProvider collects them.
     */
    private MailToProvider mailToProvider = new MailToProvider();

    public static MailToInterceptor getInstance() {
        return instance;
    }

    public void setMailToProvider(MailToProvider mailToProvider) {
        this.mailToProvider = mailToProvider;
    }

    /**
     * Handles mailTo link request
     *
     * @param url   mailTo uri
     * @param context context used to start the chooser or show the warning dialog
     */
    public void interceptMailTo(String url, Context context) {
        MailTo mailTo = MailToParser.parseMailToUrl(url);
        // The provider receives the whole link, attachment parameter included.
        String[] attachments = mailToProvider.createMailTo(url, context).getAttachments();

        String appAddress = getGFEAddress();

        if (null == appAddress) {
            if (canSendUnSecure()) {
                sendEmailViaIntent(context, mailTo, attachments);
            } else {
                showWarningDialog(context, "This command is not allowed under the current IT security settings");
            }
        } else {
            try {
                sendEmailViaGFE(mailTo, appAddress, attachments);
            } catch (GDServiceException exception) {
                // String.valueOf writes a missing message as "null" in the log.
                Log.d(LOG_TAG, String.valueOf(exception.getMessage()));
                showWarningDialog(context, exception.getMessage());
            }
        }
    }

    /**
     * Returns the first provider app whose address contains "gfe", else the first app listed, else
     * null when the lookup gives null or an empty list. With addresses [mail.one, x.gfe] it
     * returns x.gfe; with [mail.one, mail.two] it returns mail.one.
     */
    private String getGFEAddress() {
        String appAddress = null;
        List<GDAppDetail> appDetails = gdAndroid.getApplicationDetailsForService(SEND_EMAIL_SERVICE_NAME,
                SEND_EMAIL_SERVICE_VERSION);
        if (appDetails != null && !appDetails.isEmpty()) {
            for (GDAppDetail appDetail : appDetails) {
                if (appDetail.getAddress().contains(GFE)) {
                    appAddress = appDetail.getAddress();
                    break;
                }
            }
            if (appAddress == null) {
                appAddress = appDetails.get(0).getAddress(); //get the first addressable app
            }
        }

        return appAddress;
    }

    /**
     * The copyPasteOn config flag decides: the device's mail apps may be used only when it is
     * false.
     */
    private boolean canSendUnSecure() {

        Map<String, Object> appConfig = gdAndroid.getApplicationConfig();
        Boolean isDataProtectionOn = (Boolean) appConfig.get("copyPasteOn");

        //Allow sending emails from the default client only when data protection is off
        return !isDataProtectionOn;
    }

    /**
     * Builds the service request. To and cc are one-element lists, and a missing cc is sent as a
     * list holding one empty string rather than as an empty list. A missing subject or body is
     * sent as an empty string.
     */
    private HashMap<String, Object> createParams(MailTo data) {
        HashMap<String, Object> params = new HashMap<String, Object>();

        ArrayList<String> toList = new ArrayList<String>();
        toList.add(data.getTo());

        ArrayList<String> ccList = new ArrayList<String>();
        if (null == data.getCc()) {
            ccList.add("");
        } else {
            ccList.add(data.getCc());
        }

        params.put(EMAIL_TO, toList);
        params.put(EMAIL_CC, ccList);

        String subject = data.getSubject() == null ? "" : data.getSubject();
        params.put(EMAIL_SUBJECT, subject);
        String body = data.getBody() == null ? "" : data.getBody();
        params.put(EMAIL_BODY, body);

        return params;
    }

    private void sendEmailViaGFE(MailTo data, String appAddress, String[] attachments) throws GDServiceException {
        serviceHelper.sendTo(appAddress, SEND_EMAIL_SERVICE_NAME, SEND_EMAIL_SERVICE_VERSION, SEND_EMAIL_METHOD_NAME,
                createParams(data), attachments);
    }

    /**
     * Uses ACTION_SEND_MULTIPLE when there are attachments, else ACTION_SEND. Each attachment path
     * becomes a file URI in EXTRA_STREAM, a missing cc becomes an empty array, and the chooser has
     * no title.
     */
    private void sendEmailViaIntent(Context context, MailTo data, String[] attachments) {
        Intent intent = new Intent(attachments.length > 0 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, data.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, data.getBody());
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{data.getTo()});
        intent.putExtra(Intent.EXTRA_CC, data.getCc() == null ? new String[0] : new String[]{data.getCc()});

        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String attachment : attachments) {
            File file = new File(attachment);
            Uri uri = Uri.fromFile(file);
            uris.add(uri);
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * The dialog can't be dismissed with the back key, only with its OK button.
     */
    private void showWarningDialog(Context context, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context).setTitle("Warning")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        }
                );

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public static class MailToParser {
        private static final String ATTACHMENT_SEPARATOR = ",";

        /**
         * Cuts the link at its attachment parameter before parsing, dropping that parameter and
         * everything after it: "mailto:x?subject=Hi&attachment=a,b" parses as
         * "mailto:x?subject=Hi".
         */
        private static MailTo parseMailToUrl(String url) {
            String mailToUrl = url;
            if (isAttachmentPresent(url)) {
                mailToUrl = url.substring(0, url.indexOf(getAttachmentPrefix(url)));
            }
            return MailTo.parse(mailToUrl);
        }

        /**
         * Parses the whole link and splits its attachment header on commas, so
         * attachment=a.txt,b.txt gives a.txt and b.txt. A link without one gives an empty array.
         */
        public static String[] parseAttachments(String url) {
            if (isAttachmentPresent(url)) {
                MailTo data = MailTo.parse(url);
                String attach = data.getHeaders().get("attachment");
                return attach.split(ATTACHMENT_SEPARATOR);
            }
            return new String[0];
        }

        /**
         * Only a match after index 0 counts, for either "&attachment" or "?attachment".
         */
        private static boolean isAttachmentPresent(String url) {
            return (0 < url.indexOf("&attachment")) || (0 < url.indexOf("?attachment"));
        }

        /**
         * "&attachment" wins when both occur, so the cut falls at the ampersand-separated
         * parameter.
         */
        private static String getAttachmentPrefix(String url) {
            return (0 < url.indexOf("&attachment")) ? "&attachment" : "?attachment";
        }
    }
}
