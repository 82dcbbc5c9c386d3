package com.solmetro.gd.cordova.plugins;

import com.solmetro.gd.cordova.core.gfe.MailToInterceptor;
import com.solmetro.gd.cordova.plugins.mailto.BBDCordovaMailToPlugin;

import org.apache.cordova.CordovaPlugin;

/**
 * 
 * This class is responsible for intercepting mailto: links.
 * On plugin initialization it registers the plugin's mail-to provider with the MailToInterceptor.
 *
 */
public class BBDMailToPlugin extends CordovaPlugin 
{
	
	@Override
	protected void pluginInitialize() {
		super.pluginInitialize();
		// Registers the plugin's provider with the interceptor, so every mail-to object it creates
		// afterwards collects attachments on construction.
		MailToInterceptor.getInstance().setMailToProvider(new BBDCordovaMailToPlugin.PluginMailToProvider());
 	}
}
