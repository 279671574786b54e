package com.jalrorel.abilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.util.Log;

import com.jalrorel.sdk.android.HCApplication;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance per message. It registers for its own sent action and unregisters once the final
 * status is known.
 */
public class SmsHandler extends BroadcastReceiver
{    
	/**
	 * An interface for classes which want to know about the results of an SMS sending request.
	 */
	public static interface OnMessageSendResultListener
	{
		/**
		 * @param success
		 * <code>true</code> if the message has been successfully sent, <code>false</code> otherwise.
		 * @param metadata
		 * Metadata which was previously supplied to the sending method.
		 */
		public void onMessageSendResult(boolean success, Object metadata);
	}

	private static final int STATUS_WAIT	= 0;
	private static final int STATUS_OK		= 1;
	private static final int STATUS_FAIL	= 2;
	
	public static final boolean SMS_ENABLED = true;
	public static final boolean isSupported()
	{
		return SMS_ENABLED;
	}
	
	/** 
	 * Sends an SMS to a specified phone number synchronously.
	 */
	public static boolean sendMessage(final Context context, final String destinationPhoneNumber, final String messageText)
	{
		boolean r = false;
		
		if(SMS_ENABLED)
		{
			try
			{
				SmsHandler h = sendSms(context, destinationPhoneNumber, messageText);
				
				// Waiting..; the receiver unregisters itself once the status is known
				while(h.status == STATUS_WAIT)
				{
					SystemClock.sleep(40);
				}
				
				r = h.status == STATUS_OK;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return r;
	}	

	/** 
	 * Sends an SMS to a specified phone number asynchronously.
	 */
	public static boolean sendMessage(final Context context, final String destinationPhoneNumber, final String messageText, final OnMessageSendResultListener resultListener, final Object metadata)
	{
		boolean r = false;
		
		if(SMS_ENABLED)
		{
			try
			{
				SmsHandler h = sendSms(context, destinationPhoneNumber, messageText);
				
				h.setMetadata(metadata);
				h.setMessageSendResultListener(resultListener);
				
				// sent unless it has already failed; the listener hears the result
				r = h.status != STATUS_FAIL;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return r;
	}
	

	/** 
	 * Sends an SMS, returning a handler which tracks its sending status.
	 */
	private static SmsHandler sendSms(final Context context, final String phoneNumber, final String text)
	{
		SmsHandler r = new SmsHandler();
		// each message's own action, so that its handler hears only its own parts
		String action = ACTION_SENT + sentCount.incrementAndGet();

		//---when the SMS has been sent---
		context.registerReceiver(r, new IntentFilter(action));

		try
		{
			// All parts share one PendingIntent. Each part fires it once, which lets parts2send
			// count down to zero.
			PendingIntent sentPI = PendingIntent.getBroadcast(HCApplication.getInstance(), 0, new Intent(action), 0);        

			SmsManager sms = SmsManager.getDefault();

			ArrayList<String> parts = sms.divideMessage(text);
			r.parts2send = parts.size();

			ArrayList<PendingIntent> sentPIs = new ArrayList<PendingIntent>();
			for(int i = 0; i < r.parts2send; i++)
				sentPIs.add(sentPI);

			sms.sendMultipartTextMessage(phoneNumber, null, parts, sentPIs, null);
		}
		catch(RuntimeException e)
		{
			// Unregisters before rethrowing, so a failed send leaves no receiver behind. The
			// sendMessage callers catch the exception and return false.
			context.unregisterReceiver(r);
			throw e;
		}

		return r;
	}

	///////////////////////////////////////////////////////////////////////////
	
	private static String ACTION_SENT = "SMS_SENT";
	private static final AtomicInteger sentCount = new AtomicInteger();

	private volatile int parts2send = 0;
	private volatile int status = STATUS_WAIT;
	private volatile Object metadata = null;
	private volatile OnMessageSendResultListener resultListener = null;
	
	//---broadcast receiver---
	public void onReceive(Context context, Intent intent)
	{
		synchronized(this)
		{
			Log.e(getClass().getName(), "oR0");
			switch (getResultCode())
			{
				// With three parts, the status becomes OK on the third RESULT_OK. Any other result
				// code fails the message at once.
				case Activity.RESULT_OK:		if(--parts2send <= 0) status = STATUS_OK; break;
				default:						status = STATUS_FAIL;
			}
			Log.e(getClass().getName(), "oR1");
			if(status != STATUS_WAIT)
			{
				// Unregistering on the final status means later reports for this message are never
				// delivered.
				context.unregisterReceiver(this);
				
				if(resultListener != null)
				{
					Log.e(getClass().getName(), "oR2");
					resultListener.onMessageSendResult(status == STATUS_OK, metadata);
				}
			}
		}
	}

	private void setMessageSendResultListener(OnMessageSendResultListener resultListener)
	{
		this.resultListener = resultListener;
	}

	private void setMetadata(Object metadata)
	{
		this.metadata = metadata;
	}

	/** Restricts users from constructing objects of this class */
	private SmsHandler()
	{
	}

}
