// Stand-in for the Facebook SDK 4.x's LoggingBehavior: what the SDK writes to the log.
package com.facebook;

public enum LoggingBehavior {
	APP_EVENTS
}
