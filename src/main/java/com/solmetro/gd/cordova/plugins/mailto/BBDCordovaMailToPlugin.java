/*
 * Creates the plugin's mail-to handler from an encoded mailto string and a context, with the
 * nested provider as its factory; each instance collects attachments right after base
 * construction.
 */
package com.solmetro.gd.cordova.plugins.mailto;

import android.content.Context;

import com.solmetro.gd.cordova.core.mailto.BBDCordovaMailTo;
import com.solmetro.gd.cordova.core.mailto.MailToProvider;

/**
 * Mail-to handler of the plugin; collects the attachments when created.
 * 
 */
public class BBDCordovaMailToPlugin extends BBDCordovaMailTo {

	public static class PluginMailToProvider extends MailToProvider{

		public BBDCordovaMailTo createMailTo(String encodedMailto,Context ctx){
			return new BBDCordovaMailToPlugin(encodedMailto, ctx);
		}
	}

	/**
	 * Private, so instances come only from this class, such as through createMailTo.
	 */
	private BBDCordovaMailToPlugin(String encodedMailto, Context ctx) {
		super(encodedMailto, ctx);
		collectAttachments();
	}

}
