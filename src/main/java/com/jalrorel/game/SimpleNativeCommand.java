/*
 * Sends a command id and parameter string to ApplicationDemo's native call, then turns the native
 * result into Boolean true or null.
 */
package com.jalrorel.game;

public class SimpleNativeCommand extends Command {

   private int id;
   private String params;

   public SimpleNativeCommand(int id, String params) {
      this.id = id;
      this.params = params;
   }

   @Override
   protected int executeCommand() {
      return ApplicationDemo.executeCommand(id, params);
   }

   @Override
   protected Object processReturnValue(int retValue) {
      // A result of 1 gives true; 0 or -3 gives null, just as an incomplete command does.
      return retValue > 0 ? new Boolean(true) : null;
   }

}
