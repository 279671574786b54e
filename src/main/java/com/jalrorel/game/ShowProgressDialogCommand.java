/*
 * Encodes title and text, each empty when absent, as "title=..;text=..;". For a positive native
 * call id it returns a close-window object keyed by that id.
 */
package com.jalrorel.game;

import java.util.Hashtable;

class ShowProgressDialogCommand extends ActCommand {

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
		
		String cParams = "title=" + title + ";";

		cParams += "text=" + text + ";";

		
		
		return cParams;
	}

	@Override
	protected Object makeCommandResult( int commandCallId ) {
		
		CloseWindowCallbackObject result = null;

		// A call id of zero or below gives null.
		if ( commandCallId > 0 ) {

			String dialogId = Integer.toString(commandCallId);

			result = new CloseWindowCallbackObject(dialogId);
		}

		return result;
	}
}
