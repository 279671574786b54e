/*
 * Two static helpers: one fetches a URL over HttpURLConnection (GET by default) and returns the
 * whole response body as bytes, the other digests a string and returns the digest as a lowercase
 * hex string. Neither throws: failures are printed and reported as null bytes or an empty string.
 */
package com.jalrorel.sdk.bazaar;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Utils {
    
    /**
     * Returns null for any status other than 200 or on any exception, and disconnects the
     * connection whether or not the read succeeded.
     */
    static final byte[] httpRequest(String url) {
        byte[] bytes = null;
        HttpURLConnection conn = null;
        try {
            URL urlObj = new URL(url);
            conn = (HttpURLConnection) urlObj.openConnection();
            conn.setUseCaches(false);
            int rc = conn.getResponseCode();
            System.out.println("G_P U.hR RC="+rc);
            if(rc == HttpURLConnection.HTTP_OK) {
                DataInputStream dis = new DataInputStream(conn.getInputStream());
                int len = conn.getContentLength();
                System.out.println("...G_P U.hR c-len="+len);
                // A negative content length means the size is unknown, so the stream is copied one
                // byte at a time until read returns -1. Otherwise readFully fills exactly len
                // bytes, and a length of 0 gives an empty array.
                if(len < 0) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    int ch;
                    while((ch = dis.read()) >= 0) {
                        dos.write(ch);
                    }
                    bytes = baos.toByteArray();
                } else if(len >= 0) {
                    bytes = new byte[len];
                    dis.readFully(bytes);
                }
            } else {
                System.out.println("...G_P U.hR RC err!");
            }
        } catch(Exception e) {
            System.out.println("...G_P U.hR exc="+e);
            e.printStackTrace();
        } finally {
            if(conn != null) {
                try {
                    conn.disconnect();
                } catch(Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        return bytes;
    }
    
    static final String MD5(String text) {
        String ret = "";
        try {
            MessageDigest md = MessageDigest.getInstance(new String( new byte[]{0x4D, 0x44, 0x35} ));
            // getBytes uses the platform default charset, so the same text can digest differently
            // on platforms whose default charsets differ.
            md.update(text.getBytes());
            byte[] md5 = md.digest();
            StringBuffer strBuf = new StringBuffer();
            for(int i=0; i<md5.length; i++) {
                // Masking with 0xFF maps a negative byte to 0..255, and the padding keeps every
                // byte at two characters; for example 0x0A becomes "a" and then "0a".
                String s = Integer.toHexString(0xFF & md5[i]);
                while(s.length() < 2) {
                    s = "0"+s;
                }
                strBuf.append(s);
            }
            ret = strBuf.toString();
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
