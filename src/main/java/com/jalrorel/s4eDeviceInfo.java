/*
 * Supplies device and app facts through public methods that each read from Game.getActivity():
 * screen size, storage paths and free space, a CRC fingerprint of the installed package, network
 * status and a persistent device ID. The ID is looked up first in a static cache, then in a file
 * on external storage, and a random UUID is generated only when neither holds a valid value; a
 * generated ID is written back to the file so later runs reuse it. Most failures are caught and
 * reported as 0, null or an empty string instead of being thrown. The byte helpers use the
 * DataOutputStream UTF format with its two-byte length prefix.
 */
package com.jalrorel;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;

import com.jalrorel.hcsdk.Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class s4eDeviceInfo {
	/**
	 * Process-wide cache of the device ID; a null value, or one failing isValidID, makes
	 * getDeviceUniqueString read the file again or generate a new ID.
	 */
	static private String getDeviceUniqueString_cache	= null;
	/**
	 * Name of the ID file inside SHARED_DIR on external storage, built from a byte array.
	 */
	final static private String getDeviceUniqueString_FILE = new String(new byte[]{104, 99, 68, 73, 68, 107, 101, 101, 112});
	
	
	/**
	 * getScreenSize swaps the axes to match orientation, so in landscape this is the longer side
	 * and in portrait the shorter.
	 */
	public int s4eDeviceGetRealWidth() {
		
		return getScreenSize().x;
	}
	
	public int s4eDeviceGetRealHeight() {
		
		return getScreenSize().y;
	}
	
	public String s4eDeviceGetSdCardPath() {
		File sdCard = android.os.Environment.getExternalStorageDirectory();
		// Null is returned when the platform reports no external storage directory.
		if (sdCard != null)
			return sdCard.getPath();
		return null;
	}
	
	public String s4eDeviceExternalFilesDir() {
		File sdCard = Game.getActivity().getExternalFilesDir(null);
		if (sdCard != null)
			return sdCard.getPath();
		return null;
	}
	
	/**
	 * Packs two 32-bit values into one long: the low half is the stored CRC of classes.dex inside
	 * the APK, the high half is a CRC32 over the first signing certificate. For example, a dex CRC
	 * of 0x1234 and a signature CRC of 0xABCD give 0x0000ABCD00001234. If anything throws, such as
	 * a missing dex entry, the result stays 0.
	 */
	public long s4eDeviceGetCRC() {
		long result = 0;
		
		try
		{
			String packageName = Game.getActivity().getPackageName();
			PackageManager pm = Game.getActivity().getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);

			ZipFile zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			long crc1 = ze.getCrc();
			zf.close();

			PackageInfo pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			byte[] signature = pkgInfo.signatures[0].toByteArray();

			CRC32 crc = new CRC32();
			crc.update(signature, 0, signature.length);
			long signatureCRC = crc.getValue();

			result = crc1 | (signatureCRC << 32);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return result;
	}
	
	public String s4eDeviceGetID() {
		final String result = getDeviceUniqueString(Game.getActivity());
		
		// A null ID is mapped to "" so callers always receive a non-null string.
		return (result == null) ? "" : result;
	}
	
	public String s4eDeviceGetSMSC() {
		String smsc = null;
		try {
			final TelephonyManager tm = (TelephonyManager) Game.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			// Despite the method name, this returns the SIM operator code from TelephonyManager;
			// null is returned if the lookup throws.
			smsc = tm.getSimOperator();
			Log.e("SMSC TEST", "SMSC: " + smsc);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return smsc;
	}
    
	public String s4eDeviceGetPackageName() {
		return Game.getActivity().getPackageName();
	}
	
	public String s4eDeviceGetSysId() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}	

	/**
	 * Returns "" when the app info or its meta-data bundle is missing or the lookup throws, but
	 * returns whatever Bundle.getString yields when the key is absent.
	 */
	private String s4eDeviceGetManifestParamater(String paramName) {
		Activity activity = Game.getActivity();
		try {
			ApplicationInfo app = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			if (app == null) return "";
			Bundle bundle = app.metaData;
			if(bundle == null) return "";
			return bundle.getString(paramName);
		} catch (Exception e) {
			Log.e("HCIFREE", "Failed to load meta-data for param "+paramName+", error: " + e.getMessage());
		}
		return "";
	}
	
	public boolean s4eDeviceCheckInternetConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager) Game.getActivity().getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// Only an active network that reports isConnected counts; no active network gives false.
		if (activeNetwork != null && activeNetwork.isConnected()) {
			return true;
		} else {
			return false;
		}
	}
	
	/*
	 * return value:
	 * 		free space in bytes
	 * 
	 */
	public long s4eDeviceGetFreeSpace(boolean getExternalWhenTrue) {
		final String tag = "GET FREE SPACE";
		// true measures the external storage root, false the data partition.
		if(getExternalWhenTrue) {
			Log.v(tag, "External Free Space:");
			return getExternalFreeSpace();
		} else {
			Log.v(tag, "Internal Free Space:");
			return getInternalFreeSpace();
		}
		
	}

	/*
	 * return String representation of current network connection info.
	 * The string contains several values in this order, separated by ";":
	 * isConnected - boolean value. it is "1" if network is connected and "0" if not
	 * type - integer ID of connection type, -1 if not connected. Values are defined in abstract class ConnectivityManager contained in android.net
	 * typeName - string representation of connection type
	 * subtype - integer value of connection subtype, -1 if not connected. Values are defined in TelephonyManager.
	 * subtypeName - string representation of connection subtype
	 * 
	 * Connection type IDs:
	 * public static final int TYPE_BLUETOOTH      = 7 
	 * public static final int TYPE_DUMMY 		 = 8 
	 * public static final int TYPE_ETHERNET 		 = 9 
	 * public static final int TYPE_MOBILE 		 = 0 
	 * public static final int TYPE_MOBILE_DUN 	 = 4 
	 * public static final int TYPE_MOBILE_HIPRI 	 = 5 
	 * public static final int TYPE_MOBILE_MMS 	 = 2 
	 * public static final int TYPE_MOBILE_SUPL 	 = 3 
	 * public static final int TYPE_WIFI 	         = 1 
	 * 
	 * Notes:
	 * 
	 * While most of connection types have their own subtypes (as static fields of TelephonyManager, such as NETWORK_TYPE_UMTS),
	 * for WiFi there are no such defined constants. Probably it's better to check if type is WiFi instead of checking values of subtype for WiFi. 
	 */
	public String s4eDeviceGetNetworkConnectionInfo() {
		// Stays null if anything below throws, so callers must handle a null result as well as the
		// string form.
		String result = null;
		try
		{
			boolean isConnected = false;
			int connectionType = -1;
			String connTypeName = "";
			int subtypeId = -1;
			String subtypeName = "";
			
			final ConnectivityManager connManager = (ConnectivityManager)Game.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo netInfo = connManager.getActiveNetworkInfo();
			
			if (netInfo != null) {
				// isConnectedOrConnecting is used, so a network that is still connecting already
				// reports "1".
				isConnected = netInfo.isConnectedOrConnecting();
			}
			
			if (isConnected) {
				connectionType = netInfo.getType();
				connTypeName = netInfo.getTypeName();
			
				subtypeId = netInfo.getSubtype();
				subtypeName = netInfo.getSubtypeName();
			}
			
			// Fields are joined in the order documented above; a disconnected device yields
			// "0;-1;;-1;" because type and subtype keep their -1 and "" defaults.
			result = "";
			result = result + (isConnected ? "1" : "0");
			result = result + ';' + connectionType;
			result = result + ';' + connTypeName;
			result = result + ';' + subtypeId;
			result = result + ';' + subtypeName;
		} catch (Exception exc) {
			Log.e("s4eDeviceInfo", "s4eDeviceGetNetworkConnectionInfo exc: " + exc);
		}
		Log.v("s4eDeviceInfo", "s4eDeviceGetNetworkConnectionInfo: '" + result + "'");
		return result;
	}

    /**
     * Reads the raw display size through reflection on getRawWidth and getRawHeight, then swaps x
     * and y to match the current orientation. For example, a raw 1080x1920 in landscape becomes
     * 1920x1080. If either method is missing or the call fails, it falls back to getWidth and
     * getHeight.
     */
    private Point getScreenSize() {
        Log.e("RESOLUTION TEST", "RESOLUTION START");
        Activity activity = Game.getActivity();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point result = new Point();

        try {
            Method getRawWidth = Display.class.getMethod("getRawWidth");

            Method getRawHeight = Display.class.getMethod("getRawHeight");

            result.x = (Integer)getRawWidth.invoke(display);
            result.y = (Integer)getRawHeight.invoke(display);

            final int orientation = activity.getResources().getConfiguration().orientation;
            // Any other orientation value, or a square display, leaves the raw values unchanged.
            switch (orientation) {

                case Configuration.ORIENTATION_PORTRAIT:
                    if (result.x > result.y) {
                        int x = result.x;
						result.x = result.y;
						result.y = x;
                    }
                    break;

                case Configuration.ORIENTATION_LANDSCAPE:
                    if (result.x < result.y) {
						int x = result.x;
						result.x = result.y;
						result.y = x;
                    }
                    break;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            // Fallback values are returned as the display reports them, without the orientation
            // swap.
            result.x = display.getWidth();
            result.y = display.getHeight();
        }

        Log.e("RESOLUTION TEST", "RESOLUTION END: SIZE: " + result.x + " " + result.y);
        return result;
    }
	
	private long getExternalFreeSpace() {
		return getSpaceForFile(Environment.getExternalStorageDirectory().getPath());
	}

	public long getInternalFreeSpace() {
        return getSpaceForFile(Environment.getDataDirectory().getPath());
	}

    private long getSpaceForFile(String path) {
        StatFs stat = new StatFs(path);
        int availableBlocks = stat.getAvailableBlocks();
        int blockSize = stat.getBlockSize();

        // Both factors are widened before multiplying because the product can exceed int:
        // 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000, above Integer.MAX_VALUE.
        long freeSpace = (long)blockSize * (long)availableBlocks;
        Log.v("GET FREE SPACE", "freeSpace = " + freeSpace);
        return freeSpace;
    }

	/**
	 * Lookup order is cache, then file, then a new UUID; a file or write failure is only logged,
	 * and null is returned only if no valid ID could be obtained.
	 */
	public static final String getDeviceUniqueString(android.content.Context context) {
		if (!isValidID(getDeviceUniqueString_cache)) {
			try {
				File fIDFile = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + SHARED_DIR, getDeviceUniqueString_FILE);
				if (fIDFile.exists()) {
					// Read with the length prefix expected, matching the prefixed form written
					// below.
					getDeviceUniqueString_cache = utfBytes2String(readFromFile(fIDFile), true);
				}
				
				System.out.println("gDUS-file1: " + getDeviceUniqueString_cache);
				
				// Returning here leaves the file value in the cache, so later calls skip the file
				// entirely.
				if (isValidID(getDeviceUniqueString_cache)) {
					return getDeviceUniqueString_cache;
				}
			} catch (Exception exc) { exc.printStackTrace(); }

			getDeviceUniqueString_cache = generateDeviceID(context);
			
			// Only a valid ID is saved; if the write fails, this process still uses the new ID but
			// the next start generates another.
			if (isValidID(getDeviceUniqueString_cache)) try {
				File f = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + SHARED_DIR, getDeviceUniqueString_FILE);
				writeToFile(f, string2UtfBytes(getDeviceUniqueString_cache, true));
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			System.out.println("gDUS-final: " + getDeviceUniqueString_cache);
		}

		if (!isValidID(getDeviceUniqueString_cache))
			getDeviceUniqueString_cache = null;

		return getDeviceUniqueString_cache;
	}
	
	/**
	 * Accepts only non-null IDs longer than two characters after trimming and different from one
	 * fixed rejected value.
	 */
	private static final boolean isValidID(String id) {
		return id != null && id.trim().length() > 2 && !"9774d56d682e549c".equals(id); 
	}
	
    /**
     * Directory under the external storage root that holds the ID file, built from a byte array.
     */
    private static final String SHARED_DIR = new String(new byte[]{104, 101, 114, 111, 99, 114, 97, 102, 116});
	    
	private static final String generateDeviceID(android.content.Context context) {
		try
		{
			// A random UUID string is 36 characters, so it passes isValidID; null is returned only
			// if generation throws.
			final String strTemp = UUID.randomUUID().toString();
			System.out.println("gDUS-gen: " + strTemp);
			if (isValidID(strTemp)) {
				return strTemp;
			}
		} catch (Exception exc) { exc.printStackTrace(); }

		return null;
	}
	
   private static byte[] readFromFile(File f) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        // The whole file is read into one array sized from its length.
        byte[] res = new byte[(int) raf.length()];
        raf.readFully(res);
        raf.close();
        return res;
   }

   private static void writeToFile(File f, byte[] data) throws IOException {
      {
         // Missing parent directories are created first; opening FileOutputStream replaces any
         // existing content.
         File dirs = f.getParentFile();
         if (dirs != null && !dirs.exists()) dirs.mkdirs();
      }
      if(!f.exists()) f.createNewFile();
      FileOutputStream out = null;
      try {
         out = new FileOutputStream(f);
         out.write(data);
         out.flush();
      } finally {
         if(out != null) try { out.close(); } catch(Exception err) {}
      }
   }
   
	/*
	 * Add or not 2 bytes at the start true - add false - not add
	 */
	public static byte[] string2UtfBytes(String s, boolean length) {
		if (s == null)
			s = "";
		byte[] res = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// writeUTF writes a two-byte big-endian length followed by modified UTF-8; "abc"
			// becomes 00 03 61 62 63, and with length false the first two bytes are dropped,
			// leaving 61 62 63.
			dos.writeUTF(s);
			res = baos.toByteArray();
			dos.close();
			baos.close();
		} catch (IOException e) {
		}
		if (!length) {
			byte[] tem = res;
			res = new byte[tem.length - 2];
			System.arraycopy(tem, 2, res, 0, res.length);
		}
		return res;
	}
	
	/*
	 * Need or not to add 2 bytes to the start true - need false - not need
	 */
	public static String utfBytes2String(byte[] data, boolean length) {
		String res = "";
		if (data == null)
			return res;
		// Without a prefix, one is rebuilt from the array length, high byte first; three data
		// bytes get 00 03 in front.
		if (!length) {
			byte[] tem = data;
			int lenbyte = tem.length;
			data = new byte[tem.length + 2];
			data[0] = (byte) ((lenbyte >> 8) & 0xFF);
			data[1] = (byte) ((lenbyte) & 0xFF);
			System.arraycopy(tem, 0, data, 2, tem.length);
		}

		res = null;
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new ByteArrayInputStream(data));
			// Malformed or truncated data makes readUTF throw, and then null is returned rather
			// than "".
			res = dis.readUTF();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}
}
