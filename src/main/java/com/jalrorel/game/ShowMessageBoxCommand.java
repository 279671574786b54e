/*
 * Encodes a message box as its title, its text and its buttons joined by commas. For a positive
 * native call id it registers one callback per button under that id and returns a close-window
 * object.
 */
package com.jalrorel.game;

import java.util.Hashtable;

class ShowMessageBoxCommand extends ActCommand {
    private Runnable[] buttonCallbacks;

    @Override
	protected String parseCommandParams( Hashtable params ) {

		String title = (String)params.get("title");

		if ( title == null ) {

			title = "";
		}

		String text = (String)params.get("text");

		if ( text == null ) {

			text = "";
		}

		String[] buttons = (String[])params.get("buttons");

		// Kept for makeCommandResult, which runs after the native call.
		buttonCallbacks = (Runnable[])params.get("button_callbacks");
		
		// Example: title "T", text "X" and buttons {"OK","No"} give
		// "title=T;text=X;buttons=OK,No".
		String cParams = "title=" + title + ";";

		cParams += "text=" + text + ";";

		cParams += "buttons=";

		for ( int i = 0; i < buttons.length; ++i ) {
			cParams += buttons[i]; 
			if ( i < buttons.length - 1 ) {
				cParams += ",";
			}
		}
		
		return cParams;
	}

	@Override
	protected Object makeCommandResult( int commandCallId ) {
		
		CloseWindowCallbackObject result = null;

		if ( commandCallId > 0 ) {

			String dialogId = Integer.toString(commandCallId);

			// Button index i becomes button id "i", the key processCommandFromNative looks up.
			for ( int i = 0; i < buttonCallbacks.length; ++i ) {
				
				String buttonId = Integer.toString(i);
				
				ApplicationDemo.addButtonCallback(dialogId, buttonId, buttonCallbacks[i]);
			}

			result = new CloseWindowCallbackObject(dialogId);
		}

		return result;
	}
}
