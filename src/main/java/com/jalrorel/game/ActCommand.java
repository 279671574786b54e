/*
 * Builds commands that native code runs from an action id and a parameter table. createCommand
 * picks a subclass by id and stores the id and params on it. executeCommand asks the subclass to
 * turn the params into a string, passes the id and string to the native
 * ApplicationDemo.executeCommand, and returns the call id it gets back. processReturnValue hands
 * that call id to the subclass's makeCommandResult.
 */
package com.jalrorel.game;

import android.util.Log;

import java.util.Hashtable;

abstract class ActCommand extends Command {
	
	private int id;
	
	private Hashtable params;
	
	public static ActCommand createCommand( int id, Hashtable params ) {
		
		Log.v("ActCommand", "DW ActCommand createCommand 0");
		
		ActCommand command = null;
		
		// Ids other than the three listed leave command null, so the caller gets null.
		switch ( id ) {
			
			case ApplicationDemo.ACT_DEMO_UNLOCK:
				
				command = new UnlockCommand();
				break;
				
			case ApplicationDemo.ACT_SHOW_PROGRESS_DIALOG:

				command = new ShowProgressDialogCommand();
				break;
				
			case ApplicationDemo.ACT_SHOW_MESSAGE_BOX:

				command = new ShowMessageBoxCommand();
				break;
		}
		
		Log.v("ActCommand", "DW ActCommand createCommand 1");
		
		if ( command != null ) {
			
			command.id = id;
			command.params = params;
		}
		
		Log.v("ActCommand", "DW ActCommand createCommand 2");

		return command;
	}
	
	protected int executeCommand() {

		Log.v("ActCommand", "DW ActCommand executeCommand 0");
		
		String params = parseCommandParams(this.params);
		
		Log.v("ActCommand", "DW ActCommand executeCommand id = " + id + " params = " + params);
				
		Log.v("ActCommand", "DW ActCommand executeCommand 1");

		int commandCallId = ApplicationDemo.executeCommand(id, params);
		
		Log.v("ActCommand", "DW ActCommand executeCommand commandCallId=" + commandCallId);
		
		return commandCallId;
	}
	
	protected abstract String parseCommandParams( Hashtable cParams );
	
	protected abstract Object makeCommandResult( int commandCallId );

	protected Object processReturnValue( int commandCallId ) {
		
		return makeCommandResult(commandCallId);
	}
}
