/*
 * Package-private static helpers: one fetches a URL's body as bytes, the other hashes a string
 * with a MessageDigest and returns lowercase hex. Both catch failures, print them, and report them
 * only through the return value.
 */
package com.jalrorel.sdk.amazon;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Utils {
	
	final static byte[] httpRequest(String url) {
		// Stays null when the status is not 200 or an exception is thrown before the body is read,
		// so callers must check for null.
		byte[] ret = null;
		HttpURLConnection con = null;
		try {
			URL u = new URL(url);
			con = (HttpURLConnection) u.openConnection();
			con.setUseCaches(false);

			int rc = con.getResponseCode();
			System.out.println("AmIap_ U.hR RC="+rc);
			if (rc == HttpURLConnection.HTTP_OK) {
				DataInputStream dis = new DataInputStream(con.getInputStream());
				int clen = con.getContentLength();
				System.out.println("...AmIap_ U.hR c-len="+clen);
				// A negative length means the server gave no Content-Length, so bytes are read one
				// at a time until end of stream.
				if (clen < 0) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					for (;;) {
						int ch = dis.read();
						if (ch < 0) break;
						dos.write(ch);
					}
					ret = baos.toByteArray();
				} else if (clen >= 0) {
					ret = new byte[clen];
					dis.readFully(ret);
				}
			} else {
				System.out.println("...AmIap_ U.hR RC err!");
			}
		} catch(Exception ex) {
			System.out.println("...AmIap_ U.hR exc="+ex);
			ex.printStackTrace();
		} finally {
			try {
				if (con != null) con.disconnect();
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
		return ret;
	}


	final static String MD5(String str) {
		MessageDigest m;
		try {
			m = MessageDigest.getInstance(new String(new byte[]{77, 68, 53}));
			m.update(str.getBytes());
			byte[] bin = m.digest();
			StringBuffer hex = new StringBuffer();
			for (int i=0; i<bin.length; i++) {
				// Masking with 0xFF maps the signed byte to 0..255, and the loop pads one-digit
				// values, e.g. 10 gives "a" then "0a".
				String tmp = Integer.toHexString(bin[i]&0xFF);
				while (tmp.length() < 2) tmp = "0" + tmp;
				hex.append(tmp);
			}
			return hex.toString();
		} catch(NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when the algorithm is unavailable.
		return "";
	}

	
}
