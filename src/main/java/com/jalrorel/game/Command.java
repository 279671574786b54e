package com.jalrorel.game;

import android.util.Log;

public abstract class Command {

   private int commandCallId = -1;
   private Object retValue = null;
   private boolean executed = false;
   private boolean completed = false;

   public synchronized void execute() {
      Log.v("Command", "DW " + "Command.execute 0");
	  // Set before the native call so that a return value delivered before executeCommand returns
	  // is still accepted by setJniReturnValue.
	  executed = true;
      commandCallId = executeCommand();
      Log.v("Command", "DW " + "Command.execute 1");
   }

   /**
    * Executes the native command and returns the command's call id.
    */
   protected abstract int executeCommand();

   public int getCommandCallId() {
      return commandCallId;
   }

   public Object getRetValue() {
      // Null both before completion and when processing produced null.
      if (!completed || null == retValue)
         return null;
      synchronized (retValue) {
         return retValue;
      }
   }

   public boolean isCompleted() {
      return completed;
   }

   public boolean isExecuted() {
      return executed;
   }

   protected abstract Object processReturnValue(int retValue);

   /**
    * Receives the native return value of an executed command, stores the
    * processed result and unregisters the command.
    */
   public Object setJniReturnValue(int retValue) {
      // Values for a command not yet executed are ignored.
      if (executed) {
         completed = true;
         this.retValue = processReturnValue(retValue);

         ApplicationDemo.removeCommand(this);
      }
      
      return this.retValue;
   }

}
