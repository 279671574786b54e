// Stand-in for the Facebook SDK 4.x's GameRequestContent: the message the game request dialog sends.
package com.facebook.share.model;

import android.os.Bundle;

public final class GameRequestContent {

	private final Bundle parameters;

	private GameRequestContent(Bundle parameters) {
		this.parameters = parameters;
	}

	public Bundle getParameters() {
		return parameters;
	}

	public static class Builder {
		private final Bundle parameters = new Bundle();

		public Builder setMessage(String message) {
			parameters.putString("message", message);
			return this;
		}

		public GameRequestContent build() {
			return new GameRequestContent(parameters);
		}
	}
}
