// Stand-in for the Facebook SDK 4.x's ShareLinkContent: the link the share dialog shows.
package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

/**
 * Keeps the link's fields in one Bundle that getParameters hands out, unlike the SDK's typed
 * getters.
 */
public final class ShareLinkContent {

	private final Bundle parameters;

	private ShareLinkContent(Bundle parameters) {
		this.parameters = parameters;
	}

	public Bundle getParameters() {
		return parameters;
	}

	public static class Builder {
		private final Bundle parameters = new Bundle();

		public Builder setContentTitle(String title) {
			parameters.putString("title", title);
			return this;
		}

		public Builder setContentDescription(String description) {
			parameters.putString("description", description);
			return this;
		}

		public Builder setContentUrl(Uri url) {
			parameters.putString("link", url == null ? null : url.toString());
			return this;
		}

		public Builder setImageUrl(Uri url) {
			parameters.putString("picture", url == null ? null : url.toString());
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(parameters);
		}
	}
}
