package vn.com.renlera.idd1714.sax;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the text of each element of a server reply and hands it on when the element ends.
 */
public abstract class ResponseHandler extends DefaultHandler {

	private final StringBuilder mText = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Clearing here and after each end means a parent gets only the text that follows its last
		// child.
		mText.setLength(0);
		// localName is empty when the parser is not namespace-aware, and qName then carries the
		// name.
		onStart(localName.length() == 0 ? qName : localName);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		mText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		onEnd(localName.length() == 0 ? qName : localName, mText.toString().trim());
		mText.setLength(0);
	}

	protected void onStart(String name) {
	}

	protected abstract void onEnd(String name, String text);
}
