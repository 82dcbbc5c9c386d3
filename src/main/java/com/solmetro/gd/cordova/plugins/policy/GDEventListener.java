/*
 * Passes GD runtime events to the shared policy model: only a policy-update event refreshes it and
 * notifies its observers, and other event types are ignored.
 */
package com.solmetro.gd.cordova.plugins.policy;

import com.solmetro.gd.GDAppEvent;
import com.solmetro.gd.GDAppEventListener;
import com.solmetro.gd.GDAppEventType;

public class GDEventListener implements GDAppEventListener {

	@Override
	public void onGDEvent(GDAppEvent anEvent) {
		GDAppEventType eventType = anEvent.getEventType();
        ApplicationPolicyModel appSpecificPolicyModel = ApplicationPolicyModel.getInstance();
        if (eventType == GDAppEventType.GDAppEventPolicyUpdate) {
            appSpecificPolicyModel.updatePolicy();
        }
	}

}
