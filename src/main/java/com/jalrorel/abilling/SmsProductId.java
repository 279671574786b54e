/*
 * Holds the settings for one SMS-billed product, parsed from a newline-separated key=value
 * specification. The settings are the destination number, message text, online-confirmation values
 * and dialog strings. parse fills the public fields, and the constructor calls it. isValid then
 * tells whether every field needed to send and prompt is present, and useOnlineConfirmation
 * whether a confirmation id was given. Lines with no known key are ignored, and fields whose key
 * is absent stay null.
 */
package com.jalrorel.abilling;

import android.util.Log;

import java.util.StringTokenizer;

//-- Helper ----------------------------------------------------------------

public class SmsProductId
{
	
	public static final String KEY_SMS_TEXT						= "sms-text=";
	public static final String KEY_SMS_NUMBER						= "sms-number=";
	public static final String KEY_SMS_CONFIRM_ONLINE_ID				= "sms-confirm-online-id=";
	public static final String KEY_SMS_CONFIRM_ONLINE_CRC				= "sms-confirm-online-crc=";
	public static final String KEY_SMS_CONFIRM_ONLINE_URL				= "sms-confirm-online-url=";
	public static final String KEY_SMS_CONFIRM_ONLINE_CONN_FAIL_TEXT	= "sms-confirm-online-conn-fail-text=";
	public static final String KEY_SMS_CONFIRM_ONLINE_FAIL_TEXT		= "sms-confirm-online-fail-text=";
	public static final String KEY_SMS_CONFIRM_ONLINE_TRAY_AGAIN_TEXT	= "sms-confirm-online-try-again-text=";
	public static final String KEY_GUI_TITLE						= "gui-title=";
	public static final String KEY_GUI_MESSAGE					= "gui-message=";
	public static final String KEY_GUI_YESNO						= "gui-yesno=";
	public static final String KEY_GUI_ERROR						= "gui-error=";	

	
	public		String 	productId;
	public 		String 	smsNumber;
	public 		String 	smsText;
	/**
	 * The value "-1" means no online confirmation; a specification line for the id replaces it.
	 */
	public 		String 	smsConfirmOnlineId = "-1";
	public		String 	smsConfirmOnlineCRC;
	public 		String 	smsConfirmOnlineURL;
	public 		String 	smsConfirmOnlineConnFailText;
	public 		String 	smsConfirmOnlineFailText;
	public 		String 	smsConfirmOnlineTryAgainText;
	public 		String 	guiTitle;
	public 		String 	guiMessage;
	public 		String[] 	guiYesNo;
	public 		String 	guiError;

	boolean useOnlineConfirmation()
	{
		// A line sms-confirm-online-id=42 enables confirmation. An empty line
		// sms-confirm-online-id= also enables it, because "" is neither null nor "-1".
		return smsConfirmOnlineId != null && !smsConfirmOnlineId.equals("-1");
	}

	/**
	 *	Constructor parses the product ID specification, one key=value pair per line:
	 *
	 *  sms-number=...\nsms-text=...\nsms-confirm-online-id=...\n...
	 */
	 
	SmsProductId(String productIdEXT)
	{
		parse(productIdEXT);
	}


	void parse(String productIdEXT)
	{
		Log.v(getClass().getName(), "parse -->");

		productId = productIdEXT;
	
		// Splitting on '\n' alone drops blank lines but leaves a trailing '\r' in values when
		// lines end in CRLF. A null specification throws NullPointerException here.
		StringTokenizer spl = new StringTokenizer(productIdEXT, "\n");
		for(; spl.hasMoreTokens();)
		{
			// Each key ends in '=', so no key is a prefix of another, and at most one branch
			// matches a line. A repeated key overwrites the earlier value. The value keeps
			// everything after the key, including any further '=' signs.
			String tk = spl.nextToken();
	
			// sms-number
			if(tk.startsWith(KEY_SMS_NUMBER))
			{
				smsNumber = tk.substring(KEY_SMS_NUMBER.length());
			}
			// sms-text
			else if(tk.startsWith(KEY_SMS_TEXT))
			{
				smsText = tk.substring(KEY_SMS_TEXT.length());
			}
			// sms-confirm-online-id
			else if(tk.startsWith(KEY_SMS_CONFIRM_ONLINE_ID))
			{
				smsConfirmOnlineId = tk.substring(KEY_SMS_CONFIRM_ONLINE_ID.length());
			}
			// sms-confirm-online-crc
			else if(tk.startsWith(KEY_SMS_CONFIRM_ONLINE_CRC))
			{
				smsConfirmOnlineCRC = tk.substring(KEY_SMS_CONFIRM_ONLINE_CRC.length());
			}
			// sms-confirm-online-url
			else if(tk.startsWith(KEY_SMS_CONFIRM_ONLINE_URL))
			{
				smsConfirmOnlineURL = tk.substring(KEY_SMS_CONFIRM_ONLINE_URL.length());
			}
			// sms-confirm-online-conn-fail-text
			else if(tk.startsWith(KEY_SMS_CONFIRM_ONLINE_CONN_FAIL_TEXT))
			{
				smsConfirmOnlineConnFailText = tk.substring(KEY_SMS_CONFIRM_ONLINE_CONN_FAIL_TEXT.length());
			}
			// sms-confirm-online-fail-text
			else if(tk.startsWith(KEY_SMS_CONFIRM_ONLINE_FAIL_TEXT))
			{
				smsConfirmOnlineFailText = tk.substring(KEY_SMS_CONFIRM_ONLINE_FAIL_TEXT.length());
			}
			// sms-confirm-online-try-again-text
			else if(tk.startsWith(KEY_SMS_CONFIRM_ONLINE_TRAY_AGAIN_TEXT))
			{
				smsConfirmOnlineTryAgainText = tk.substring(KEY_SMS_CONFIRM_ONLINE_TRAY_AGAIN_TEXT.length());
			}
			// gui-title
			else if(tk.startsWith(KEY_GUI_TITLE))
			{
				guiTitle = tk.substring(KEY_GUI_TITLE.length());
			}
			// gui-message
			else if(tk.startsWith(KEY_GUI_MESSAGE))
			{
				guiMessage = tk.substring(KEY_GUI_MESSAGE.length());
			}
			// gui-yesno
			else if(tk.startsWith(KEY_GUI_YESNO))
			{
				// For example, gui-yesno=Yes;No gives two labels. Both gui-yesno=Yes and
				// gui-yesno=Yes; give one, since split drops trailing empty strings, and isValid
				// then fails.
				String s = tk.substring(KEY_GUI_YESNO.length());
				if(s != null)
					guiYesNo = s.split(";");
			}
			// gui-error
			else if(tk.startsWith(KEY_GUI_ERROR))
			{
				guiError = tk.substring(KEY_GUI_ERROR.length());
			}
		}

		Log.v(getClass().getName(), "parse <--");
	}

	boolean isValid()
	{
		// Only the number, text, title, message, error text and at least two yes/no labels are
		// required. None of the online-confirmation fields is checked.
		return productId != null &&  smsNumber != null && smsText != null && guiTitle != null && guiMessage != null && guiYesNo != null && guiYesNo.length > 1 && guiError != null;
	}

}
