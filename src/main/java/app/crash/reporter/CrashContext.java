package app.crash.reporter;

/**
 * The crash report data that {@link CrashReporter#sendReport} and {@link CrashReporter#saveReport}
 * receive.
 */
public class CrashContext {
}
