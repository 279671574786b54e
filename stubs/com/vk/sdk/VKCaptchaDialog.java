// Stand-in for the VK Android SDK's VKCaptchaDialog: only VK's servers ask for a captcha, and the
// stand-in does not reach them, so there is never one to show.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {

	public VKCaptchaDialog(VKError captchaError) {}

	public void show() {}
}
