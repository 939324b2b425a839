/*
 * Wraps a SAX XMLReader that has external general and parameter entities turned off, and relays
 * its parse events to an IXmlEvent. Each parse method feeds the same reader and wraps I/O or SAX
 * failures in XmlParserException. Code 2 is used for a missing file and code 3 for read or parse
 * errors. Text is gathered in one shared buffer that startElement clears. endElement sends any
 * gathered text through dataElement before calling endElement.
 */
package com.dalvato.sync.client.engine.xml;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.XMLReader;

/**
 * This class manage the XML parsing
 */
public class BXmlParser implements ContentHandler {

    /** This class manage the XML reader */
    private XMLReader _xmlReader;

    /** The class which manage the events on the XML */
    private IXmlEvent _xmlEvent;

    /** This classe keep the data of the XML file */
    private StringBuffer _xmlContent;

    /** Constructor */
    public BXmlParser(IXmlEvent a_FileXmlEvent) {
        try {
            _xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            // Do not resolve external entities
            _xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            _xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (Exception se) {
            se.printStackTrace();
        }
        // Registers this object as the handler, so every SAX callback during any later parse is
        // routed through the methods below.
        _xmlReader.setContentHandler(this);
        _xmlEvent = a_FileXmlEvent;
    }

    /** Modify the object which manage XML parser events */
    public void setXmlEvent(IXmlEvent a_FileXmlEvent) {
        // The reader keeps this instance as its handler, so swapping the target here redirects the
        // events of the next parse without rebuilding the reader.
        _xmlEvent = a_FileXmlEvent;
    }

    /** Parse the file */
    public void parseFile(String a_FileName)
      throws XmlParserException {
        InputStream file;
        try {
            file = new FileInputStream(a_FileName);
        }
        catch (java.io.FileNotFoundException ex) {
            throw new XmlParserException(2, ex);
        }
        try {
            _xmlReader.parse(new InputSource(file));
        }
        catch (java.io.IOException ex) {
            throw new XmlParserException(3, ex);
        }
        catch (org.xml.sax.SAXException ex) {
            throw new XmlParserException(3, ex);
        }
        finally {
            // Runs whether parsing succeeded or failed, so the file is always closed; an error
            // while closing is ignored so it cannot hide the parse exception.
            try {
                file.close();
            }
            catch (java.io.IOException ex) {
            }
        }
    }

    /** Parse the xml content */
    public void parseBuffer(byte[] a_Buffer)
      throws XmlParserException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(a_Buffer);
        try {
          // The parser reads raw bytes here, so the character encoding comes from the XML
          // declaration or byte order mark.
          _xmlReader.parse(new InputSource(inputStream));
        }
        catch (java.io.IOException ex) {
            if (AppConfig.DEBUG) BSyncDBLogger.error(ex);
            throw new XmlParserException(3, ex);
        }
        catch (org.xml.sax.SAXException ex) {
            if (AppConfig.DEBUG) BSyncDBLogger.error(ex);
            throw new XmlParserException(3, ex);
        }
    }

    /** Parse the xml content */
	public void parseStream(InputStream a_Stream)
			throws XmlParserException {
		try {
			// The caller owns this stream; it is not closed here.
			_xmlReader.parse(new InputSource(a_Stream));
		} catch (java.io.IOException ex) {
			if (AppConfig.DEBUG)
				BSyncDBLogger.error(ex);
			throw new XmlParserException(3, ex);
		} catch (org.xml.sax.SAXException ex) {
			if (AppConfig.DEBUG)
				BSyncDBLogger.error(ex);
			throw new XmlParserException(3, ex);
		}
	}

    /**
     * SAX may split one element's text across several calls, so each chunk is appended rather than
     * replacing the buffer.
     */
    public void characters(char[] a_Ch, int a_Start, int a_Length) {
        if (_xmlContent == null) {
            _xmlContent = new StringBuffer();
        }

        // When a chunk begins with '\n' right after a '\r' in the same array, each leading '\n' is
        // written as "\r\n". For example, with "a\r\n\nb", start 2 and length 3, this appends
        // "\r\n\r\n" and then "b". The a_Start > 0 test keeps the look-back inside the array.
        if ((a_Start > 0) && (a_Ch[a_Start] == '\n') && (a_Ch[a_Start - 1] == '\r')) {
            while ((a_Length > 0) && (a_Ch[a_Start] == '\n')) {
                _xmlContent.append("\r\n");
                a_Start++;
                a_Length--;
            }
        }

        if (a_Length > 0) {
            _xmlContent.append(a_Ch, a_Start, a_Length);
        }
    }
 
    /**
     * Notifies the end of the document
     */
    public void endDocument() {
    }

    public void endElement(String a_NamespaceURI, String a_LocalName, String a_qName) {
        // Only non-empty text is reported, so an element with no text gets no dataElement call.
        // Clearing the buffer keeps that text from being reported again at the parent's end.
        if (_xmlContent != null && _xmlContent.length() > 0) {
            _xmlEvent.dataElement(_xmlContent.toString());
            _xmlContent.delete(0, _xmlContent.length());
        }

        _xmlEvent.endElement(a_qName);
    }

    public void endPrefixMapping(String a_Prefix) {
    }

    /**
     * Whitespace that the parser reports as ignorable never reaches the buffer.
     */
    public void ignorableWhitespace(char[] a_Ch, int a_Start, int a_Length) {
    }

    public void processingInstruction(String a_Target, String a_Data) {
    }

    public void setDocumentLocator(Locator a_Locator) {
    }

    public void skippedEntity(String a_Name) {
    }

    public void startDocument() {
    }

    /**
     * 
     * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(
            String a_NamespaceURI,
            String a_LocalName,
            String a_qName,
            Attributes a_Atts) {

        // Attributes are keyed by local name (or by qualified name when no local name is
        // reported), so a later attribute with the same key replaces an earlier one.
        HashMap<String, String> map = new HashMap<String, String>(a_Atts.getLength());

        for (int i = 0; i < a_Atts.getLength(); i++) {
            String uri = a_Atts.getLocalName(i);
            if (uri == null || uri.length() == 0) {
                uri = a_Atts.getQName(i);
            }
            String value = a_Atts.getValue(i);
            map.put(uri, value);
        }

        // Deletes the String Buffer content
        if (_xmlContent != null) {
            // Any parent text gathered before this child starts is dropped, so a parent with mixed
            // content only reports the text that follows its last child.
            _xmlContent.delete(0, _xmlContent.length());
        }

        _xmlEvent.startElement(a_qName, map);
    }

    public void startPrefixMapping(String a_Prefix, String a_Uri) {
    }
}
