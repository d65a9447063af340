/*
 * getValue returns only clickThrough, so VideoClicks without a ClickThrough yields null.
 */
package app.vast.model;

import java.util.List;

/**
 * The VideoClicks of an ad. The lists stay null until their first entry.
 */
public class VideoClicks {

	public String clickThrough;
	public List<String> clickTracking;
	public List<String> customClick;

	public String getValue() {
		return clickThrough;
	}
}
