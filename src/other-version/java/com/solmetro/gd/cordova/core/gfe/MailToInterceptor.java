/*
 * Routes a mailto URL, which may end with an "&attachment=" list, either to an app offering the
 * send-email service or to an Android share chooser. interceptMailTo splits the URL with
 * MailToParser, then asks getGFEAddress for a provider. With a provider, it sends a sendEmail call
 * carrying a to/cc/subject/body map and the attachment paths, and a GDServiceException becomes a
 * warning dialog. Without one, the copyPasteOn config value picks either the chooser or a warning.
 * The single instance keeps the GDAndroid and service-helper objects it fetched when it was
 * created.
 */
package com.solmetro.gd.cordova.core.gfe;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDAppDetail;
import com.solmetro.gd.cordova.plugins.appkinetics.CordovaGDServiceHelper;
import com.solmetro.gd.file.File;
import com.solmetro.gd.icc.GDServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MailToInterceptor {

    /**
     * Created when the class initialises, so getInstance returns the same object every time and
     * the two fields below are fetched only once.
     */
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

    public static MailToInterceptor getInstance() {
        return instance;
    }

    public void interceptMailTo(String url, Context context) {
        String[] attachments = MailToParser.parseAttachments(url);
        MailTo mailTo = MailToParser.parseMailToUrl(url);

        // Null means the lookup found no provider for the send-email service and version; only
        // then is the data-protection setting consulted.
        String appAddress = getGFEAddress();
        if (appAddress == null) {
            if (canSendUnSecure()) {
                sendEmailViaIntent(context, mailTo, attachments);
            } else {
                showWarningDialog(context, "This command is not allowed under the current IT security settings");
            }
        } else {
            try {
                sendEmailViaGFE(mailTo, appAddress, attachments);
            } catch (GDServiceException exception) {
                // String.valueOf keeps the log call valid when the exception carries no message.
                Log.d(LOG_TAG, String.valueOf(exception.getMessage()));
                showWarningDialog(context, exception.getMessage());
            }
        }
    }

    private String getGFEAddress() {
        List<GDAppDetail> appDetails = gdAndroid.getApplicationDetailsForService(SEND_EMAIL_SERVICE_NAME, SEND_EMAIL_SERVICE_VERSION);

        if (appDetails == null || appDetails.isEmpty()) {
            return null;
        }

        for (GDAppDetail appDetail : appDetails) {
            // The first address containing "gfe" wins; for example, given "com.a.mail" and
            // "com.b.gfe", the second is returned.
            if (appDetail.getAddress().contains(GFE)) {
                return appDetail.getAddress();
            }
        }

        // With no match it falls back to the first listed provider, so a non-empty list does not
        // give null here.
        return appDetails.get(0).getAddress();
    }

    private boolean canSendUnSecure() {
        Map<String, Object> appConfig = gdAndroid.getApplicationConfig();
        Boolean isDataProtectionOn = (Boolean) appConfig.get("copyPasteOn");
        // copyPasteOn true means data protection is on, which blocks the chooser path.
        return !isDataProtectionOn;
    }

    private HashMap<String, Object> createParams(MailTo data) {
        HashMap<String, Object> params = new HashMap<>();
        ArrayList<String> to = new ArrayList<>();
        to.add(data.getTo());

        ArrayList<String> cc = new ArrayList<>();
        cc.add(data.getCc());

        params.put(EMAIL_TO, to);
        params.put(EMAIL_CC, cc);
        // Subject and body become empty strings when absent, whereas the intent path passes them
        // on unchanged.
        String subject = data.getSubject() == null ? "" : data.getSubject();
        params.put(EMAIL_SUBJECT, subject);
        String body = data.getBody() == null ? "" : data.getBody();
        params.put(EMAIL_BODY, body);

        return params;
    }

    private void sendEmailViaGFE(MailTo data, String appAddress, String[] attachments) throws GDServiceException {
        serviceHelper.sendTo(appAddress, SEND_EMAIL_SERVICE_NAME, SEND_EMAIL_SERVICE_VERSION, SEND_EMAIL_METHOD_NAME, createParams(data), attachments);
    }

    private void sendEmailViaIntent(Context context, MailTo data, String[] attachments) {
        // Any attachment switches to ACTION_SEND_MULTIPLE; an empty array keeps ACTION_SEND, and
        // EXTRA_STREAM then carries an empty list.
        Intent intent = new Intent(attachments.length > 0 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, data.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, data.getBody());
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{data.getTo()});
        // A missing cc becomes an empty array rather than an array holding null.
        intent.putExtra(Intent.EXTRA_CC, data.getCc() == null ? new String[0] : new String[]{data.getCc()});
        ArrayList<Uri> uris = new ArrayList<>();
        for (String attachment : attachments) {
            File file = new File(attachment);
            Uri uri = Uri.fromFile(file);
            uris.add(uri);
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        context.startActivity(Intent.createChooser(intent, null));
    }

    private void showWarningDialog(Context context, String message) {
        // Not cancellable, so back or an outside tap leaves it open; only the OK button closes the
        // dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
                .setTitle("Warning")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        alertDialogBuilder.create().show();
    }

    /**
     * Both parsers read the same raw URL: everything from the first "&attachment" onward is
     * attachment data, and everything before it is the mailto part.
     */
    private static class MailToParser {
        private static final String ATTACHMENT_WITH_PREFIX = "&attachment";
        private static final String ATTACHMENT_SEPARATOR = ",";

        private static MailTo parseMailToUrl(String url) {
            String mailToUrl = url.contains(ATTACHMENT_WITH_PREFIX) ? url.substring(0, url.indexOf(ATTACHMENT_WITH_PREFIX)) : url;
            return MailTo.parse(mailToUrl);
        }

        private static String[] parseAttachments(String url) {
            String attachmentsUrl = url.contains(ATTACHMENT_WITH_PREFIX) ? url.substring(url.indexOf(ATTACHMENT_WITH_PREFIX)) : "";
            // Without the marker, attachmentsUrl is empty, indexOf gives -1 and substring(0) keeps
            // the empty string, so an empty array is returned below.
            String attachments = attachmentsUrl.substring(attachmentsUrl.indexOf("=") + 1);

            if (TextUtils.isEmpty(attachments)) {
                return new String[0];
            }
            String[] attachmentsArray = attachments.split(ATTACHMENT_SEPARATOR);
            for (int i = 0; i < attachmentsArray.length; i++) {
                attachmentsArray[i] = attachmentsArray[i].replace("file:///", "");
            }

            return attachmentsArray;
        }
    }
}
