package com.dalvato.sync.client.engine.parser;

/**
 * An object that writes its own encoded form into a message (a chunk of a large object).
 */
public interface IEncoderWriter {

    /**
     * @return the number of bytes of data the next encode writes
     */
    int getDataSize();

    /**
     * @return the exact number of bytes the next encode writes, markup included
     */
    int getEncodedSize();

    /**
     * Writes the object, or its next chunk, at the position of the writer.
     */
    void encode(WbXmlWriter a_Writer) throws SyncParserException;
}
