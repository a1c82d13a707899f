/*
 * Builds the string table from SAX events: each string start tag takes its name as the key, the
 * text events add to the value, and the next end tag stores both.
 */
package za.co.pelvarel.util;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.symerex.vcc.MVCClientApplication;

/**
 * SAX handler for values/strings.xml (&lt;string name="key"&gt;value&lt;/string&gt;). It fills a new
 * XMLData on MVCClientApplication.main.xml_data.
 */
public class XMLHandler extends DefaultHandler {
	private String key = null;
	private StringBuilder value = new StringBuilder();

	@Override
	public void startDocument() {
		MVCClientApplication.main.xml_data = new XMLData();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Both qName and localName are tried, since a parser may leave one of them empty depending
		// on namespace handling.
		if ("string".equals(qName) || "string".equals(localName)) {
			key = attributes.getValue("name");
			value.setLength(0);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (key != null) {
			// The text of one element can arrive in several calls, so it is appended.
			value.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (key != null) {
			// A string element with no text stores an empty value; one with no name attribute
			// leaves key null and is skipped.
			MVCClientApplication.main.xml_data.getValues().add(value.toString());
			MVCClientApplication.main.xml_data.getKeys().add(key);
			key = null;
		}
	}
}
