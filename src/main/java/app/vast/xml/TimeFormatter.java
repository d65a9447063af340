/*
 * Locale.US keeps the digits ASCII, and hours do not wrap at 24, so 90000 seconds gives
 * "25:00:00".
 */
package app.vast.xml;

import java.util.Locale;

public class TimeFormatter {

	/**
	 * Formats whole seconds as HH:MM:SS, e.g. 67 gives "00:01:07", the form of a VMAP timeOffset
	 * without its fraction.
	 */
	public static String format(int seconds) {
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
