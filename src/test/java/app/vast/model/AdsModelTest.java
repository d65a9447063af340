/*
 * Parses fixture strings with XmlTools.parseDocument and checks what AdsModel reads from them. The
 * tests cover which repeated element wins, how text and attributes are trimmed and converted, and
 * what empty or broken XML yields.
 */
package app.vast.model;

import static org.junit.Assert.*;

import app.vast.xml.XmlTools;

import java.math.BigInteger;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AdsModelTest {

	/**
	 * Holds two AdTitles and two VideoClicks, the second with a lowercase clickthrough. It also
	 * holds a non-numeric height and a MediaFile with only apiFramework.
	 */
	private static final String VAST = "<VAST><Ad><InLine><AdTitle>First</AdTitle><AdTitle>\n  Second  \n</AdTitle>"
			+ "<Creatives><Creative><Linear skipoffset=\"00:00:07\"><VideoClicks>"
			+ "<ClickThrough>http://ads/one</ClickThrough><ClickTracking>http://ads/track1</ClickTracking></VideoClicks>"
			+ "<VideoClicks><clickthrough>http://ads/two</clickthrough><ClickTracking><![CDATA[http://ads/track2]]></ClickTracking></VideoClicks>"
			+ "<MediaFiles><MediaFile id=\"m1\" delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"abc\" bitrate=\"800\""
			+ " scalable=\"TRUE\" maintainAspectRatio=\"yes\"> http://ads/m1.mp4 </MediaFile>"
			+ "<MediaFile apiFramework=\"VPAID\"><![CDATA[http://ads/m2.mp4]]></MediaFile></MediaFiles>"
			+ "</Linear></Creative></Creatives></InLine></Ad></VAST>";

	@Test
	public void readsTitleMediaFilesAndClicks() {
		AdsModel model = new AdsModel(XmlTools.parseDocument(VAST));

		// The last AdTitle wins, with its surrounding whitespace and newlines trimmed.
		assertEquals("Second", model.getAdTitle());
		List<MediaFile> files = model.getMediaFiles();
		assertEquals(2, files.size());
		// The value is trimmed. The height "abc" becomes 0, "TRUE" parses as true, and "yes" as
		// false.
		assertEquals("MediaFile [value=http://ads/m1.mp4, id=m1, delivery=progressive, type=video/mp4, bitrate=800, width=640,"
				+ " height=0, scalable=true, maintainAspectRatio=false, apiFramework=null]", files.get(0).toString());
		assertEquals(new BigInteger("800"), files.get(0).bitrate);
		MediaFile bare = files.get(1);
		assertEquals("http://ads/m2.mp4", bare.getValue());
		assertEquals("VPAID", bare.apiFramework);
		// Missing attributes leave the object fields null and the int width at 0.
		assertNull(bare.bitrate);
		assertNull(bare.scalable);
		assertEquals(0, bare.width);

		VideoClicks clicks = model.getVideoClicks();
		// The last VideoClicks supplies clickThrough, and the lowercase tag still matches.
		assertEquals("http://ads/two", clicks.getValue());
		// ClickTracking is collected from both VideoClicks in document order, with CDATA read as
		// text.
		assertEquals(List.of("http://ads/track1", "http://ads/track2"), clicks.clickTracking);
		assertNull(clicks.customClick);
	}

	@Test
	public void badInputGivesNullOrEmpty() {
		// Malformed or null input gives a null Document rather than an exception.
		assertNull(XmlTools.parseDocument("<VAST><Ad>"));
		assertNull(XmlTools.parseDocument(null));
		// a bitrate that is not a number fails the whole list
		AdsModel model = new AdsModel(XmlTools.parseDocument("<VAST><MediaFile bitrate=\"fast\">http://ads/m.mp4</MediaFile></VAST>"));
		assertNull(model.getMediaFiles());
		Document empty = XmlTools.parseDocument("<VAST><AdTitle>  </AdTitle><Ad/></VAST>");
		AdsModel emptyModel = new AdsModel(empty);
		// A whitespace-only title trims to "", not null.
		assertEquals("", emptyModel.getAdTitle());
		assertTrue(emptyModel.getMediaFiles().isEmpty());
		// Without any VideoClicks element, an object is still returned, holding a null value.
		assertNull(emptyModel.getVideoClicks().getValue());
		Node ad = empty.getElementsByTagName("Ad").item(0);
		// An element with no text gives null from getText, while missing attributes and a null
		// node both give "".
		assertNull(XmlTools.getText(ad));
		assertEquals("", XmlTools.getAttribute(ad, "id"));
		assertEquals("", XmlTools.getAttribute(null, "id"));
	}
}
