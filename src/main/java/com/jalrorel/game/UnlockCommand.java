/*
 * Sends no parameters to native code and reports true when the native call id is positive,
 * otherwise null.
 */
package com.jalrorel.game;

import java.util.Hashtable;

class UnlockCommand extends ActCommand {

	@Override
	protected String parseCommandParams( Hashtable params ) {

		return null;
	}

	@Override
	protected Object makeCommandResult( int commandCallId ) {
		
		Boolean result = null;

		if ( commandCallId > 0 ) {

			result = new Boolean(true);
		}

		return result;
	}
}
