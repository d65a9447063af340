/*
 * Static XML helpers: parseDocument turns a string into a DOM, and getText and getAttribute read
 * values from its nodes; AdsModel reads all its text through getText.
 */
package app.vast.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import app.vast.model.AdsLog;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlTools {

	public static String logTag = "XmlTools";

	/**
	 * Logs and returns null when the string cannot be parsed, including a null xmlStr, since the
	 * StringReader constructor throws on it.
	 */
	public static Document parseDocument(String xmlStr) {
		AdsLog.debug(logTag, "stringToDocument");
		Document doc = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
				// the parser does not support these features
			}
			DocumentBuilder db = factory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xmlStr));
			doc = db.parse(is);
		} catch (Exception e) {
			AdsLog.error(logTag, e.getMessage(), e);
		}
		return doc;
	}

	// first non-blank character data of the node's children; every child is taken as character data
	public static String getText(Node node) {
		NodeList children = node.getChildNodes();
		String value = null;
		// When every child is blank, the loop ends with the last trimmed value, an empty string; a
		// node with no children returns null. A child that is an element throws
		// ClassCastException.
		for (int i = 0; i < children.getLength(); ++i) {
			value = ((CharacterData) children.item(i)).getData().trim();
			if (value.length() != 0) {
				break;
			}
		}
		return value;
	}

	public static String getAttribute(Node node, String attributeName) {
		String textValue = "";
		// Returns an empty string, never null, when the node is null or lacks the attribute.
		if (node != null) {
			Node attr = node.getAttributes().getNamedItem(attributeName);
			if (attr != null) {
				textValue = attr.getNodeValue();
			}
		}
		return textValue;
	}
}
