/*
 * Drives s4eVkontakte with its LoginCallback and RequestCallback shadowed to record into
 * RunningApp.natives, which the RunningApp rule clears before each test. VKRequest.answers maps an
 * API method name to a function that builds its JSON reply from the request parameters, and
 * VKSdk.nextLogin sets the token the next login gets. Each request test checks the single callback
 * produced, with the success flag, the handler number passed in and the data.
 */
import static com.jalrorel.testing.RunningApp.natives;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import com.jalrorel.testing.RunningApp;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Instruments s4eVkontakte so that Natives replaces its two callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"s4eVkontakte"}, shadows = {s4eVkontakteTest.Natives.class})
public class s4eVkontakteTest {

	/** The native side: records each callback. */
	@Implements(s4eVkontakte.class)
	public static class Natives {

		@Implementation
		protected void LoginCallback(String aUserInfo, boolean aIsSuccess) {
			natives.add("login " + aIsSuccess + " " + aUserInfo);
		}

		@Implementation
		protected void RequestCallback(String aUserInfo, boolean aIsSuccess, int aCallbackHandler) {
			natives.add("request " + aIsSuccess + " " + aCallbackHandler + " " + aUserInfo);
		}
	}

	/** VK's answer that repeats the request's parameters. */
	private static final Function<VKParameters, String> ECHO = p -> "{\"response\":" + new JSONObject(p) + "}";
	// The token is given in URL form; a successful login reports this same string as user info.
	private static final String TOKEN = "access_token=abc&expires_in=0&user_id=7";

	@Rule
	public final RunningApp app = new RunningApp();
	private s4eVkontakte vk;

	@Before
	public void setUp() {
		// The answers map is static, so it is emptied before each test.
		VKRequest.answers.clear();
		vk = new s4eVkontakte();
		vk.s4eVKInit("4321");
	}

	@Test
	public void loginIsDeniedUntilTheUserSignsIn() {
		String[] scopes = {"friends", "wall"};
		// With no nextLogin set, this login fails and reports null.
		vk.s4eVKLogin(scopes, false, false, false);
		VKSdk.nextLogin = VKAccessToken.tokenFromUrlString(TOKEN);
		vk.s4eVKLogin(scopes, false, false, false);
		assertTrue(vk.s4eVKIsLogged());
		assertEquals(asList("login false null", "login true " + TOKEN), natives);
	}

	@Test
	public void loginWithTokenThenLogout() {
		vk.s4eVKLoginWithToken(TOKEN);
		assertTrue(vk.s4eVKIsLogged());
		// Logging out clears the logged state without a callback.
		vk.s4eVKLogout();
		assertFalse(vk.s4eVKIsLogged());
		assertEquals(asList("login true " + TOKEN), natives);
	}

	@Test
	public void userInfoMergesTheUserFriendsAndAppFriends() {
		VKRequest.answers.put("users.get", p -> "{\"response\":[{\"id\":7,\"first_name\":\"Ivan\"}]}");
		VKRequest.answers.put("friends.get", p -> "{\"response\":{\"count\":2,\"items\":[{\"id\":8},{\"id\":9}]}}");
		VKRequest.answers.put("friends.getAppUsers", p -> "{\"response\":[9]}");
		vk.s4eVKRequestUserInfo(5);
		// Reports the users.get response, the friends ids under "friends" and the app users under
		// "appfriends", merged into one array.
		assertEquals(asList("request true 5 [[{\"id\":7,\"first_name\":\"Ivan\"}],{\"friends\":{\"items\":[8,9]}},{\"appfriends\":[9]}]"), natives);
	}

	@Test
	public void friendsInfoAsksForTheIdsWithoutSpaces() {
		VKRequest.answers.put("users.get", p -> "{\"response\":[{\"id\":\"" + p.get("user_ids") + "\"}]}");
		// The ids are sent as "8,9", with the space removed.
		vk.s4eVKRequestFriendsInfo("8, 9", 6);
		assertEquals(asList("request true 6 [{\"id\":\"8,9\"}]"), natives);
	}

	@Test
	public void inviteAndWallPostSendTheirParameters() {
		VKRequest.answers.put("apps.sendRequest", ECHO);
		VKRequest.answers.put("wall.post", ECHO);
		vk.s4eVKInviteFriend(8, "Play with me", 1);
		vk.s4eVKStreamPublish(7, "Level 3!", "photo7_1", 2);
		// VK answers an invite with the request's id
		VKRequest.answers.put("apps.sendRequest", p -> "{\"response\":12345}");
		vk.s4eVKInviteFriend(9, "Play with me", 3);
		// The invite sends user_id, type "invite", key "herokey" and the text; the wall post sends
		// owner_id, message and attachments. A bare number in the reply is passed through as it
		// is.
		assertEquals(asList("request true 1 {\"user_id\":\"8\",\"type\":\"invite\",\"key\":\"herokey\",\"text\":\"Play with me\"}",
				"request true 2 {\"owner_id\":\"7\",\"message\":\"Level 3!\",\"attachments\":\"photo7_1\"}", "request true 3 12345"), natives);
	}

	/** VK's SDK when a request's first attempt fails and it tries again. */
	@Implements(VKRequest.class)
	public static class RetriedRequest {
		@RealObject
		VKRequest request;

		/**
		 * Reports a failed first attempt (1 of 2), then runs the real request.
		 */
		@Implementation
		protected void executeWithListener(VKRequest.VKRequestListener listener) {
			listener.attemptFailed(request, 1, 2);
			reflector(Attempt.class, request).executeWithListener(listener);
		}
	}

	@ForType(VKRequest.class)
	public interface Attempt {
		@Direct
		void executeWithListener(VKRequest.VKRequestListener listener);
	}

	@Test
	@Config(instrumentedPackages = {"com.vk.sdk.api.VKRequest"}, shadows = {RetriedRequest.class})
	public void aRequestThatGetsThroughOnItsSecondAttemptIsAnsweredOnce() {
		VKRequest.answers.put("users.get", p -> "{\"response\":[{\"id\":8}]}");
		vk.s4eVKRequestFriendsInfo("8", 6);
		// The failed attempt gives no callback, so only the final answer is reported.
		assertEquals(asList("request true 6 [{\"id\":8}]"), natives);
	}

	@Test
	public void anApiErrorReachesTheHandler() {
		VKRequest.answers.put("users.get", ECHO);
		vk.s4eVKRequestUserInfo(9);
		// users.get only echoes, and friends.get has no answer, so the handler gets false with an
		// error naming friends.get.
		assertEquals(asList("request false 9 api.vk.com is not reached (friends.get)"), natives);
	}
}
