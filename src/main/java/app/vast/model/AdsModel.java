/*
 * Reads ad data out of a parsed ad document with XPath queries over the whole DOM: the title, each
 * media file with its attributes, and the click URLs. Each getter rebuilds its result from the
 * document, except the media files, which are cached. Text goes through XmlTools.getText. The
 * three query getters log and return null when a query or a conversion throws, so callers must
 * handle null as well as empty results.
 */
package app.vast.model;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import app.vast.xml.XmlTools;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdsModel implements Serializable {

	public static String logTag = "AdsModel";

	public transient Document document;
	public String path = "";
	/**
	 * Keeps the last title found, and is returned unchanged when the document has no AdTitle
	 * element.
	 */
	public String adTitle = "";
	/**
	 * Cache filled by getMediaFiles; while it is non-empty the document is not queried again.
	 */
	public List<MediaFile> mediaFiles = new CopyOnWriteArrayList<MediaFile>();

	public AdsModel(Document document) {
		this.document = document;
	}

	/**
	 * Cuts the stored path at its last dot, writes the result back to the field and returns it, so
	 * each call climbs one more level: "a.b.c" gives "a.b", then "a", then "a" again once no dot
	 * is left.
	 */
	public String getParentPath() {
		if (path.contains(".")) {
			// drop everything from the last dot on
			path = path.substring(0, path.lastIndexOf("."));
		}
		return path;
	}

	public String getAdTitle() {
		AdsLog.debug(logTag, "getAdsTitles");
		XPath xPath = XPathFactory.newInstance().newXPath();
		try {
			// The // query matches AdTitle elements at any depth, and the loop overwrites adTitle
			// each time, so with two titles the second one wins.
			NodeList nodes = (NodeList) xPath.evaluate("//AdTitle", document, XPathConstants.NODESET);
			if (nodes != null) {
				for (int i = 0; i < nodes.getLength(); ++i) {
					adTitle = XmlTools.getText(nodes.item(i));
				}
			}
		} catch (Exception e) {
			AdsLog.error(logTag, e.getMessage(), e);
			return null;
		}
		return adTitle;
	}

	public List<MediaFile> getMediaFiles() {
		// A document without MediaFile elements yields an empty list, so the query runs again on
		// every call.
		if (this.mediaFiles == null || this.mediaFiles.isEmpty()) {
			AdsLog.debug(logTag, "getMediaFiles");
			ArrayList<MediaFile> mediaFiles = new ArrayList<MediaFile>();
			MediaFile mediaFile;
			XPath xPath = XPathFactory.newInstance().newXPath();
			try {
				NodeList mediaFileNodes = (NodeList) xPath
						.evaluate("//MediaFile", document, XPathConstants.NODESET);
				if (mediaFileNodes != null) {
					for (int i = 0; i < mediaFileNodes.getLength(); ++i) {
						mediaFile = new MediaFile();
						// INFO get attributes
						Node current = mediaFileNodes.item(i);
						NamedNodeMap attributes = current.getAttributes();
						Node apiFrameworkNode = attributes
								.getNamedItem("apiFramework");
						mediaFile.apiFramework = apiFrameworkNode == null ? null
								: apiFrameworkNode.getNodeValue();
						Node bitrateNode = attributes.getNamedItem("bitrate");
						// A bitrate that is not an integer throws NumberFormatException here; it
						// reaches the outer catch, and the whole method returns null instead of
						// skipping that one file.
						mediaFile.bitrate = bitrateNode == null ? null
								: new BigInteger(bitrateNode
										.getNodeValue());
						Node deliveryNode = attributes.getNamedItem("delivery");
						mediaFile.delivery = deliveryNode == null ? null
								: deliveryNode.getNodeValue();
						Node heightNode = attributes.getNamedItem("height");

						// a missing or malformed height becomes 0
						int height = 0;
						try {
							height = Integer.parseInt(heightNode.getNodeValue());
						} catch (Exception e) {
							height = 0;
						}

						mediaFile.height = height;

						Node idNode = attributes.getNamedItem("id");
						mediaFile.id = idNode == null ? null : idNode
								.getNodeValue();
						Node maintainAspectRatioNode = attributes
								.getNamedItem("maintainAspectRatio");
						// Boolean.valueOf gives true only for "true" in any letter case, so any
						// other present value, such as "1", becomes false, while an absent
						// attribute stays null.
						mediaFile.maintainAspectRatio = maintainAspectRatioNode == null ? null
								: Boolean.valueOf(maintainAspectRatioNode
										.getNodeValue());
						Node scalableNode = attributes.getNamedItem("scalable");
						mediaFile.scalable = scalableNode == null ? null
								: Boolean.valueOf(scalableNode
										.getNodeValue());
						Node mediaTypeNode = attributes.getNamedItem("type");
						mediaFile.type = mediaTypeNode == null ? null
								: mediaTypeNode.getNodeValue();
						Node widthNode = attributes.getNamedItem("width");

						// a missing or malformed width becomes 0
						int width = 0;
						try {
							width = Integer.parseInt(widthNode.getNodeValue());
						} catch (Exception e) {
							width = 0;
						}

						mediaFile.width = width;
						// INFO get text
						mediaFile.value = XmlTools.getText(current);
						mediaFiles.add(mediaFile);
					}
				}
			} catch (Exception e) {
				AdsLog.error(logTag, e.getMessage(), e);
				return null;
			}
			if (mediaFiles != null && this.mediaFiles == null) {
				this.mediaFiles = new CopyOnWriteArrayList<MediaFile>();
			}
			this.mediaFiles = mediaFiles;
		}
		return this.mediaFiles;
	}

	/**
	 * Merges every VideoClicks element in the document into one object: ClickTracking and
	 * CustomClick texts accumulate across all of them in document order, while ClickThrough keeps
	 * only the last one seen.
	 */
	public VideoClicks getVideoClicks() {
		AdsLog.debug(logTag, "getVideoClicks");
		VideoClicks videoClicks = new VideoClicks();
		String nodeName;
		Node current;
		XPath xPath = XPathFactory.newInstance().newXPath();
		try {
			NodeList videoClickNodes = (NodeList) xPath.evaluate(
					"//VideoClicks", document, XPathConstants.NODESET);
			if (videoClickNodes != null) {
				for (int i = 0; i < videoClickNodes.getLength(); ++i) {
					NodeList children = videoClickNodes.item(i)
							.getChildNodes();
					for (int j = 0; j < children.getLength(); ++j) {
						current = children.item(j);
						nodeName = current.getNodeName();
						if (nodeName.equalsIgnoreCase("ClickTracking")) {
							String textValue = XmlTools.getText(current);
							// The lists are created lazily, so they stay null, not empty, when the
							// document has no such element.
							if (videoClicks.clickTracking == null) {
								videoClicks.clickTracking = new ArrayList<String>();
							}
							videoClicks.clickTracking.add(textValue);
						} else if (nodeName.equalsIgnoreCase("ClickThrough")) {
							videoClicks.clickThrough = XmlTools.getText(current);
						} else if (nodeName.equalsIgnoreCase("CustomClick")) {
							String textValue = XmlTools.getText(current);
							if (videoClicks.customClick == null) {
								videoClicks.customClick = new ArrayList<String>();
							}
							videoClicks.customClick.add(textValue);
						}
					}
				}
			} else {
				return videoClicks;
			}
		} catch (Exception e) {
			AdsLog.error(logTag, e.getMessage(), e);
			return null;
		}
		return videoClicks;
	}

}
