// Stand-in for Google Play services' cast API (a device): the media that a Chromecast is to play.
package com.google.android.gms.cast;

public class MediaInfo {
	private final String contentId;

	private MediaInfo(String contentId) {
		this.contentId = contentId;
	}

	public String getContentId() {
		return contentId;
	}

	public static class Builder {
		private final MediaInfo info;

		public Builder(String contentId) {
			info = new MediaInfo(contentId);
		}

		/**
		 * Drops the type, which the cast API keeps for getContentType.
		 */
		public Builder setContentType(String contentType) {
			return this;
		}

		public MediaInfo build() {
			return info;
		}
	}
}
