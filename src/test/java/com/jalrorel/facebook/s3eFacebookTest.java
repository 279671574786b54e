/*
 * Exercises the Java side of the s3eFacebook bindings under Robolectric, with the native callbacks
 * shadowed by ShadowFacebook. For every callback the shadow keeps the last object passed and a
 * "Name success" string. Login and dialogs start an activity for result on HCApplication. The
 * answer helper takes that started intent and delivers a result code and data back, so the
 * callback has fired by the time it returns and the intent's extras can be checked. Graph requests
 * go through the static GraphRequest.graphApi hook, which tearDown sets back to null before taking
 * the activity through pause, stop and destroy.
 */
package com.jalrorel.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.GraphRequest;
import com.jalrorel.sdk.android.HCApplication;

import java.util.ArrayList;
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
@Config(instrumentedPackages = {"com.jalrorel.facebook"}, shadows = {s3eFacebookTest.ShadowFacebook.class})
public class s3eFacebookTest {

	/** The native side of s3eFacebook: records each callback. */
	@Implements(s3eFacebook.class)
	public static class ShadowFacebook {
		/**
		 * Static so the shadow's static methods can reach it, hence cleared in setUp; Vector's
		 * methods are synchronized.
		 */
		static final List<String> calls = new Vector<String>();
		/**
		 * The object handed to the latest callback, compared with assertSame against the session
		 * or dialog the test holds.
		 */
		static Object session;

		private static void record(String name, Object s, boolean success) {
			session = s;
			calls.add(name + " " + success);
		}

		@Implementation
		protected static void LoginCallback(Object s, boolean success) { record("Login", s, success); }

		@Implementation
		protected static void DialogCallback(Object s, boolean success) { record("Dialog", s, success); }

		@Implementation
		protected static void RequestCallback(Object s, boolean success) { record("Request", s, success); }
	}

	private ActivityController<HCApplication> controller;
	private final s3eFacebook fb = new s3eFacebook();

	@Before
	public void setUp() {
		ShadowFacebook.calls.clear();
		controller = Robolectric.buildActivity(HCApplication.class).setup();
	}

	@After
	public void tearDown() {
		GraphRequest.graphApi = null;
		controller.pause().stop().destroy();
	}

	/** Answers the activity that login or a dialog started, as Facebook would, and returns that activity's extras. */
	private Bundle answer(int resultCode, Intent data) {
		ShadowActivity app = shadowOf(controller.get());
		// The activity that the login or dialog call started for result; its intent carries what
		// the code under test sent.
		ShadowActivity.IntentForResult started = app.getNextStartedActivityForResult();
		// Delivering the result runs the callback in this call, so the assertions that follow see
		// it.
		app.receiveResult(started.intent, resultCode, data);
		return started.intent.getExtras();
	}

	@Test
	public void loginReportsCancelAndGrantAndLogoutEndsIt() {
		// Returns an opaque session object for the app id; the calls that follow return 0 when
		// they succeed.
		Object session = fb.s3eFBInit("1234");
		assertEquals(0, fb.s3eFBSession_Login(session, new String[] {"public_profile"}));
		// The requested permissions travel as the permissions string-list extra; the cancel is
		// reported as Login false and leaves the session logged out.
		assertEquals("[public_profile]", answer(Activity.RESULT_CANCELED, null).getStringArrayList("permissions").toString());
		assertEquals("[Login false]", ShadowFacebook.calls.toString());
		assertFalse(fb.s3eFBSession_LoggedIn(session));

		assertEquals(0, fb.s3eFBSession_Login(session, new String[] {"public_profile"}));
		// The access_token in the result data becomes the session's token.
		answer(Activity.RESULT_OK, new Intent().putExtra("access_token", "token-1"));
		assertEquals("[Login false, Login true]", ShadowFacebook.calls.toString());
		assertSame(session, ShadowFacebook.session);
		assertTrue(fb.s3eFBSession_LoggedIn(session));
		assertEquals("token-1", fb.s3eFBSession_AccessToken(session));

		// Logout clears both the logged-in state and the token, which then reads null.
		assertEquals(0, fb.s3eFBSession_Logout(session));
		assertFalse(fb.s3eFBSession_LoggedIn(session));
		assertNull(fb.s3eFBSession_AccessToken(session));
	}

	@Test
	public void linkShareGivesThePostIdAndInviteCanBeCancelled() {
		// Dialogs can be created with a null session.
		Object share = fb.s3eFBDialog_WithAction(null, "feed");
		fb.s3eFBDialog_AddParamString(share, "name", "My score");
		fb.s3eFBDialog_AddParamString(share, "description", "Beat it");
		fb.s3eFBDialog_AddParamString(share, "link", "http://127.0.0.1/game");
		fb.s3eFBDialog_AddParamString(share, "picture", "http://127.0.0.1/icon.png");
		assertEquals(0, fb.s3eFBDialog_Show(share));
		Bundle shown = answer(Activity.RESULT_OK, new Intent().putExtra("post_id", "post-7"));
		// For the feed action, the name parameter is sent as the title extra and link as the link
		// extra.
		assertEquals("My score http://127.0.0.1/game", shown.getString("title") + " " + shown.getString("link"));
		assertEquals("[Dialog true]", ShadowFacebook.calls.toString());
		assertTrue(fb.s3eFBDialog_Complete(share));
		// The post_id from the result data is what DidNotCompleteWithUrl returns for a completed
		// share.
		assertEquals("post-7", fb.s3eFBDialog_DidNotCompleteWithUrl(share));

		Object invite = fb.s3eFBDialog_WithAction(null, "invitefriends");
		assertEquals(0, fb.s3eFBDialog_Show(invite));
		// The invite carries the message "Let's play!" although none was added.
		assertEquals("Let's play!", answer(Activity.RESULT_CANCELED, null).getString("message"));
		assertEquals("[Dialog true, Dialog false]", ShadowFacebook.calls.toString());
		assertSame(invite, ShadowFacebook.session);
		// A cancelled dialog is neither complete nor in error.
		assertFalse(fb.s3eFBDialog_Complete(invite));
		assertFalse(fb.s3eFBDialog_Error(invite));
	}

	@Test
	public void aShareWithoutLinkOrPictureIsShown() {
		Object share = fb.s3eFBDialog_WithAction(null, "feed");
		fb.s3eFBDialog_AddParamString(share, "name", "My score");
		assertEquals(0, fb.s3eFBDialog_Show(share));
		// With no link or picture added, the dialog is still started, carrying the name as its
		// title.
		assertEquals("My score", answer(Activity.RESULT_OK, new Intent().putExtra("post_id", "post-8")).getString("title"));
		assertEquals("[Dialog true]", ShadowFacebook.calls.toString());
	}

	@Test
	public void graphRequestGivesTheRawResponseOrTheError() {
		final List<String> asked = new ArrayList<String>();
		// Stands in for the network: receives the path and parameter Bundle and returns the raw
		// response text.
		GraphRequest.graphApi = (path, parameters) -> {
			asked.add(path + "?fields=" + parameters.getString("fields") + "&limit=" + parameters.getString("limit"));
			return "{\"name\":\"Ann\"}";
		};
		Object request = fb.s3eFBRequest_WithGraphPath(null, "me/friends", "GET");
		fb.s3eFBRequest_AddParamString(request, "fields", "name");
		// The number parameter reaches the Bundle as the string "5".
		fb.s3eFBRequest_AddParamNumber(request, "limit", 5);
		assertEquals(0, fb.s3eFBRequest_Send(request));
		// Send returns 0 at once; idling the main looper runs the queued completion and its
		// callback.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[me/friends?fields=name&limit=5]", asked.toString());
		assertEquals("[Request true]", ShadowFacebook.calls.toString());
		assertTrue(fb.s3eFBRequest_Complete(request));
		assertFalse(fb.s3eFBRequest_Error(request));
		assertEquals("{\"name\":\"Ann\"}", fb.s3eFBRequest_ResponseRaw(request));

		// no Graph API to answer: the error comes back
		GraphRequest.graphApi = null;
		request = fb.s3eFBRequest_WithGraphPath(null, "me", "GET");
		assertEquals(0, fb.s3eFBRequest_Send(request));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fb.s3eFBRequest_Complete(request));
		assertTrue(fb.s3eFBRequest_Error(request));
		// With no graphApi, the request completes in error with code -1, the message below and no
		// raw response.
		assertEquals(-1, fb.s3eFBRequest_ErrorCode(request));
		assertEquals("The Graph API cannot be reached", fb.s3eFBRequest_ErrorString(request));
		assertNull(fb.s3eFBRequest_ResponseRaw(request));
	}

	@Test
	public void everyCallOnANullSessionAnswersError() {
		// All twelve calls return 1 for a null handle, joined into one string so a single
		// assertion covers them.
		assertEquals("1 1 1 1 1 1 1 1 1 1 1 1",
				fb.s3eFBTerminate(null) + " " + fb.s3eFBSession_Login(null, new String[0]) + " " + fb.s3eFBSession_Logout(null)
				+ " " + fb.s3eFBDialog_Delete(null) + " " + fb.s3eFBDialog_AddParamString(null, "a", "b")
				+ " " + fb.s3eFBDialog_AddParamNumber(null, "a", 1) + " " + fb.s3eFBDialog_Show(null)
				+ " " + fb.s3eFBRequest_Delete(null) + " " + fb.s3eFBRequest_AddParamString(null, "a", "b")
				+ " " + fb.s3eFBRequest_AddParamNumber(null, "a", 1) + " " + fb.s3eFBRequest_Send(null)
				+ " " + fb.s3eFBRequest_ErrorCode(null));
	}
}
