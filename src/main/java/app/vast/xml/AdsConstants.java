/*
 * The static is shared by all ads, so a read sees the last value written.
 */
package app.vast.xml;

public class AdsConstants {

	/**
	 * Seconds before an ad may be skipped. showAd replaces it with the skipoffset of the ad it
	 * shows.
	 */
	public static long defaultSkipOffset = 5;
}
