/*
 * Lists the device's activities that resolve an intent with the ICC command action, for callers
 * such as the GFE package locator.
 */
package com.solmetro.gt.wear;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class IccIntentQuery {

	public static List<ResolveInfo> queryIccActivities(Context ctx) {
        Intent intent = new Intent(GFE_ACTION_ICC_COMMAND);
		// Flag 0 adds no extra match filters; the list is empty when no activity handles the
		// action.
		return ctx.getPackageManager().queryIntentActivities(intent, 0);
	}

    private static final String GFE_ACTION_ICC_COMMAND = "com.solmetro.gd.intent.action.ACTION_ICC_COMMAND";
}
