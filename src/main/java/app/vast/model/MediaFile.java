/*
 * Plain holder for one MediaFile element read by AdsModel.getMediaFiles: value is the element's
 * trimmed text, and the other fields are its attributes.
 */
package app.vast.model;

import java.math.BigInteger;

public class MediaFile {

	public String value;
	public String apiFramework;
	public BigInteger bitrate;
	public String delivery;
	/**
	 * Width and height are 0 when the attribute is absent or not an integer.
	 */
	public int height;
	public String id;
	public Boolean maintainAspectRatio;
	public Boolean scalable;
	public String type;
	public int width;

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "MediaFile [value=" + value + ", id=" + id + ", delivery="
				+ delivery + ", type=" + type + ", bitrate=" + bitrate
				+ ", width=" + width + ", height=" + height + ", scalable="
				+ scalable + ", maintainAspectRatio=" + maintainAspectRatio
				+ ", apiFramework=" + apiFramework + "]";
	}


}
