package com.dalvato.sync.client.engine.encoder.folder;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.WbXmlWriter;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.IOException;

/**
 * Holds one folder's metadata and converts it to and from WBXML of CONTENT_TYPE.
 */
public class BFolderObjectEncoder {
    public static final String CONTENT_TYPE = "application/vnd.omads-folder+wbxml"; //$NON-NLS-1$

    public static final String CONTENT_VERSION = "1.2"; //$NON-NLS-1$

    private String _name;

    private String _modificationDate;

    private String _uid;

    private int _count;

    /**
     * Get the folder name
     *
     * @return name
     */
    public String getName() {
        return _name;
    }

    /**
     * Set the folder name
     *
     * @param a_Name
     *            Name
     */
    public void setName(final String a_Name) {
        _name = a_Name;
    }

    /**
     * Get the modification date
     *
     * @return modification date
     */
    public long getModificationDate() {
        // The date is stored as a UTC string and converted to epoch milliseconds on each read.
        return BUtils.UTCToDate(_modificationDate).getTime();
    }

    /**
     * Set the modification date
     *
     * @param a_ModificationDate
     *            Modification date
     */
    public void setModificationDate(final long a_ModificationDate) {
        _modificationDate = BUtils.dateToUTC(a_ModificationDate);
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
     * Set the uid
     *
     * @param a_Uid
     *            uid
     */
    public void setUid(final String a_Uid) {
        _uid = a_Uid;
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
     * Decode the binary data
     *
     * @param a_Data
     *            Input array
     */
    public void decode(final byte[] a_Data) throws SyncException {
        // Null input leaves every field unchanged and throws nothing.
        if (a_Data != null) {
            try {
                BFolderObjectParser parser = new BFolderObjectParser();
                parser.parse(a_Data);
                _name = parser.getName();
                _modificationDate = parser.getModificationDate();
                _uid = parser.getUid();
                _count = parser.getCount();
            } catch (IOException e) {
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.debug(e);
                }
                // An IOException is reported to callers as SyncException code 10.
                throw new SyncException(10);
            }
        }
    }

    /**
     * Encode data to array
     *
     * @return array
     */
    public byte[] encode() {
        WbXmlWriter writer = new WbXmlWriter(100);
        writer.startDocument(4,
                4612, false);
        writer.startElement(137);

        // Name and count are always written. Date and uid are written only when set.
        writer.element(138, _name);

        if (_modificationDate != null) {
            writer.element(139, _modificationDate);
        }

        if (_uid != null) {
            writer.element(140, _uid);
        }

        // Written as decimal text, for example 3 becomes "3", which the parser reads back with
        // Integer.parseInt.
        writer.element(141, Integer.toString(_count));

        // Closes the root element opened above, and must stay the last element written.
        writer.endElement(137);
        return writer.getData();
    }
}
