/*
 * Encodes bytes as a single line of Base64, without line breaks.
 */
package com.jalrorel.sdk.amazon;

class Base64 {

	final static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
