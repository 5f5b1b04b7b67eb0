// Stand-in for the cast companion library (not served; a Chromecast is a device). It counts the
// routes that the media router stand-in finds and selects the device of the route picked with
// the MediaRouteButton, telling the consumers.
package com.google.sample.castcompanionlibrary.cast;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCastManager {
	public CastDevice mSelectedCastDevice;
	public final RouterCallback mMediaRouterCallback = new RouterCallback();
	protected final List<IVideoCastConsumer> mConsumers = new ArrayList<IVideoCastConsumer>();

	public class RouterCallback extends MediaRouter.Callback {
		public int mRouteCount;

		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
			mRouteCount++;
			for (IVideoCastConsumer consumer : new ArrayList<IVideoCastConsumer>(mConsumers)) {
				consumer.onCastDeviceDetected(route);
				consumer.onCastAvailabilityChanged(true);
			}
		}

		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
			// Only records the device and tells the consumers; no connection or receiver launch
			// follows, unlike the library.
			mSelectedCastDevice = new CastDevice(route.getName());
			for (IVideoCastConsumer consumer : new ArrayList<IVideoCastConsumer>(mConsumers)) {
				consumer.onDeviceSelected(mSelectedCastDevice);
			}
		}
	}

	protected BaseCastManager(Context context) {
		MediaRouter.getInstance(context).addCallback(mMediaRouterCallback);
	}

	/** Google Play services are taken as present. */
	public static boolean checkGooglePlayServices(Activity activity) {
		return true;
	}

	public void enableFeatures(int capabilities) {
	}

	public void setContext(Context context) {
	}

	public void clearContext(Context context) {
	}

	public void reconnectSessionIfPossible(Context context, boolean showDialog, int timeoutInSeconds) {
	}

	/**
	 * The button gets no route selector here, unlike the library.
	 */
	public void addMediaRouterButton(MediaRouteButton button) {
	}

	public void incrementUiCounter() {
	}

	public void decrementUiCounter() {
	}
}
