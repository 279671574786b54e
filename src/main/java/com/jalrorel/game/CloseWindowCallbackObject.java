/*
 * When run, passes ApplicationDemo a close-window command whose argument is "id=" plus the dialog
 * id.
 */
package com.jalrorel.game;

public class CloseWindowCallbackObject implements Runnable {

	private final String dialogId;

	public CloseWindowCallbackObject(String dialogId) {
		this.dialogId = dialogId;
	}

	public void run() {
		ApplicationDemo.addCommand(new SimpleNativeCommand(ApplicationDemo.CLOSE_WND_COMMAND, "id=" + dialogId));
	}
}
