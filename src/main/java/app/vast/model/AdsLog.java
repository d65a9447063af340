/*
 * All four entry points end in the three-argument log, so one check of enabled governs them all.
 */
package app.vast.model;

/**
 * Prints "tag : message" to standard output while enabled is set, with the stack trace of a
 * Throwable when one is given.
 */
public class AdsLog {

	public static boolean enabled = false;

	public static void debug(String tag, String message) {
		log(tag, message);
	}

	public static void log(String tag, String message) {
		log(tag, message, null);
	}

	public static void log(String tag, String message, Throwable e) {
		// enabled is read on every call, so changing it takes effect at once; while it is false
		// nothing prints, not even the Throwable.
		if (enabled) {
			System.out.println(tag + " : " + message);
			if (e != null) {
				e.printStackTrace(System.out);
			}
		}
	}

	public static void error(String tag, String message, Throwable e) {
		log(tag, message, e);
	}
}
