/*
 * Process-wide uncaught-exception hook kept as a lazily created singleton. install() must be
 * called to put it in front of whatever default handler already existed. When enabled, each
 * crash's stack trace is rendered to text and logged, and the exception is then passed on to the
 * saved handler if there is one.
 */
package unnamed;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
	
	private static CrashReporter instance;
	
	private boolean enabled = false;
	private Thread.UncaughtExceptionHandler previousHandler;

	public static CrashReporter getInstance() {
		if (instance == null)
			instance = new CrashReporter();
		return instance;
	}
	
	public final void setEnabled(boolean enabled){
		this.enabled = enabled;
	}
	
	public final void install(){
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public final void uncaughtException(Thread t, Throwable e) {
		if (e != null && enabled){
		    StringWriter sw = new StringWriter();
		    PrintWriter pw = new PrintWriter(sw);
		    e.printStackTrace(pw);
		    pw.flush();
            pw.close();
		    AppLogger.log("obretor_crash", sw.toString());
		}
		
		// Forwarding keeps whatever the earlier handler did with the crash; without it, the crash
		// would end here after only being logged.
		if (previousHandler != null){
			previousHandler.uncaughtException(t, e);
		}
	}
}
