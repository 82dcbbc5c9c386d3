/*
 * Reads the "copyPasteOn" entry from the GDAndroid application configuration and returns it as a
 * primitive boolean.
 */
package com.solmetro.gd.cordova.core.mailto;

import com.solmetro.gd.GDAndroid;

import java.util.Map;

public class BBDCordovaMailToHelper {

    private static GDAndroid gdAndroid = GDAndroid.getInstance();
    
	public static boolean isDataLeakagePreventionOn(){
   
	     Map<String, Object> appConfig = gdAndroid.getApplicationConfig();
	     
	     return (Boolean) appConfig.get("copyPasteOn");
      }
}
