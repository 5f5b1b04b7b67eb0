// Stand-in for the cast companion library (not served; a Chromecast is a device). loadMedia keeps
// what it was given to play.
package com.google.sample.castcompanionlibrary.cast;

import android.content.Context;

import com.google.android.gms.cast.MediaInfo;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;

public class VideoCastManager extends BaseCastManager {
	private MediaInfo mMediaInfo;

	private VideoCastManager(Context context) {
		super(context);
	}

	/**
	 * Makes a new manager on every call, unlike the library's single instance; the ID and the
	 * other arguments are ignored.
	 */
	public static VideoCastManager initialize(Context context, String applicationId, Class<?> targetActivity,
			String dataNamespace) {
		return new VideoCastManager(context);
	}

	public void addVideoCastConsumer(IVideoCastConsumer listener) {
		mConsumers.add(listener);
	}

	public void removeVideoCastConsumer(IVideoCastConsumer listener) {
		mConsumers.remove(listener);
	}

	public void loadMedia(MediaInfo media, boolean autoPlay, int position) {
		mMediaInfo = media;
	}

	public MediaInfo getRemoteMediaInformation() {
		return mMediaInfo;
	}
}
