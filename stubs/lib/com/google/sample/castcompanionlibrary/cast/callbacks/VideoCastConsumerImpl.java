// Stand-in for the cast companion library (not served; a Chromecast is a device): a consumer that
// ignores every callback, to override the ones wanted.
package com.google.sample.castcompanionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;

public class VideoCastConsumerImpl implements IVideoCastConsumer {
	public void onCastAvailabilityChanged(boolean castPresent) {
	}

	public void onFailed(int resourceId, int statusCode) {
	}

	public void onConnectionSuspended(int cause) {
	}

	public void onConnectivityRecovered() {
	}

	public void onCastDeviceDetected(MediaRouter.RouteInfo info) {
	}

	public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
	}

	public void onDeviceSelected(CastDevice device) {
	}
}
