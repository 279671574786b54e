/*
 * Shows a one-field input dialog on the UI thread and passes the entered text to the native
 * s4eReadStringHandleFinished. The isOpened flag allows one dialog at a time: the async call sets
 * it before posting, and Ok, cancel or the keyboard's done or enter action each clear it before
 * the callback. Flags select the keyboard's input type.
 */
package com.jalrorel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrorel.hcsdk.Game;

public class s4eReadString {
	
	public static final int ERR_NONE = 0;
	public static final int ERR_PARAM = 1;
	public static final int ERR_ALREADY = 3; 
	
	public static final int FLAG_PASSWORD = 1;
	public static final int FLAG_EMAIL = 2;
	public static final int FLAG_URL = 4;
	public static final int FLAG_NUMBER = 8;

    /**
     * volatile because it is written on the UI thread and read from the calling thread.
     */
    public volatile boolean isOpened = false;


	/**
	 * Returns ERR_PARAM for a null title or default, and ERR_ALREADY while a dialog is open;
	 * setting the flag before posting means a second call made before the dialog appears is also
	 * refused.
	 */
	public int s4eReadStringUtf8Async(final String title, final String defaultValue, final int flags) {
		Log.v(getClass().getName(), "s4eReadStringUtf8Async ("+title+", "+defaultValue+", "+flags+")");
		if (title == null || defaultValue == null) return ERR_PARAM;
		if (isOpened) return ERR_ALREADY;
		isOpened = true;
		Game.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showAlertWithTextField(title, defaultValue, flags);
			}
		});
		return ERR_NONE;
	}

	public boolean s4eReadStringIsOpened() {
		return isOpened;
	}

	private void showAlertWithTextField(final String message, String defaultValue, final int flags) {
		final EditText txtUrl = new EditText(Game.getActivity());

		// FLAG_NUMBER overrides the others; among text flags, password wins over email, which wins
		// over URL. For example, flags 3 gives a password field and flags 9 gives a plain number
		// field.
		int inputType = (flags&FLAG_NUMBER) == 0 ? EditorInfo.TYPE_CLASS_TEXT : EditorInfo.TYPE_CLASS_NUMBER;

		if (inputType == EditorInfo.TYPE_CLASS_TEXT) {
			if ((flags&FLAG_PASSWORD) != 0) {
				inputType |= EditorInfo.TYPE_TEXT_VARIATION_PASSWORD;
			} else if ((flags&FLAG_EMAIL) != 0) {
				inputType |= EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			} else if ((flags&FLAG_URL) != 0) {
				inputType |= EditorInfo.TYPE_TEXT_VARIATION_URI;
			}
		}
		txtUrl.setInputType(inputType);
		txtUrl.setText(defaultValue);

        // Set an EditText view to get user input
        final AlertDialog dialog =
				new AlertDialog.Builder(Game.getActivity())
                .setMessage(message)
                .setView(txtUrl)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	InputMethodManager imPeer = (InputMethodManager)Game.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    	imPeer.hideSoftInputFromWindow(txtUrl.getWindowToken(), 0);
                        isOpened = false;
						s4eReadStringHandleFinished(txtUrl.getText().toString());
                    }
                })
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						isOpened = false;
						// Cancelling also reports the current text, so the callback cannot tell
						// cancel from Ok.
						s4eReadStringHandleFinished(txtUrl.getText().toString());
					}
				}).show();
		isOpened = true;

        txtUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                	InputMethodManager imPeer = (InputMethodManager)Game.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                	imPeer.hideSoftInputFromWindow(txtUrl.getWindowToken(), 0);
                    // dismiss does not trigger the cancel listener, so the callback runs once for
                    // this action.
                    dialog.dismiss();
                    isOpened = false;
                    s4eReadStringHandleFinished(txtUrl.getText().toString());
                    result = true;
                }
                return result;
            }
        });
        ((InputMethodManager)Game.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

	/**
	 * Implemented in native code and always called here on the UI thread.
	 */
	public native void s4eReadStringHandleFinished(String result);
}
