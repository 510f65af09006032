/*
 * Stand-in for Android's native (Expat) SAX parser behind android.util.Xml.parse(String,
 * ContentHandler), which Robolectric does not have: the JDK's SAX parser, namespace-aware like
 * Android's, so handlers get their localName.
 */
package valrarix.host;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@Implements(android.util.Xml.class)
public class ShadowXml {
	@Implementation
	protected static void parse(String xml, ContentHandler handler) throws SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(new StringReader(xml)));
		} catch (IOException | ParserConfigurationException e) {
			// Android turns an IOException into an AssertionError; this stub throws SAXException
			// instead.
			throw new SAXException(e);
		}
	}
}
