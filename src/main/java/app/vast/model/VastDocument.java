/*
 * Holds the parsed DOM Document in a public field that is set by the constructor and can be
 * reassigned.
 */
package app.vast.model;

import org.w3c.dom.Document;

/**
 * A parsed VAST or VMAP response, read element by element.
 */
public class VastDocument {

	public Document document;

	public VastDocument(Document document) {
		this.document = document;
	}
}
