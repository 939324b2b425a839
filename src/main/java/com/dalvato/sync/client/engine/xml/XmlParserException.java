package com.dalvato.sync.client.engine.xml;

/**
 * Exception raised by BXmlParser: 2 the document cannot be opened, 3 it cannot be read or parsed.
 */
public class XmlParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public XmlParserException(int a_ExceptionType, Exception a_Cause) {
		super("XML parser error " + a_ExceptionType, a_Cause);
	}
}
