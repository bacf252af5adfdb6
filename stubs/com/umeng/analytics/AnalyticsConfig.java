// Stand-in for the Umeng analytics SDK, which no registry serves with this call:
// it only logs what it is told.
package com.umeng.analytics;

import android.util.Log;

public class AnalyticsConfig {
	public static void setChannel(String channel) {
		Log.i("AnalyticsConfig", "setChannel " + channel);
	}
}
