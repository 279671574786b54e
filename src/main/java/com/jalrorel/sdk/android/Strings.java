/*
 * Keeps one process-wide table of string keys and values, filled from text resources in the
 * Android application's assets and read back through typed getters. readFile opens the asset
 * through getResourceAsStream and hands it to readStream, which parses each record as a key, a
 * colon, one separator character and a value, and stores it under the table's lock. Optional
 * arguments limit which records are kept: a key postfix that must match and is stripped, and a
 * begin key and an end key that bound the range. The utfReadMode flag, set beforehand with
 * setUTFReadMode, picks the record format for every later read. The TXT_ constants are ready-made
 * keys for this table.
 */
package com.jalrorel.sdk.android;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

class Strings {

    public static final int DEFAULT_LOCALIZATION = -1;

    /**
     * Written as a literal, unlike the keys below, which are built from prefix.
     */
    static final String TXT_OPERATION_SUCCESS = "YC-E-0";
    private static final byte[] prefixBytes = {89, 67, 45, 84, 45};
    /**
     * Built with the platform default charset; every key from TXT_AUTH on is this prefix followed
     * by a decimal index, and indices 53 to 69 are not assigned here.
     */
    private static final String prefix = new String(prefixBytes);
    /**
     * These keys must stay declared after prefix: static fields initialise in order, so a key
     * declared earlier would see prefix as null and become "null0".
     */
    static final String TXT_AUTH = Strings.prefix + "0";
    static final String TXT_REGISTER = Strings.prefix + "1";
    public static final String TXT_OK = Strings.prefix + "2";
    public static final String TXT_CANCEL = Strings.prefix + "3";
    public static final String TXT_NAME = Strings.prefix + "4";
    public static final String TXT_PASS1 = Strings.prefix + "5";
    public static final String TXT_PASS2 = Strings.prefix + "6";
    public static final String TXT_EMAIL = Strings.prefix + "7";
    public static final String TXT_NEW_USER = Strings.prefix + "8";
    public static final String TXT_PASSWORD_RECOVERY = Strings.prefix + "9";
    public static final String TXT_PHONE_NUMBER = Strings.prefix + "10";
    public static final String TXT_LOGIN_RESTRICTIONS = Strings.prefix + "11";
    public static final String TXT_CHANGE_LOGIN_INFO_Q = Strings.prefix + "12";
    public static final String TXT_YOURCRAFT = Strings.prefix + "13";
    static final String TXT_YOURCRAFT_INFO = Strings.prefix + "14";
    public static final String TXT_SERVER_CONNECTION_FAILED = Strings.prefix + "15";
    public static final String TXT_REQUEST_SENT = Strings.prefix + "16";
    public static final String TXT_ERROR = Strings.prefix + "17";
    static final String TXT_SMS_CONFIRMATION = Strings.prefix + "18";
    public static final String TXT_SMS_ERROR = Strings.prefix + "19";
    public static final String TXT_SMS_SUCCESS = Strings.prefix + "20";
    static final String TXT_SELECT_BILLING_TYPE = Strings.prefix + "21";
    static final String TXT_BILLING_TYPE_SMS = Strings.prefix + "22";
    static final String TXT_BILLING_TYPE_ANDROID_MARKET = Strings.prefix + "23";
    static final String TXT_BILLING_TYPE_SAMSUNG_APPS = Strings.prefix + "24";
    static final String TXT_ACTIVATION_MESSAGE = Strings.prefix + "25";
    static final String TXT_ARTICLES_ABOUT_HEADER = Strings.prefix + "26";
    static final String TXT_ARTICLES_ABOUT_TEXT = Strings.prefix + "27";
    public static final String TXT_BACK = Strings.prefix + "28";
    public static final String TXT_REQ_FIELD = Strings.prefix + "29";
    public static final String TXT_ONLY_NUM = Strings.prefix + "30";
    public static final String TXT_ONLY_NUM_N_PLUS = Strings.prefix + "31";
    public static final String TXT_INCORRECT_FORMAT = Strings.prefix + "32";
    public static final String TXT_MIN_CHARS = Strings.prefix + "33";
    public static final String TXT_MAX_CHARS = Strings.prefix + "34";
    public static final String TXT_LOGIN_NO_DOT_EDGES = Strings.prefix + "35";
    public static final String TXT_INVALID_CHAR = Strings.prefix + "36";
    static final String TXT_PWDS_DONT_MATCH = Strings.prefix + "37";
    static final String TXT_BILLING_TYPE_AMAZON_APPSTORE = Strings.prefix + "38";
    public static final String TXT_PURCHASE_SUCCESS = Strings.prefix + "39";
    static final String TXT_EARNING_TYPE_SPONSORPAY = Strings.prefix + "40";
    public static final String TXT_WELCOME_BACK = Strings.prefix + "41";
    static final String TXT_NEED_INET_TO_CONFIRM_PURCHASE = Strings.prefix + "42";
    static final String TXT_FAIL_CONN_TO_CONFIRM_PURCHASE = Strings.prefix + "43";
    static final String TXT_FAIL_CONFIRM_PURCHASE = Strings.prefix + "44";
    public static final String TXT_TRY_AGAIN_Q = Strings.prefix + "45";
    public static final String TXT_REGISTRATION_ERROR = Strings.prefix + "46";
    public static final String TXT_PROCESS_LOGIN = Strings.prefix + "47";
    public static final String TXT_RATE_ME_HEADER = Strings.prefix + "48";
    public static final String TXT_RATE_ME_TEXT = Strings.prefix + "49";
    public static final String TXT_LATER = Strings.prefix + "50";
    public static final String TXT_YES = Strings.prefix + "51";
    public static final String TXT_NO = Strings.prefix + "52";
    static final String TXT_RESTORE_PURCHASES_Q = Strings.prefix + "70";
    static final String TXT_PURCHASES_HEADER = Strings.prefix + "71";
    static final String TXT_NEWS_SUBSCRIBE = Strings.prefix + "72";
    static final String TXT_DEF_IAM_PIRATED_COPY = Strings.prefix + "73";
    static final String TXT_PURCHASE_CONFIRMATION = Strings.prefix + "74";
    static final String TXT_COPY = Strings.prefix + "75";
    static final String TXT_ENTER_CODE = Strings.prefix + "76";
    static final String TXT_PROMOCODE = Strings.prefix + "77";
    static final String TXT_PROMOCODE_COPIED = Strings.prefix + "78";
    static final String TXT_PROMOCODE_ACTIVATED = Strings.prefix + "79";
    static final String TXT_PROMOCODE_EMAIL_TEXT = Strings.prefix + "80";
    static final String TXT_PROMOCODE_MAIN_TEXT = Strings.prefix + "81";
    static final String TXT_PROMOCODE_ACTIVATION = Strings.prefix + "82";
    static final String TXT_PROMOCODE_RESTRICTIONS = Strings.prefix + "83";
    static final byte[] SDK_SETTINGS_FILENAME = {0, 6, 47, 107, 100, 115, 99, 104};

    /**
     * Hashtable synchronizes each get and put on itself, and readStream holds the same lock for a
     * whole read, so lookups from other threads wait until that read finishes. Null keys or values
     * throw NullPointerException.
     */
    private static final Hashtable<Object, Object> STRINGS = new Hashtable<Object, Object>();
    private static boolean utfReadMode = true;
    /**
     * Character that getSplittedProperty turns into '\n'; 0 turns the replacement off.
     */
    private static char charNewLine = 0;

    /**
     * Casts whatever is stored, so a non-String value placed with setRawProperty under this key
     * throws ClassCastException; a missing key gives null.
     */
    public static final String getProperty(final String aKey) {
        return (String) STRINGS.get(aKey);
    }

    public static final String getProperty(final String aKey, final String aDef) {
        final String s = getProperty(aKey);
        return s != null ? s : aDef;
    }

    /**
     * Missing or non-numeric values fall back to aDef through str2int.
     */
    public static int getProperty(final String aKey, final int aDef) {
        return str2int(getProperty(aKey), aDef);
    }

    /**
     * Only the exact, case-sensitive values "1" and "true" count as true; any other stored value
     * gives false, and aDef is used only when the key is missing.
     */
    public static boolean getProperty(final String aKey, final boolean aDef) {
        final String s = getProperty(aKey);
        return s != null ? "1".equals(s) || "true".equals(s) : aDef;
    }

    public static final Object getRawProperty(final Object aKey) {
        return STRINGS.get(aKey);
    }

    public static final void setProperty(final String aKey, final String aValue) {
        STRINGS.put(aKey, aValue);
    }

    public static final void setRawProperty(final Object aKey, final Object aValue) {
        STRINGS.put(aKey, aValue);
    }

    /**
     * Returns the live table itself, so changes made through it affect every later lookup.
     */
    public static final Hashtable<Object, Object> getStrings() {
        return STRINGS;
    }

    public static final void readFile(final String aStringResName,
                                      final String aPostfix, final String aBeginKey,
                                      final String aEndKey) {
        readFile(aStringResName, aPostfix, aBeginKey, aEndKey, false, false);
    }

    public static final void setUTFReadMode(final boolean aUTFReadMode) {
        utfReadMode = aUTFReadMode;
    }

    /**
     * Drops every entry, including those loaded by earlier readFile calls, so lookups return null
     * until the table is filled again.
     */
    public static final void reset() {
        STRINGS.clear();
    }

    private Strings() {
    }

    static final void readFile(final String aStringResName,
                               final String aPostfix, final String aBeginKey, final String aEndKey,
                               final boolean shared, final boolean extractListDataToArray) {
        // A missing asset comes back as null and becomes an unchecked exception here, while
        // parsing errors inside readStream are only printed.
        final InputStream is = getResourceAsStream(aStringResName);
        if (is == null) {
            throw new RuntimeException("no file " + aStringResName);
        }
        try {
            readStream(new DataInputStream(is), aPostfix, aBeginKey, aEndKey, shared,
                    extractListDataToArray);
        } finally {
            // The stream is closed even if readStream throws; a failure to close is ignored.
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    private static final void readStream(final DataInputStream aStringResStream,
                                         final String aPostfix, final String aBeginKey, final String aEndKey,
                                         final boolean shared, final boolean extractListDataToArray) {
        // Holding the table's lock for the whole file keeps other threads from seeing a partly
        // loaded range.
        synchronized (STRINGS) {
            try {
                Vector arr = extractListDataToArray ? new Vector() : null;
                String resline;
                int idx;
                final DataInputStreamEx in = new DataInputStreamEx(aStringResStream);
                String key = null, value = null;
                // With no begin key, storing starts at the first record.
                boolean need2find = aBeginKey != null;
                while (true) {
                    boolean incorrectPostfix = false;
                    // Neither mode has a null check on the UTF path, so in UTF mode the loop ends
                    // only at the end key or through an exception; in line mode a null line marks
                    // the end.
                    resline = (utfReadMode ? in.readUTF() : in.readLineToEnd());
                    if (!utfReadMode && resline == null) {
                        break;
                    }
                    // Shared resources hold each record as hex text, which is turned back into
                    // bytes with no XOR mask and then decoded as modified UTF-8; for example
                    // "4142" gives the bytes 0x41 0x42.
                    if (shared) {
                        resline = utfBytes2String(hexToBytes(resline, 0, false), false);
                    }
                    // Records without a colon are skipped and take no part in begin or end key
                    // matching.
                    if ((idx = resline.indexOf(':')) == -1) {
                        continue;
                    }
                    key = resline.substring(0, idx);
                    // The value starts two characters after the colon, skipping one separator, so
                    // "title: Hello" gives the key "title" and the value "Hello".
                    value = resline.substring(idx + 2, resline.length());
                    // With the postfix "_en", "title_en" becomes "title"; a key without the
                    // postfix is not stored, but it is still compared, unstripped, with the begin
                    // and end keys.
                    if (aPostfix != null) {
                        if (key.endsWith(aPostfix)) {
                            key = key.substring(0, key.length() - aPostfix.length());
                        } else {
                            incorrectPostfix = true;
                        }
                    }
                    // The begin key's own record is stored, because the flag is cleared before the
                    // store below.
                    if (need2find && aBeginKey != null && aBeginKey.equals(key)) {
                        need2find = false;
                    }
                    if (!need2find && !incorrectPostfix) {
                        STRINGS.put(key, value);
                        if (extractListDataToArray) {
                            arr.addElement(value);
                        }
                    }

                    // The end key's record has already been stored if its postfix matched; reading
                    // stops after it, and the rest of the file stays unread.
                    if (aEndKey != null && aEndKey.equals(key)) {
                        break;
                    }
                } // while
            } catch (EOFException ex) {

            } catch (Exception ex) {
                // Any other error stops the read and is only printed, and the records stored so
                // far remain in the table.
                ex.printStackTrace();
            }
        }
    }

    static final String getSplittedProperty(final String aKey) {
        final String s = getProperty(aKey);
        // While charNewLine is 0, or the key is missing, the stored value is returned unchanged.
        return charNewLine == 0 || s == null ? s : s.replace(charNewLine, '\n');
    }

    /**
     * Integer.parseInt throws on null, empty, non-decimal or out-of-range text, so "42" gives 42
     * while null or "4x" gives aDefValue.
     */
    public static final int str2int(final String aStrVal, final int aDefValue) {
        int val;
        try {
            val = Integer.parseInt(aStrVal);
        } catch (Exception ex) {
            val = aDefValue;
        }
        return val;
    }

    public static InputStream getResourceAsStream(String name) {
        InputStream result = null;
        // One leading slash is removed because asset paths are relative; an empty name throws
        // StringIndexOutOfBoundsException here, outside the try.
        if (name.charAt(0) == '/')
            name = name.substring(1);
        try {
            // Any failure to open, such as a missing asset, is swallowed and reported as null.
            result = HCApplication.getInstance().getAssets().open(name);
        } catch (Exception x) {
        }

        return result;
    }

    public static String utfBytes2String(final byte[] utfBytes, final boolean contains_length) {
        if (utfBytes == null) {
            return "";
        }
        byte[] d = utfBytes;
        // readUTF expects a two-byte big-endian length first, so one is prepended: 3 data bytes
        // become 0x00 0x03 followed by those bytes.
        if (!contains_length) {
            int lSize = d.length;
            byte[] tmp = new byte[d.length + 2];
            tmp[0] = (byte) ((lSize >> 8) & 0xff);
            tmp[1] = (byte) (lSize & 0xff);
            System.arraycopy(d, 0, tmp, 2, d.length);
            d = tmp;
        }
        String ret = null;
        try {
            ret = new DataInputStream(new ByteArrayInputStream(d)).readUTF();
        } catch (IOException ioex) {
            // Malformed modified UTF-8, or data shorter than the length, is printed, and null is
            // returned.
            ioex.printStackTrace();
        }
        return ret;
    }

    /**
     * Maps '0' to '9' to 0 to 9 and letters of either case from 10 upward, so 'F' gives 15 and 'G'
     * gives 16; any other character gives 0.
     */
    private static int getHexValue(int c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        } else if (c >= 'A' && c <= 'Z') {
            return c - 'A' + 10;
        } else if (c >= 'a' && c <= 'z') {
            return c - 'a' + 10;
        }
        return 0;
    }

    /**
     * Two characters form one byte, high nibble first, and the byte is XORed with aXORMask, so
     * "4a" with mask 0 gives 0x4A. With aLength set, a two-byte big-endian count of data bytes
     * comes first, the layout utfBytes2String reads when contains_length is true. An odd-length
     * string makes the last pair read past the end and throw.
     */
    static byte[] hexToBytes(final String aString, final int aXORMask, final boolean aLength) {
        int i, j;
        final int dataLength = aString.length() >> 1;
        byte[] b = new byte[dataLength + (aLength ? 2 : 0)];
        if (aLength) {
            b[0] = (byte) ((dataLength & 0xff00) >> 8);
            b[1] = (byte) (dataLength & 0xff);
        }
        for (i = (aLength ? 2 : 0), j = 0; j < aString.length(); ++i, j += 2) {
            // The 4-bit masks keep values above 15 inside one nibble, so 'G' (16) contributes 0 in
            // either position.
            b[i] = (byte) ((((getHexValue(aString.charAt(j)) << 4) & 0xf0)
                    | (getHexValue(aString.charAt(j + 1)) & 0x0f)) ^ aXORMask);
        }
        return b;
    }

}
