package fr.torralio.android.common;

import android.util.Xml;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers for pull parsing. Each one starts from the parser's current event, and each
 * documents where it leaves the parser.
 */
public class XmlUtils {

	/**
	 * Forwards every call to the wrapped parser unchanged, except nextText(). The wrapped parser
	 * stays reachable as mParser, so a subclass can override single calls.
	 */
	static class DelegatingXmlPullParser
				implements	XmlPullParser
	{
		protected final XmlPullParser	mParser;

		public DelegatingXmlPullParser(XmlPullParser parser)
		{
			mParser  = parser;
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#defineEntityReplacementText(java.lang.String, java.lang.String)
		 */
		public void defineEntityReplacementText(String entityName,
				String replacementText) throws XmlPullParserException {
			mParser.defineEntityReplacementText(entityName, replacementText);
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getAttributeCount()
		 */
		public int getAttributeCount() {
			return mParser.getAttributeCount();
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getAttributeName(int)
		 */
		public String getAttributeName(int index) {
			return mParser.getAttributeName(index);
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getAttributeNamespace(int)
		 */
		public String getAttributeNamespace(int index) {
			return mParser.getAttributeNamespace(index);
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getAttributePrefix(int)
		 */
		public String getAttributePrefix(int index) {
			return mParser.getAttributePrefix(index);
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getAttributeType(int)
		 */
		public String getAttributeType(int index) {
			return mParser.getAttributeType(index);
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getAttributeValue(int)
		 */
		public String getAttributeValue(int index) {
			return mParser.getAttributeValue(index);
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getColumnNumber()
		 */
		public int getColumnNumber() {
			return mParser.getColumnNumber();
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getDepth()
		 */
		public int getDepth() {
			return mParser.getDepth();
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getEventType()
		 */
		public int getEventType() throws XmlPullParserException {
			return mParser.getEventType();
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getFeature(java.lang.String)
		 */
		public boolean getFeature(String name) {
			return mParser.getFeature(name);
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getInputEncoding()
		 */
		public String getInputEncoding() {
			return mParser.getInputEncoding();
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getLineNumber()
		 */
		public int getLineNumber() {
			return mParser.getLineNumber();
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getName()
		 */
		public String getName() {
			return mParser.getName();
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getNamespace()
		 */
		public String getNamespace() {
			return mParser.getNamespace();
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getNamespace(java.lang.String)
		 */
		public String getNamespace(String prefix) {
			return mParser.getNamespace(prefix);
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getNamespaceCount(int)
		 */
		public int getNamespaceCount(int depth) throws XmlPullParserException {
			return mParser.getNamespaceCount(depth);
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getNamespacePrefix(int)
		 */
		public String getNamespacePrefix(int pos) throws XmlPullParserException {
			return mParser.getNamespacePrefix(pos);
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getNamespaceUri(int)
		 */
		public String getNamespaceUri(int pos) throws XmlPullParserException {
			return mParser.getNamespaceUri(pos);
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getPositionDescription()
		 */
		public String getPositionDescription() {
			return mParser.getPositionDescription();
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getPrefix()
		 */
		public String getPrefix() {
			return mParser.getPrefix();
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getProperty(java.lang.String)
		 */
		public Object getProperty(String name) {
			return mParser.getProperty(name);
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getText()
		 */
		public String getText() {
			return mParser.getText();
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getTextCharacters(int[])
		 */
		public char[] getTextCharacters(int[] holderForStartAndLength) {
			return mParser.getTextCharacters(holderForStartAndLength);
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#isAttributeDefault(int)
		 */
		public boolean isAttributeDefault(int index) {
			return mParser.isAttributeDefault(index);
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#isEmptyElementTag()
		 */
		public boolean isEmptyElementTag() throws XmlPullParserException {
			return mParser.isEmptyElementTag();
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#isWhitespace()
		 */
		public boolean isWhitespace() throws XmlPullParserException {
			return mParser.isWhitespace();
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#next()
		 */
		public int next() throws XmlPullParserException, IOException {
			return mParser.next();
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#nextTag()
		 */
		public int nextTag() throws XmlPullParserException, IOException {
			return mParser.nextTag();
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#nextText()
		 */
		public String nextText() throws XmlPullParserException, IOException {

			String text = mParser.nextText();
			// After reading the text, the caller should be left on an end tag. If the wrapped
			// parser stopped anywhere else, one nextTag() moves it on. That call skips whitespace
			// and throws if the next event is not a tag.
			int eventType = mParser.getEventType();
			if (eventType != END_TAG) {
				mParser.nextTag();   // skip and eat the END_TAG.
			}
			return text;
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#nextToken()
		 */
		public int nextToken() throws XmlPullParserException, IOException {
			return mParser.nextToken();
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#require(int, java.lang.String, java.lang.String)
		 */
		public void require(int type, String namespace, String name)
				throws XmlPullParserException, IOException {
			mParser.require(type, namespace, name);
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#setFeature(java.lang.String, boolean)
		 */
		public void setFeature(String name, boolean state)
				throws XmlPullParserException {
			mParser.setFeature(name, state);
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#setInput(java.io.InputStream, java.lang.String)
		 */
		public void setInput(InputStream is, String inputEncoding)
				throws XmlPullParserException {
			mParser.setInput(is, inputEncoding);
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#setInput(java.io.Reader)
		 */
		public void setInput(Reader in) throws XmlPullParserException {
			mParser.setInput(in);
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#setProperty(java.lang.String, java.lang.Object)
		 */
		public void setProperty(String name, Object value)
				throws XmlPullParserException {
			mParser.setProperty(name, value);
		}

		/* (non-Javadoc)
		 * @see org.xmlpull.v1.XmlPullParser#getAttributeValue(java.lang.String, java.lang.String)
		 */
		public String getAttributeValue(String namespace, String name) {
			return mParser.getAttributeValue(namespace, name);
		}
	}

	// Creates an Android pull parser with namespace processing turned off,
	// wrapped in a delegate whose nextText() also consumes the end tag.
	public static XmlPullParser createPullParser()
		throws	XmlPullParserException
	{
		XmlPullParser parser = android.util.Xml.newPullParser();
		// With namespace processing off, element names keep their prefix as written and
		// getNamespace() returns an empty string. Any require() call made with a namespace has to
		// allow for that.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		// Callers get the wrapper, not the bare parser, so nextText() behaves as the wrapper
		// defines it.
		return new DelegatingXmlPullParser(parser);
	}

	/**
	 * Return true if the parser is at a start tag; throws an EOFException at the end of the document.
	 */
	public static boolean isAtStartTag(XmlPullParser parser)
		throws IOException, XmlPullParserException
	{
		// Only reads the current event; the parser is not advanced.
		int eventType = parser.getEventType();
		if (eventType == XmlPullParser.END_DOCUMENT) {
			throw new EOFException();
		}
		return eventType == XmlPullParser.START_TAG;
	}

	/**
	 * Precondition: the parser is on a START_TAG. On return it sits on the matching END_TAG, not
	 * past it. depth counts the elements still open relative to the starting one. Example:
	 * <a><b/></a> gives START b (2), END b (1), END a (0, stop). A document that ends before the
	 * matching tag raises an EOFException.
	 */
	public static void skipCurrentSubtree(XmlPullParser parser)
		throws XmlPullParserException, IOException
	{	// Skips the current element together with all of its children

		// The check runs before any event is consumed, so a wrong call leaves the parser where it
		// was.
		if (parser.getEventType() != XmlPullParser.START_TAG) throw new IllegalStateException();

		int depth = 1;
		int eventType;
		boolean walking = true;
		while (walking)
		{
			eventType = parser.next();
			switch (eventType) {
				case XmlPullParser.END_DOCUMENT:
					throw new EOFException();

				case XmlPullParser.START_TAG:
					depth++;
					break;

				case XmlPullParser.END_TAG:
					depth--;
					// The loop stops on the event that brings depth back to zero. That event is
					// the matching end tag.
					walking = (depth != 0);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Reads the next text element wrapped in an element with name according to the parameters.
	 * @param parser A reference to the XML PULL PARSER
	 * @param localName The name of the expected element
	 * @param uri The namespace URI of the expected element
	 * @return The read string, empty string if no characters have been read.
	 * @throws java.io.IOException
	 * @throws org.xmlpull.v1.XmlPullParserException
	 *
	 */
	public static String readTextElement(XmlPullParser parser,
										 String localName,
										 String uri)
			throws IOException, XmlPullParserException
	{

		// A null uri is not checked. A non-empty uri cannot match on a parser from
		// createPullParser(), because that parser reports an empty namespace.
		parser.require(XmlPullParser.START_TAG, uri, localName);

		String value = "";

		// <a></a> goes straight to END_TAG, so the result stays "". <a>x</a> reads "x", and
		// nextTag() then moves to the end tag. A child element in place of text fails the final
		// require().
		int eventType = parser.next();
		if (eventType == XmlPullParser.TEXT) {
			value = parser.getText();
			parser.nextTag();
		}

		// Guarantees the parser ends on the matching end tag, ready for the caller's next next()
		// or nextTag().
		parser.require(XmlPullParser.END_TAG, uri, localName);

		return value;
	}

	/**
	 * Reads the next text element.
	 * @param parser A reference to the XML pull parser
	 * @return The read string, empty string if no character have been read
	 * @throws java.io.IOException
	 * @throws org.xmlpull.v1.XmlPullParserException
	 *
	 */
	public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		// The current event is not checked. One event is always consumed. If that event is not
		// TEXT, "" is returned and the parser is left on it, even when it is a start tag.
		String value = "";

		int eventType = parser.next();
		if (eventType == XmlPullParser.TEXT) {
			value = parser.getText();
			parser.nextTag();
		}
		return value;
	}
}
