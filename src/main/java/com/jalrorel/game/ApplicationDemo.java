/*
 * Bridges Java and native code for game commands and demo mode. act creates an ActCommand, queues
 * it with addCommand and waits on it until it completes. processCommands runs queued commands that
 * have not yet executed, and native code reports results through executeCommandFinishedWithResult,
 * which matches the call id, stores the value and wakes the waiting thread. Dialog button
 * callbacks are kept per dialog id and are run by processCommandFromNative when it gets
 * "dialog.result". setIsDemo decides demo mode, and startDemo loads a class from an APK copied out
 * of the assets, then passes messages to its instance through equals.
 */
package com.jalrorel.game;

import android.content.Context;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

public class ApplicationDemo {
	
    public static final int CLOSE_WND_COMMAND = 4096;
    
    public static final int ACT_DEMO_UNLOCK = 0x01;
    public static final int ACT_SHOW_PROGRESS_DIALOG = 0x02;
    public static final int ACT_SHOW_MESSAGE_BOX = 0x03;
    public static final int ACT_COMMANDS_COUNT = 0x04;

    /**
     * Maps a dialog id to a map of button id to callback; all entries for a dialog are dropped
     * after its first result.
     */
    static private Hashtable<String, Hashtable<String, Runnable>> buttonCallbacks;
    
	private static Context context;

	/**
	 * Set by start, or directly by startDemo in non-demo builds; launchGame polls it.
	 */
	private static volatile boolean toStart;
	
	private static volatile boolean toFinish;
	
	private static Class demoClass;
	private static Object inst;
	
	/**
	 * Created lazily by addCommand. Commands stay in the list until removeCommand, so isExecuted
	 * is what stops them from running twice.
	 */
	private static List<Command> commands;
	
	private static Object mutexObject;
	
    private static boolean build_is_demo;

    private static String fname;

	/**
	 * Synchronized on the class so two first calls cannot create two different mutex objects.
	 */
	private static final synchronized Object getMutex() {
		
		if ( mutexObject == null ) {
			mutexObject = new Object();
		}
		
		return mutexObject;
	}
	
	public static void addButtonCallback( String dialogId, String buttonId, Runnable callback ) {
		
		if ( buttonCallbacks == null ) {
			
			buttonCallbacks = new Hashtable<String, Hashtable<String, Runnable>>();
		}
		
		Hashtable<String, Runnable> dialogCallbacks = 
			buttonCallbacks.get(dialogId);
		
		if ( dialogCallbacks == null ) {
			
			dialogCallbacks = new Hashtable<String, Runnable>();
			
			buttonCallbacks.put(dialogId, dialogCallbacks);
		}
		
		// A second callback for the same dialog and button id replaces the first.
		dialogCallbacks.put(buttonId, callback);
	}
	
	public static void addCommand( Command command ) {
		
		if ( commands == null ) {
			
			commands = new Vector<Command>();
		}
		
		synchronized ( commands ) {
			
			commands.add(command);
		}
	}
	
    public static native int executeCommand( int cId, String cParams );
	
    public static void executeCommandFinishedWithResult( int cCallId, int result ) {
    	
    	Log.v("HCGame", "DW eCFWR cCallId=" + cCallId + " result=" + result);

    	// When nothing has been queued, the result is dropped.
    	if ( commands == null || commands.size() <= 0 ) return;
    	
    	synchronized ( commands ) {
    		
    		ListIterator it = commands.listIterator();
    		
			Command c = null;
			
			while ( it.hasNext() ) {
				
				c = (Command)it.next();
				
				synchronized ( c ) {
					
					// Only the first command whose call id matches gets the value, because the
					// loop stops there.
					if ( c.getCommandCallId() == cCallId ) {
						
						c.setJniReturnValue(result);
						
						// Wakes the thread blocked in act on this command so it can check
						// isCompleted again.
						c.notifyAll();

						break;
					}
				}
			}
    	}
    }
    
    /**
     * Acts only in demo builds. For "is_demo" it sends the message to the loaded instance and then
     * switches native code to non-demo, unless a SecurityException skips that step.
     */
    public static void forDemo(String cmd) {
        if(build_is_demo){
            if(cmd.equals("is_demo")){
                try{
                        inst.equals("is_demo");
                        setNotDemo();
                }catch(SecurityException s){
                }
            }else{
                try{
                    inst.equals(cmd);
                }catch(Exception s){
                }
            }
        }
    }

	/**
	 * Blocks the calling thread, checking every 200 ms, until toStart is true, then tells native
	 * code whether the build is a demo.
	 */
	private static void launchGame(){
		while(!toStart){
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}

		if(build_is_demo)
			setDemo();
		else setNotDemo();
	}

	/**
	 * Splits on commas, then on '=' with the spaces around it removed; e.g. "id=5, buttonId=1"
	 * gives {id=5, buttonId=1}. Each piece must hold a name and a value on either side of '='.
	 */
	public static Hashtable<String, String> parseParams( String params ) {
		
		Hashtable<String, String> result = new Hashtable<String, String>();
		
		String[] values = params.split("\\s*,\\s*");
		
		for ( int i = 0; i < values.length; ++i ) {
			
			String[] nameValue = values[i].split("\\s*=\\s*");
			
			result.put(nameValue[0], nameValue[1]);
		}
		
		return result;
	}
	
	public static boolean processCommandFromNative( String cId, String cParams ) {

		Log.v("HCGame", "DW pCFN cId=" + cId + " cParams=" + cParams);
		
		boolean commandProcessed = false;
		
		Hashtable<String, String> params = parseParams(cParams);
		
		

        // Runs the callback stored under the dialog id and button id. Removing the dialog's entry
        // afterwards makes each dialog fire once; other command ids return false.
        if ( cId.equals("dialog.result") ) {
 
 			String dialogId = params.get("id");
 			
 			String buttonId = params.get("buttonId");
 			
 			Hashtable<String, Runnable> dialogCallbacks = 
 				buttonCallbacks.get(dialogId);
 			
 			Runnable runnable = dialogCallbacks.get(buttonId);
 			
 			Log.v("HCGame", "pCFN 1");

 			runnable.run();
			
 			Log.v("HCGame", "pCFN 2");

			buttonCallbacks.remove(dialogId);
 			
 			Log.v("HCGame", "pCFN 3");
 			
			commandProcessed = true;
        }
		
		return commandProcessed;
	}
	
	/**
	 * Each command runs at most once because of isExecuted, and it runs while both the list lock
	 * and its own lock are held.
	 */
	public static void processCommands() {
		
    	if ( commands == null || commands.size() <= 0 ) return;

    	synchronized ( commands ) {
    		
    		ListIterator it = commands.listIterator();
    		
			Command c = null;
			
			while ( it.hasNext() ) {
				
				c = (Command)it.next();
				
				synchronized ( c ) {
					
					if ( !c.isExecuted() ) {
						
						c.execute();
					}
				}
			}
		}
	}
	
	public static void removeCommand( Command command ) {
		
		synchronized ( commands ) {
			
			commands.remove(command);
		}
	}
	
    public static native void setDemo();
    
    public static native void setFinish();

	/**
	 * A file name given to the constructor makes the build a demo. Otherwise it is a demo only if
	 * the asset "noflip.png" opens.
	 */
	public static void setIsDemo() {
		if(fname != null){ 
			build_is_demo = true;
		}else{
            try {
                InputStream is = context.getAssets().open("noflip.png");
                build_is_demo = (is != null);
                is.close();
            } catch (Exception ex) {
                build_is_demo = false;
            }
        }

		Log.v("setIsD()", "\tD!!!\t\t\t"+(build_is_demo?"build_is_d=true":"build_is_d=false"));

	}

    public static native void setNotDemo();

    /**
     * Both constructors set static fields, so the instance created last decides context and fname
     * for all static methods.
     */
    public ApplicationDemo(Context context){
		this.context = context;
	}

	public ApplicationDemo(Context context, String fname) {
		this.context = context;
		this.fname = fname;
	}

	/**
	 * In a demo build, on first run it copies the asset (fname, or "dapk") to RorDemo.apk in the
	 * app's demo_files directory. It then loads AndroidDemoStarter from that file, hands it the
	 * context through equals, and exits the process on any failure. Both paths end in launchGame.
	 */
	public static void startDemo(){
		Log.v("sD()", "\tD!!!\t\t\tstartD Beg");
		if(build_is_demo){
			try{
                File docDir = context.getDir("demo_files", 0);
		        File demoApk = new File(docDir, "RorDemo.apk");

		        if(!demoApk.exists()){
			        {
			        	int read = 0;
			    		byte[] buff = new byte[4096];
			    		InputStream in = null;
			    		FileOutputStream out = null;
						String rname = "dapk";

						if(fname != null) {
							rname = fname;
						}
			    		
			    		in = context.getAssets().open(rname);
			    		
			    		out = new FileOutputStream(demoApk);
			        	while((read = in.read(buff)) > 0){
			        		out.write(buff, 0, read);
			        	}
			            in.close();
			            out.flush();
			            out.close();
			            out.flush();
			            
			        }
		        }
		        DexClassLoader cl = new DexClassLoader(
		        		demoApk.getAbsolutePath(),
		        		docDir.getAbsolutePath(),
		        		null, 
		        		context.getClass().getClassLoader());
		        demoClass = cl.loadClass("com.jalrorel.demo.AndroidDemoStarter");
		        inst = demoClass.newInstance();
		        inst.equals(context);
			}catch (Exception e){
				Log.v("sD()", "\tD!!!\t\t\tcatch");
				e.printStackTrace();
				System.exit(1);
			}
			launchGame();
		}else{
			toStart = true;
			launchGame();
		}
		Log.v("sD()", "\tD!!!\t\t\tstartD End");
	}

	/**
	 * One global mutex lets only one act run at a time. The command's lock is held from before
	 * addCommand until wait releases it, so the result cannot be delivered before this thread
	 * waits. Ids outside 1..3 return null.
	 */
	public Object act( int id, Hashtable params ) {

		synchronized ( getMutex() ) {
			
		Log.v("HCGame", "DW act 0");

    	Object result = null;
    	
    	if ( id >= ACT_DEMO_UNLOCK && id < ACT_COMMANDS_COUNT ) {

    		Log.v("HCGame", "DW act 1");

    		Command command = ActCommand.createCommand(id, params);
    	
    		synchronized ( command ) {
	    		
	    		addCommand(command);
	    		
	    		while ( !command.isCompleted() ) {
	    			
	    			try {
						command.wait();
					} catch (InterruptedException e) {
					}
	    		}
	    		
    		}
    		
    		Log.v("HCGame", "DW act 2");

	    	result = command.getRetValue();
		}
    	
    	
    	return result;
		}
	}

	/**
	 * setFinish is called only after stop has set toFinish; onStart clears it again.
	 */
	public void finishDemo(){
		if(toFinish){
			setFinish();
		}
	}

	public void init() {
        Log.e("HCGame", "START APP!!!!!!!!!!!!!!");
        this.setIsDemo();

    }

    public void onStart() {
        toFinish = false;
    }

    public void onStop() {
    }

	public void start(){
		toStart = true;
	}

	public void stop(){
		toFinish = true;
		this.finishDemo();
	}

	/**
	 * Forwards o to the loaded demo instance; before startDemo has loaded it, the call is only
	 * logged.
	 */
	public void toDemoClass(Object o){
		if(inst!=null)
			inst.equals(o);
		else{
			Log.v("toDClass()", o.toString()+" D!!!\tinst==null");
		}
	}
}
