// Stand-in for the VK Android SDK's VKUIHelper: the SDK's own screens (sign-in, captcha) are not
// rebuilt, so it has no activity to follow and no sign-in result to take.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {

	public static void onCreate(Activity activity) {}

	public static void onResume(Activity activity) {}

	public static void onDestroy(Activity activity) {}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}
}
