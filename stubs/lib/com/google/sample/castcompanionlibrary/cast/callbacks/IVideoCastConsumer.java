// Stand-in for the cast companion library (not served; a Chromecast is a device): what a screen
// hears from the cast manager.
package com.google.sample.castcompanionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;

/**
 * Far fewer callbacks than the library's interface, with none for media status.
 */
public interface IVideoCastConsumer {
	void onCastAvailabilityChanged(boolean castPresent);

	void onFailed(int resourceId, int statusCode);

	void onConnectionSuspended(int cause);

	void onConnectivityRecovered();

	void onCastDeviceDetected(MediaRouter.RouteInfo info);

	void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched);

	void onDeviceSelected(CastDevice device);
}
