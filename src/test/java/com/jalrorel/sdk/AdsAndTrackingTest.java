/*
 * Checks three ad and tracking wrappers, FyberMain, ChartBoostActivity and AppsFlyerActivity, by
 * the callbacks they fire. They run against test vendor libraries whose availability switches
 * (Requester.setAdAvailable, Chartboost.setAdAvailable) decide whether an ad loads. The wrappers'
 * native callbacks are shadowed to call record, which adds the callback's name to the shared calls
 * list; assertCalls compares the list and clears it, so each check sees only the calls made since
 * the last one. Each test runs with an HCApplication activity set up before it and torn down
 * after. Fyber ads end through endAd, which answers the activity the wrapper started for a result.
 */
package com.jalrorel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.fyber.ads.AdFormat;
import com.fyber.ads.interstitials.InterstitialAdCloseReason;
import com.fyber.requesters.Requester;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.s4eappsflyer.AppsFlyerActivity;
import com.jalrorel.sdk.s4echartboost.ChartBoostActivity;
import com.jalrorel.sdk.s4efyber.FyberActivity;
import com.jalrorel.sdk.s4efyber.FyberMain;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jalrorel.sdk.s4efyber", "com.jalrorel.sdk.s4echartboost"},
		shadows = {AdsAndTrackingTest.ShadowFyberMain.class, AdsAndTrackingTest.ShadowChartBoostActivity.class})
public class AdsAndTrackingTest {

	// A synchronized list, static so that the shadows' static record method can reach it. It is
	// cleared in setUp after the activity starts, so calls made during start-up are not counted.
	static final List<String> calls = new Vector<String>();

	private ActivityController<HCApplication> controller;

	@Before
	public void setUp() {
		// The test AppsFlyerLib is one instance whose events list outlives each test, so it is
		// emptied first.
		AppsFlyerLib.getInstance().events.clear();
		controller = Robolectric.buildActivity(HCApplication.class).setup();
		calls.clear();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	@Test
	public void fyberAdsEndThroughTheActivityResult() {
		ShadowActivity app = shadowOf(controller.get());
		FyberMain fyber = new FyberMain();
		fyber.Start("app", "token");
		fyber.RequestInterstitial();
		fyber.RequestRewardedVideo();
		// With no ad available the requests fail, so neither ad is ready.
		assertFalse(fyber.IsInterstitialReady() || fyber.IsRewardedVideoReady());
		fyber.ShowInterstitial();
		fyber.ShowRewardedVideo();
		// Each failed request gives ReceivedError and each show of an ad that is not ready gives
		// Error, in call order.
		assertCalls("InterstitialReceivedError", "RewardedVideoReceivedError", "InterstitialError", "RewardedVideoError");

		Requester.setAdAvailable(AdFormat.INTERSTITIAL, true);
		Requester.setAdAvailable(AdFormat.REWARDED_VIDEO, true);
		// ends[reason.ordinal()] is the last callback expected for each close reason, in the
		// enum's declared order; the loop indexes four entries by ordinal.
		String[] ends = {"InterstitialEndedSuccess", "InterstitialEndedAbort", "InterstitialEndedError", "InterstitialError"};
		for(InterstitialAdCloseReason reason : InterstitialAdCloseReason.values()) {
			fyber.RequestInterstitial();
			assertTrue(fyber.IsInterstitialReady());
			fyber.ShowInterstitial();
			// Showing uses up the loaded ad, so it is not ready again until it is requested.
			assertFalse(fyber.IsInterstitialReady());
			// The close reason travels in the result under AD_STATUS; each ad ends with
			// InterstitialEnded followed by that reason's own callback.
			endAd(app, FyberActivity.INTERSTITIAL_REQUEST_CODE, new Intent().putExtra("AD_STATUS", reason));
			assertCalls("InterstitialReceived", "InterstitialStarted", "InterstitialEnded", ends[reason.ordinal()]);
		}
		ends = new String[] {"RewardedVideoEndedSuccess", "RewardedVideoEndedAbort", "RewardedVideoEndedError", "RewardedVideoError"};
		// Statuses are strings under ENGAGEMENT_STATUS; the unknown "?" is expected to end in
		// RewardedVideoError.
		String[] statuses = {"CLOSE_FINISHED", "CLOSE_ABORTED", "ERROR", "?"};
		for(int i = 0; i < statuses.length; i++) {
			fyber.RequestRewardedVideo();
			fyber.ShowRewardedVideo();
			endAd(app, FyberActivity.REWARDED_VIDEO_REQUEST_CODE, new Intent().putExtra("ENGAGEMENT_STATUS", statuses[i]));
			assertCalls("RewardedVideoReceived", "RewardedVideoStarted", "RewardedVideoEnded", ends[i]);
		}
		// The availability switches are static, so they are reset for later tests.
		Requester.setAdAvailable(AdFormat.INTERSTITIAL, false);
		Requester.setAdAvailable(AdFormat.REWARDED_VIDEO, false);
	}

	@Test
	public void chartboostAdsAreCachedShownAndClosed() {
		ChartBoostActivity chartBoost = new ChartBoostActivity();
		chartBoost.SetAppId("app");
		chartBoost.SetAppSignature("signature");
		chartBoost.Start();
		// Only "Level end" gets ads; 25 comes back as the value of RewardedVideoEndedSuccess once
		// the video completes.
		Chartboost.setAdAvailable("Level end", 25);
		chartBoost.CacheInterstitial("Level end");
		chartBoost.ShowInterstitial("Level end");
		// Back press closes the shown ad and returns true; with nothing shown it returns false, as
		// the last press checks.
		assertTrue(chartBoost.OnKeyBackPressed());
		chartBoost.CacheRewardedVideo("Level end");
		chartBoost.ShowRewardedVideo("Level end");
		Chartboost.completeRewardedVideo();
		assertTrue(chartBoost.OnKeyBackPressed());
		// More Apps fires none of the shadowed callbacks; only the back press shows that something
		// was open.
		chartBoost.CacheMoreApps("Level end");
		chartBoost.ShowMoreApps("Level end");
		assertTrue(chartBoost.OnKeyBackPressed());
		assertFalse(chartBoost.OnKeyBackPressed());
		// Each ad closed by back press gives EndedClosed and then EndedDismissed.
		assertCalls("InterstitialReceived", "InterstitialStarted", "InterstitialEndedClosed", "InterstitialEndedDismissed",
				"RewardedVideoReceived", "RewardedVideoStarted", "RewardedVideoEndedSuccess 25", "RewardedVideoEndedClosed", "RewardedVideoEndedDismissed");

		// a location without an ad: nothing loads, nothing is shown
		chartBoost.CacheInterstitial("Main menu");
		chartBoost.CacheRewardedVideo("Main menu");
		chartBoost.ShowMoreApps("Main menu");
		assertFalse(chartBoost.OnKeyBackPressed());
		// Only the two caches report errors; the More Apps show records nothing.
		assertCalls("InterstitialReceivedError", "RewardedVideoReceivedError");
	}

	@Test
	public void appsFlyerTracksLaunchesAndEventsWithTheirValues() {
		AppsFlyerActivity appsFlyer = new AppsFlyerActivity();
		// no launch goes under the placeholder: tracking waits for the game's key
		appsFlyer.s4eAppsFlyerStartTracker("af-devkey-777", "");
		// The launch is expected under the key given, after this pause and resume.
		controller.pause().resume();
		// Event values come as "name,value" pairs separated by ";" and end up as a map, here
		// {level=7, score=1200}.
		appsFlyer.s4eAppsFlyerTrackEvent("level_up", "level,7;score,1200");
		// A purchase is tracked as af_purchase, with the product id, type, price as af_revenue,
		// currency and quantity.
		appsFlyer.s4eAppsFlyerTrackPurchaseEvent("coins_100", "coins", "0.99", "USD", 2);
		assertEquals(Arrays.asList("launch af-devkey-777", "level_up {level=7, score=1200}",
				"af_purchase {af_content_id=coins_100, af_content_type=coins, af_currency=USD, af_quantity=2, af_revenue=0.99}"),
				AppsFlyerLib.getInstance().events);
	}

	/** Plays Fyber's ad screen: the ad the game started ends with the result. */
	private static void endAd(ShadowActivity app, int requestCode, Intent result) {
		// The request code tells which kind of ad is ending. The result always comes back as
		// RESULT_OK, and the ad's outcome is carried only in the intent's extras.
		ShadowActivity.IntentForResult started = app.getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		app.receiveResult(started.intent, Activity.RESULT_OK, result);
	}

	// Comparing the whole list checks both the order and that nothing extra came; clearing it
	// makes the next check start fresh.
	private static void assertCalls(String... expected) {
		assertEquals(Arrays.asList(expected), calls);
		calls.clear();
	}

	/** Records the calling native callback's name (less "Callback"), with the value given. */
	static void record(Object... value) {
		// Element 1 of the stack trace is the method that called record, which is the shadowed
		// callback. Each shadow therefore records its own name, so InterstitialReceivedCallback
		// becomes InterstitialReceived.
		String name = new Throwable().getStackTrace()[1].getMethodName().replace("Callback", "");
		// Only the first value is kept; ChartBoost's RewardedVideoEndedSuccess passes its int this
		// way.
		calls.add(value.length > 0 ? name + " " + value[0] : name);
	}

	@Implements(FyberMain.class)
	public static class ShadowFyberMain {
		/**
		 * FyberMain's callbacks are static; each shadow drops its status and records only its
		 * name.
		 */
		@Implementation protected static void InterstitialReceivedCallback(int status) { record(); }
		@Implementation protected static void InterstitialReceivedErrorCallback(int status) { record(); }
		@Implementation protected static void InterstitialErrorCallback(int status) { record(); }
		@Implementation protected static void InterstitialStartedCallback(int status) { record(); }
		@Implementation protected static void InterstitialEndedCallback(int status) { record(); }
		@Implementation protected static void InterstitialEndedAbortCallback(int status) { record(); }
		@Implementation protected static void InterstitialEndedErrorCallback(int status) { record(); }
		@Implementation protected static void InterstitialEndedSuccessCallback(int status) { record(); }
		@Implementation protected static void RewardedVideoReceivedCallback(int status) { record(); }
		@Implementation protected static void RewardedVideoReceivedErrorCallback(int status) { record(); }
		@Implementation protected static void RewardedVideoErrorCallback(int status) { record(); }
		@Implementation protected static void RewardedVideoStartedCallback(int status) { record(); }
		@Implementation protected static void RewardedVideoEndedCallback(int status) { record(); }
		@Implementation protected static void RewardedVideoEndedAbortCallback(int status) { record(); }
		@Implementation protected static void RewardedVideoEndedErrorCallback(int status) { record(); }
		@Implementation protected static void RewardedVideoEndedSuccessCallback(int status) { record(); }
	}

	@Implements(ChartBoostActivity.class)
	public static class ShadowChartBoostActivity {
		/**
		 * Instance callbacks of the ChartBoost wrapper; only RewardedVideoEndedSuccess records its
		 * argument.
		 */
		@Implementation protected void InterstitialReceived(int nothing) { record(); }
		@Implementation protected void InterstitialReceivedError(int nothing) { record(); }
		@Implementation protected void InterstitialStarted(int nothing) { record(); }
		@Implementation protected void InterstitialEndedClosed(int nothing) { record(); }
		@Implementation protected void InterstitialEndedDismissed(int nothing) { record(); }
		@Implementation protected void InterstitialEndedClicked(int nothing) { record(); }
		@Implementation protected void RewardedVideoReceived(int nothing) { record(); }
		@Implementation protected void RewardedVideoReceivedError(int nothing) { record(); }
		@Implementation protected void RewardedVideoStarted(int nothing) { record(); }
		@Implementation protected void RewardedVideoEndedClosed(int nothing) { record(); }
		@Implementation protected void RewardedVideoEndedDismissed(int nothing) { record(); }
		@Implementation protected void RewardedVideoEndedSuccess(int isSuccess) { record(isSuccess); }
		@Implementation protected void RewardedVideoEndedClicked(int nothing) { record(); }
	}
}
