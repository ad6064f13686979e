/*
 * Installs a process-wide handler that logs uncaught exceptions, prints their stack trace, runs an
 * optional exit callback and then ends the process.
 */
package ui_Controller.ui_StartMode;

import GeneralFunction.Logger;
import GeneralFunction.callback.ExitCallback;

import android.content.Context;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private Context context=null;
	private ExitCallback exitCallback=null;
	
	
	/**
	 * Private, so instances come only from install.
	 */
	private CrashHandler(Context context,ExitCallback exitCallback) {
		this.exitCallback=exitCallback;
		this.context=context;
	}

	/**
	 * Set the default Exception handler.
	 */
	public static void install(Context context,ExitCallback exitCallback) {
		Thread.UncaughtExceptionHandler handler=new CrashHandler(context,exitCallback);
		// Replaces any earlier default handler for threads without their own.
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}
	
	//On uncaught exception
	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		Logger.log("UI_UncaughtException", "FATAL uncaughtException!",0);
		e.printStackTrace();
		if(exitCallback!=null){
			// Marks the callback as exiting before asking it to exit.
			exitCallback.setExiting(true);
			exitCallback.exit();}
		// Runs whether or not a callback was given.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}
}
