package app.crash.reporter;

/**
 * Base class for crash reporters. A single shared instance receives the reports passed to
 * {@link #report(Throwable, String, String)}.
 */
public abstract class CrashReporter {
    /**
     * Shared instance used by report(); while it is null, reports are silently dropped.
     */
    public static CrashReporter instance;

    public Thread.UncaughtExceptionHandler defaultHandler;
    public boolean enabled = true;
    
    /**
     * Installs this crash reporter.
     */
    public abstract void install();

    /**
     * Sends a crash report.
     *
     * @param context context with crash report data.
     */
    public abstract void sendReport(CrashContext context, boolean force);

    /**
     * Saves crash data.
     *
     * @param context context with crash report data.
     */
    public abstract void saveReport(CrashContext context, String reportId, String message);

    /**
     * Logs the given exception.
     *
     * @param e             the exception to log.
     * @param level         the log level.
     * @param tag           the tag or the category name under which the exception will be logged.
     * @param message       message to add to the log entry.
     */
    public abstract void logError(Throwable e, int level, String tag, String message);
	
    /**
     * Passes the exception to the shared instance, if one is set, with level 1.
     *
     * @param throwable     the exception to report.
     * @param tag           the tag or the category name under which the exception will be logged.
     * @param message       message to add to crash report.
     */
    public static void report(Throwable throwable, String tag, String message) {
        // Reads the static field once into a local, so the null check and the call see the same
        // reference even if another thread changes instance in between.
        CrashReporter reporter = instance;
        if(reporter != null) {
            // Level is always 1 here; the enabled flag is not checked, so any filtering is up to
            // the logError implementation.
            reporter.logError(throwable, 1, tag, message);
        }
    }

}
