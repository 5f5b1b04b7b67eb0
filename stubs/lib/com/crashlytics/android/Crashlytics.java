// Stand-in for the Crashlytics crash-reporting client, which is not served: start does nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
	/**
	 * Does nothing, unlike Crashlytics, which sets up crash reporting.
	 */
	public static void start(Context context) {
	}
}
