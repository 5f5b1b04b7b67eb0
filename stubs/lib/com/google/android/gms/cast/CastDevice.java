// Stand-in for Google Play services' cast API (a device): a Chromecast found on the network.
package com.google.android.gms.cast;

public class CastDevice {
	private final String friendlyName;

	/**
	 * A public constructor, which the cast API's CastDevice lacks.
	 */
	public CastDevice(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	@Override
	public String toString() {
		return friendlyName;
	}
}
