/*
 * Callback contract for a WBXML parser: startElement for each opening tag, with its code page and
 * attributes, then data calls for the content, then endElement when the tag closes.
 */
package com.dalvato.sync.client.engine.parser;

import java.io.IOException;
import java.util.Hashtable;

public interface IWbXmlEvent {

    abstract TOutputStream startElement(int a_Name, boolean a_Unique, int a_CodePage, Hashtable<Integer, WbXmlParser.Attribute> a_AttrHash) throws IOException;

    abstract void endElement(int a_Name, int a_CodePage) throws IOException;

    abstract void dataElement(byte[] a_Data) throws IOException;

    abstract void dataElement(byte[] a_Data, int a_Len) throws IOException;
    abstract boolean dataElement(String a_Data) throws IOException;
}
