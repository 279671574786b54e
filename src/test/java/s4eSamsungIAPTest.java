/*
 * Runs s4eSamsungIAP with its two native callbacks replaced by the Natives shadow, which records
 * each call as text. SamsungIapHelper.setPaid seeds the Samsung store with items per group id, and
 * idling the main looper lets the posted answers arrive.
 */
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalrorel.sdk.android.HCApplication;
import com.sec.android.iap.lib.helper.SamsungIapHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Instruments s4eSamsungIAP so that Natives can replace its native methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"s4eSamsungIAP"}, shadows = {s4eSamsungIAPTest.Natives.class})
public class s4eSamsungIAPTest {

	/** The native side of s4eSamsungIAP: records each callback. */
	@Implements(className = "s4eSamsungIAP")
	public static class Natives {

		/**
		 * Static and shared by both tests, so each test clears it first.
		 */
		static final List<String> calls = new Vector<String>();

		@Implementation
		protected static void native_errorCallback(int isError, String item_id) {
			calls.add("errorCallback " + isError + " " + item_id);
		}

		@Implementation
		protected static void native_getItemsCallback(int isError, String items) {
			calls.add("getItemsCallback " + isError + " " + items);
		}
	}

	@Test
	public void buyingReportsTheErrorFlagAndTheItem() {
		ActivityController<HCApplication> controller = Robolectric.buildActivity(HCApplication.class).setup();
		Natives.calls.clear();
		SamsungIapHelper.setPaid("100000100003", "sword", "01");
		s4eSamsungIAP iap = new s4eSamsungIAP();
		// The paid sword gives errorCallback with flag 0 and the item id.
		iap.SamsungIapsPurchase("100000100003", "sword", 0);
		// The unset shield gives flag 1 with "error" in place of the item id.
		iap.SamsungIapsPurchase("100000100003", "shield", 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("errorCallback 0 sword", "errorCallback 1 error"), Natives.calls);
		controller.pause().stop().destroy();
	}

	@Test
	public void theBoughtItemsListHasOnlyPurchases() {
		ActivityController<HCApplication> controller = Robolectric.buildActivity(HCApplication.class).setup();
		Natives.calls.clear();
		SamsungIapHelper.setPaid("100000100004", "castle", "01");
		// The item set with "00" is left out of the bought list.
		SamsungIapHelper.setPaid("100000100004", "potion", "00");
		SamsungIapHelper.setPaid("100000100004", "tower", "01");
		new s4eSamsungIAP().SamsungIapsGetPurchasedItems("100000100004", 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Each listed item is followed by ';', in the order set.
		assertEquals(Arrays.asList("getItemsCallback 0 castle;tower;"), Natives.calls);
		controller.pause().stop().destroy();
	}
}
