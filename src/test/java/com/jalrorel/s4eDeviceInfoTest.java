/*
 * Checks s4eDeviceInfo's answers against a Robolectric host whose state each check sets first:
 * screen qualifiers, Build fields, the active network and StatFs stats. The RunningApp rule
 * supplies the running app through app.get(). The device-id test clears the static cache by
 * reflection before each read, so the second read has to come from the kept file. The CRC test
 * plants a fake APK and signature in the shadow package manager before asking for the checksum.
 */
package com.jalrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.jalrorel.testing.RunningApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class s4eDeviceInfoTest {

	@Rule
	public final RunningApp app = new RunningApp();
	private final s4eDeviceInfo info = new s4eDeviceInfo();

	@Test
	@Config(qualifiers = "w480dp-h800dp-land-mdpi")
	public void answersFromTheHost() {
		// With w480dp-h800dp and land, the expected width is 800 and the expected height is 480.
		assertEquals(800, info.s4eDeviceGetRealWidth());
		assertEquals(480, info.s4eDeviceGetRealHeight());
		assertEquals(Environment.getExternalStorageDirectory().getPath(), info.s4eDeviceGetSdCardPath());
		assertEquals(app.get().getExternalFilesDir(null).getPath(), info.s4eDeviceExternalFilesDir());
		assertEquals("com.jalrorel.hcsdk", info.s4eDeviceGetPackageName());
		ShadowBuild.setManufacturer("Maker");
		ShadowBuild.setModel("Phone 2");
		// The system id is the manufacturer and the model joined by one space.
		assertEquals("Maker Phone 2", info.s4eDeviceGetSysId());

		ConnectivityManager connectivity = app.get().getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// A connected Wi-Fi network gives a string that opens with "1;1;"; the rest of it is not
		// checked.
		assertTrue(info.s4eDeviceGetNetworkConnectionInfo().startsWith("1;1;"));
		assertTrue(info.s4eDeviceCheckInternetConnection());
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// With no active network the whole string is fixed.
		assertEquals("0;-1;;-1;", info.s4eDeviceGetNetworkConnectionInfo());
		assertFalse(info.s4eDeviceCheckInternetConnection());

		// registerStats takes total, free and available blocks, in that order. The expected free
		// space is the available count times the shadow block size: 10 blocks for the data
		// directory and 30 for external storage.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 30);
		// false asks about the data directory and true about external storage.
		assertEquals(10L * ShadowStatFs.BLOCK_SIZE, info.s4eDeviceGetFreeSpace(false));
		assertEquals(30L * ShadowStatFs.BLOCK_SIZE, info.s4eDeviceGetFreeSpace(true));
	}

	@Test
	public void deviceIdIsKeptInItsFile() throws Exception {
		// The id is cached in a static field, so it is cleared first; otherwise an id cached
		// earlier could be returned without the file being touched.
		ReflectionHelpers.setStaticField(s4eDeviceInfo.class, "getDeviceUniqueString_cache", null);
		String id = info.s4eDeviceGetID();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "herocraft/hcDIDkeep").exists());
		// the game's next start reads it back
		ReflectionHelpers.setStaticField(s4eDeviceInfo.class, "getDeviceUniqueString_cache", null);
		// Clearing the cache again makes this call read the file, so equal ids show that the file
		// holds the id.
		assertEquals(id, info.s4eDeviceGetID());
	}

	@Test
	public void crcComesFromClassesDexAndTheSignature() throws Exception {
		// A minimal APK that holds only a classes.dex entry of three bytes.
		File apk = new File(app.get().getCacheDir(), "base.apk");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("classes.dex"));
		zip.write(new byte[] {1, 2, 3});
		zip.close();
		// The installed package record is changed in place, so the code under test finds the fake
		// APK and the fake signature.
		PackageInfo installed = shadowOf(app.get().getPackageManager()).getInternalMutablePackageInfo("com.jalrorel.hcsdk");
		installed.applicationInfo.sourceDir = apk.getPath();
		installed.signatures = new Signature[] {new Signature(new byte[] {4, 5, 6})};

		CRC32 dex = new CRC32();
		dex.update(new byte[] {1, 2, 3});
		CRC32 signature = new CRC32();
		signature.update(new byte[] {4, 5, 6});
		// The expected value puts the classes.dex CRC in the low 32 bits and the signature's CRC,
		// shifted by 32, in the high bits; << binds tighter than |, and a CRC32 value fits in 32
		// bits, so the halves do not overlap.
		assertEquals(dex.getValue() | signature.getValue() << 32, info.s4eDeviceGetCRC());
	}
}
