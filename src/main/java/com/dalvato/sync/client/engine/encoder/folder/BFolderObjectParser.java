package com.dalvato.sync.client.engine.encoder.folder;

import com.dalvato.sync.client.engine.parser.BSyncMLCommonReader;
import com.dalvato.sync.client.engine.parser.IWbXmlEvent;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.WbXmlParser;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Collects folder fields from WBXML text callbacks. Binary content is ignored.
 */
public class BFolderObjectParser extends BSyncMLCommonReader implements IWbXmlEvent {
    private String _name;

    private String _modificationDate;

    private String _uid;

    private int _count;

    private int _currentTag;

    private WbXmlParser _wbxmlParser;

    /**
     * Default constructor.
     */
    public BFolderObjectParser() {
        super();
        _wbxmlParser = new WbXmlParser(this, SYNCMLENUM.FolderExtension);
    }

    /**
     * Get the folder name
     *
     * @return name
     */
    public String getName() {
        return _name;
    }

    /**
     * Get the modification date
     *
     * @return modification date
     */
    public String getModificationDate() {
        return _modificationDate;
    }

    /**
     * Get the uid
     *
     * @return uid
     */
    public String getUid() {
        return _uid;
    }

    /**
     * Get the count value
     *
     * @return count value
     */
    public int getCount() {
        return _count;
    }

    /**
     * Parse WBXML contents
     *
     * @param a_Data
     *            Input array
     */
    public void parse(final byte[] a_Data) throws IOException {
        try {
            // A null array throws NullPointerException here, before any parsing starts.
            _wbxmlParser.parseBuffer(a_Data, a_Data.length);
        } catch (final IOException ioe) {
            // The error is printed and rethrown so the caller does not treat partial fields as valid.
            ioe.printStackTrace();
            throw ioe;
        }
    }

    /**
     * Start a new tag
     *
     * @param a_tagId
     *            Tag id
     */
    public void start(final int a_tagId) {
        _currentTag = a_tagId;
    }

    /**
     * End a tag
     *
     * @param a_tagId
     *            Tag id
     */
    public void end(final int a_tagId) {
        // Cleared whatever tag closes, so text after a closing tag is not stored under the
        // enclosing tag.
        _currentTag = 0;
    }

    /**
     * Read data for current tag
     *
     * @param a_Data
     *            String data
     * @return always false
     */
    public boolean data(final String a_Data) {
        switch (_currentTag) {
            case 138:
                _name = a_Data;
                break;
            case 139:
                _modificationDate = a_Data;
                break;
            case 140:
                _uid = a_Data;
                break;
            case 141:
                // Non-numeric or out-of-int-range text, such as "3000000000", throws
                // NumberFormatException. Neither this method nor BFolderObjectEncoder.decode
                // catches it.
                _count = Integer.parseInt(a_Data);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public TOutputStream startElement(final int a_Ext, final boolean a_rootExt, final int a_Id,
            final Hashtable a_Attributes) throws IOException {
        final int tag = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
        if (tag != 0) {
            start(tag);
        }
        return null;
    }

    @Override
    public void endElement(final int a_Ext, final int a_Id) throws IOException {
        final int tag = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
        if (tag != 0) {
            end(tag);
        }
    }

    @Override
    public boolean dataElement(final String a_Data) throws IOException {
        // Null or empty text is skipped, leaving the previous field value.
        if (a_Data != null && a_Data.length() > 0) {
            return data(a_Data);
        }
        return false;
    }

    @Override
    public void dataElement(final byte[] a_Data) throws IOException {
    }

    @Override
    public void dataElement(final byte[] a_Data, final int a_Size) throws IOException {
    }
}
