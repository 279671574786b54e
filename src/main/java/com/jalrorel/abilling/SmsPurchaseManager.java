/*
 * Runs purchases that are paid for by sending an SMS. addPurchase shows a confirmation dialog, and
 * on "yes" SmsHandler sends the message and reports back to onMessageSendResult with a
 * PurchaseInfo as its context object. A successful send is either reported as purchased at once
 * or, for products that need online confirmation, checked on a background thread that polls a URL
 * and compares its numeric reply with an expected value. Every outcome goes to the listener given
 * to start, and isStarted gates addPurchase and onMessageSendResult, so start must be called
 * first. All dialogs are built inside runOnUiThread runnables, and progressDialog is read and
 * written only there.
 */
package com.jalrorel.abilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.jalrorel.sdk.android.HCApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.Hashtable;

class SmsPurchaseManager implements SmsHandler.OnMessageSendResultListener, IPurchaseManager {
	/**
	 * Set only by start and stop; while false, addPurchase returns false and send results are
	 * dropped.
	 */
	private boolean isStarted = false;
	private IPurchaseEventListener purchaseEventListener;
	private ProgressDialog progressDialog = null;
	
	public void requestProductsInfo() {
		Log.v("SMSPurchaseManager", "requestProductsInfo");
	}

	/**
	 * Travels through SmsHandler as an opaque object and comes back in onMessageSendResult;
	 * purchaseId is the confirmation time in epoch milliseconds as a decimal string, and it is
	 * reused for every retry of online confirmation.
	 */
	private class PurchaseInfo {
		public final SmsProductId prodId;
		public int quantity;
		public String purchaseId;
		public PurchaseInfo(SmsProductId prodId, int quantity, String purchaseId) {
			this.prodId = prodId;
			this.quantity = quantity;
			this.purchaseId = purchaseId;
		}
	}
	
	// start purchase dialog by product id
	public boolean addPurchase(String productId, int quantity, Hashtable<String, String> additionalParams) {
		// True means only that the dialog was scheduled; the actual outcome arrives later through
		// the listener.
		boolean rv = false;
		Log.v(this.getClass().getName(), "sms aP");
		if (!isStarted) {
			Log.e(this.getClass().getName(), "...sms Call aP while Sms purchase manager is not started");
		} else {
			final SmsProductId smsProdId = new SmsProductId(productId);
			if (!smsProdId.isValid()) {
				Log.e(this.getClass().getName(), "...sms aP prodId is not valid\n");
			} else {
				final Activity context = HCApplication.getInstance();
				// runOnUiThread runs the dialog code on the activity's UI thread, posting it there
				// when the caller is on another thread.
				context.runOnUiThread(new Runnable() {
				public void run() {
				      AlertDialog.Builder builder = new AlertDialog.Builder(context);
				      builder.setTitle(smsProdId.guiTitle);
				      builder.setMessage(smsProdId.guiMessage)
				             .setCancelable(false)
						     .setOnKeyListener(new DialogInterface.OnKeyListener() {
								public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
									// Consumes only the first press of the search key, so it
									// cannot act on this non-cancelable dialog; every other key
									// gets default handling.
									return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
								}
				             })
				             .setPositiveButton(smsProdId.guiYesNo[0], new DialogInterface.OnClickListener() {
				                 public void onClick(DialogInterface dialog, int id) {
				                   // Passing this as the listener routes the send result back into
				                   // onMessageSendResult together with this PurchaseInfo.
				                   SmsHandler.sendMessage(context, smsProdId.smsNumber, smsProdId.smsText, SmsPurchaseManager.this,
				                		   new PurchaseInfo(smsProdId, quantity,Long.toString(GregorianCalendar.getInstance().getTime().getTime())));
				               	  dialog.dismiss();
				                 }
				             })
				             .setNegativeButton(smsProdId.guiYesNo[1], new DialogInterface.OnClickListener() {
				                 public void onClick(DialogInterface dialog, int id) {
				                      // Declining sends no SMS and reports FAILED with a fresh
				                      // timestamp as the token; this handler does not check
				                      // isStarted.
				                      purchaseEventListener.handlePurchaseEvent(
				                    		  Const.ABILLING_TYPE_SMS, smsProdId.productId, quantity, Const.ABILLING_PURCHASE_STATE_FAILED,
				                    		  Long.toString(GregorianCalendar.getInstance().getTime().getTime()), 
				                    		  null);
				                	  dialog.dismiss();
				                      }
				             });
				      AlertDialog alert = builder.create();
				      alert.show();
				}  
				});
				rv = true;				
			}
		}
		return rv;
	}

	public void onMessageSendResult(boolean result, Object oInfo) {
		Log.e(getClass().getName(), "sms oMSR 0 s="+result);
		// A result that arrives after stop is logged and dropped, so the listener gets no event
		// for it.
		if (!isStarted)
			Log.w(this.getClass().getName(), "...sms Get a purchase event notification on stopped purchase manager");
		else {
			// The cast holds because addPurchase is the only place in this class that hands
			// SmsHandler a context object, and it is always a PurchaseInfo.
			PurchaseInfo purchaseInfo = (PurchaseInfo) oInfo;
			if (result) {
				// With online confirmation, the PURCHASED event is deferred until the server's
				// reply matches.
				if (purchaseInfo.prodId.useOnlineConfirmation()) {
					onlineConfirm(purchaseInfo);
				} else {
					Log.e(getClass().getName(), "...sms oMSR 1");
					purchaseEventListener.handlePurchaseEvent(
							Const.ABILLING_TYPE_SMS, purchaseInfo.prodId.productId, purchaseInfo.quantity, Const.ABILLING_PURCHASE_STATE_PURCHASED,
							purchaseInfo.purchaseId, null);
				}
			} else {
				Log.e(getClass().getName(), "...sms oMSR 2");
				// A failed send shows the product's error text and reports FAILED with the
				// purchaseId from the confirmation.
				showErrorDialog(purchaseInfo.prodId.guiError);
				purchaseEventListener.handlePurchaseEvent(
						Const.ABILLING_TYPE_SMS, purchaseInfo.prodId.productId, purchaseInfo.quantity, Const.ABILLING_PURCHASE_STATE_FAILED,
						purchaseInfo.purchaseId, null);
			}
		}
	}

	// start/stop purchase manager
	public boolean start(IPurchaseEventListener purchaseEventListener, String publicKey, String additionalParams) {
		this.purchaseEventListener = purchaseEventListener;
		isStarted = true;
		// Always true for SMS billing.
		return isStarted;
	}
	public void stop() {
		// Clears only the flag; dialogs already on screen still work, and their buttons still call
		// the listener.
		isStarted = false;
	}
	public boolean isStarted() {
		return isStarted;
	}

	// finish transaction with given token
	public void finishTransaction(Object token) {
		// do nothing - SMS purchaser does not use this
	}
	
	void onlineConfirm(final PurchaseInfo purchaseInfo) {
		// Runs on its own thread because confirmation sleeps and does network I/O; yield gives the
		// new thread a chance to start.
		Thread confirmThread = new Thread() {
			public void run() {
				onlineConfirmProc(purchaseInfo);
			}
		};
		confirmThread.start();
		Thread.yield();
	}
	
	void onlineConfirmProc(final PurchaseInfo purchaseInfo) {
		final SmsProductId prodId = purchaseInfo.prodId;
		boolean success = false;
		String errorMessage = null;
		Log.v(this.getClass().getName(), "sms oCP");
		try {
			showProgressDialog();

			// At most three attempts: the first waits 1 s and the others 3 s each, so up to 7 s of
			// sleeping plus request time before giving up.
			for (int i = 0; i < 3; i++) {

				long sleep = i == 0 ? 1000 : 3000;
				byte[] result = null;
				
				try {
					
					SystemClock.sleep(sleep);
					Log.v(this.getClass().getName(), "...sms oCP r");
					result = onlineRequest(prodId.smsConfirmOnlineURL);
					// The body is parsed as a decimal long and compared with smsConfirmOnlineCRC
					// parsed the same way; a null result or non-numeric text throws, is caught
					// below, and counts as a failed attempt.
					long lResult = Long.parseLong(new String(result));
					long lRequiredResult = Long.parseLong(prodId.smsConfirmOnlineCRC);
					Log.v(this.getClass().getName(), "...sms oCP rr:"+(lResult == lRequiredResult ? "1" : "0"));
					if (lResult == lRequiredResult) {
						success = true;
						purchaseEventListener.handlePurchaseEvent(
								Const.ABILLING_TYPE_SMS, purchaseInfo.prodId.productId, purchaseInfo.quantity, Const.ABILLING_PURCHASE_STATE_PURCHASED,
								purchaseInfo.purchaseId, null);
						break;
					}					
				} catch (Exception e) {
					Log.v(this.getClass().getName(), "...sms oCP exc!");
				}
				
				// Reflects the last attempt: a null result (no connection or non-200 reply) picks
				// the connection-failure text, otherwise the mismatch text, and both get the
				// try-again text appended.
				errorMessage = result == null ? prodId.smsConfirmOnlineConnFailText + " " + prodId.smsConfirmOnlineTryAgainText : prodId.smsConfirmOnlineFailText + " "
						+ prodId.smsConfirmOnlineTryAgainText;
			}
			// Hidden before any error dialog is posted, so the two are not on screen together.
			hideProgressDialog();

			if (!success) {
				final String finalErrorMessage = errorMessage;
				Activity activity = HCApplication.getInstance();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						final Activity context = HCApplication.getInstance();
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(prodId.guiTitle);
						// The positive button starts a whole new three-attempt cycle on a new
						// thread with the same PurchaseInfo; the negative one reports FAILED.
						builder.setMessage(finalErrorMessage).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
								return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
							}
						})
								// "try again": restart the online confirmation
								.setPositiveButton(prodId.guiYesNo[0],
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
												onlineConfirm(purchaseInfo);
											}
										})
										.setNegativeButton(prodId.guiYesNo[1],
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.dismiss();
														purchaseEventListener.handlePurchaseEvent(
																Const.ABILLING_TYPE_SMS,
																purchaseInfo.prodId.productId,
																purchaseInfo.quantity,
																Const.ABILLING_PURCHASE_STATE_FAILED,
																purchaseInfo.purchaseId, null);
													}
												});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
				Thread.yield();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the body bytes only for an HTTP 200 reply; a non-200 reply or an IOException gives
	 * null.
	 */
	byte[] onlineRequest(String url) {
		HttpURLConnection connection;
		try {
			connection = (java.net.HttpURLConnection) (new URL(url))
					.openConnection();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				Log.v(this.getClass().getName(), ".... sms rC ok");
				connection.connect();
				InputStream is = connection.getInputStream();
				int remainingLength = connection.getContentLength();
				// A content length of -1 means the length is unknown, so the body is read byte by
				// byte until read returns -1.
				if (remainingLength < 0) {
					ByteArrayOutputStream bOut = new ByteArrayOutputStream();
					DataOutputStream dataStream = new DataOutputStream(bOut);
					for (;;) {
						int value = is.read();
						if (value < 0)
							break;

						dataStream.write(value);
					}
					return bOut.toByteArray();
				} else {
					if (remainingLength >= 0) {
						// With a known length, for example 5, a 5-byte array is allocated and
						// filled with a single read call.
						byte[] retVal = new byte[remainingLength];
						is.read(retVal, 0, remainingLength);
						return retVal;
					}
				}
			} else {
				Log.v(this.getClass().getName(), ".... sms rC err");
			}
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Shows a message with a single "Ok" button that only closes it; no listener event is sent
	 * from here.
	 */
	void showErrorDialog(final String message) {
		final Activity context = HCApplication.getInstance();
		context.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(message).setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});

	}
	
    /**
     * The null check and assignment both run on the UI thread, so calling this twice still leaves
     * one dialog; it is indeterminate and cannot be cancelled.
     */
    private final void showProgressDialog() {
    	final Activity activity = HCApplication.getInstance();
    	activity.runOnUiThread(new Runnable() {
    		public void run() {
    			if (progressDialog == null) {
    				progressDialog = ProgressDialog.show(activity, null, "Processing...", true, false);
    			}
    		}
    	});
    	Thread.yield();
    }

    /**
     * Clears the field after dismissing, so a later showProgressDialog creates a new dialog.
     */
    private final void hideProgressDialog() {
    	final Activity activity = HCApplication.getInstance();
    	activity.runOnUiThread(new Runnable() {
    		public void run() {
    			if (progressDialog != null) {
    				progressDialog.dismiss();
    				progressDialog = null;
    			}
    		}
    	});
    	
    	Thread.yield();
    }	
}
