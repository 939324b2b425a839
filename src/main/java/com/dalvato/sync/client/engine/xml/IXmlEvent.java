package com.dalvato.sync.client.engine.xml;

import java.util.Map;

/**
 * The manager of the XML events 
 */
public interface IXmlEvent {
    /** Is called at the start of the an XML tag */
    void startElement(String qName, Map<String, String> attList);

    /** Is called at the end of the an XML tag */
    void endElement(String qName);

    /** Is called with the text content of an XML tag */
    void dataElement(String data);
}
