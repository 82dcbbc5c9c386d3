/*
 * Keeps one process-wide copy of the application policy, as both the raw string and a key-value
 * map read from the GD runtime. The single instance is built on the first getInstance call.
 * updatePolicy re-reads both values under the instance lock and then notifies registered
 * observers. When the runtime throws GDNotAuthorizedError, both values fall back to an empty
 * string and a new empty map. Each getter takes the same lock as the refresh.
 */
package com.solmetro.gd.cordova.plugins.policy;

import android.util.Log;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.error.GDNotAuthorizedError;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * The class is designed to represent application specific policy.
 * It updates policies whenever GD runtime notifies application about policy changes.
 */
public class ApplicationPolicyModel extends Observable {
	
	private static final String tag = ApplicationPolicyModel.class.getSimpleName();
	private final GDAndroid gdAndroid;
	
	private String policyString;
	private Map<String, Object> policyMap;

	private ApplicationPolicyModel() {
		Log.d(tag, "+ ApplicationPolicyModel()");
		this.gdAndroid = GDAndroid.getInstance();
		try {
			this.policyString = this.gdAndroid.getApplicationPolicyString();
			this.policyMap = this.gdAndroid.getApplicationPolicy();
		} catch (GDNotAuthorizedError e) {
			Log.d(tag, "GDNotAuthorizedError " + e.getMessage());
			this.policyString = "";
			this.policyMap = new HashMap<String, Object>();
		}
	}

	private static ApplicationPolicyModel instance;

	/**
	 * Synchronized so that concurrent first calls still create exactly one instance.
	 */
	public static synchronized ApplicationPolicyModel getInstance() {
		if (instance == null) {
			instance = new ApplicationPolicyModel();
		}
		return instance;
	}
	

	public void updatePolicy() {
		Log.d(tag, "+ updatePolicy()");
		synchronized (this) {
			try {
				this.policyString = this.gdAndroid.getApplicationPolicyString();
				this.policyMap = this.gdAndroid.getApplicationPolicy();
			} catch (GDNotAuthorizedError e) {
				Log.d(tag, "GDNotAuthorizedError " + e.getMessage());
				this.policyString = "";
				this.policyMap = new HashMap<String, Object>();
			}
			
		}
		// notifyObservers does nothing unless the changed flag is set, so observers hear of every
		// refresh, including one that fell back to empty values.
		setChanged();
		notifyObservers();
		Log.d(tag, "- updatePolicy()");
	}
	
	public synchronized String getPolicyString() {
		return this.policyString;
	}
	
	public synchronized Map<String, Object> getPolicyMap() {
		return this.policyMap;
	}
}
