/*
 * Decodes a WBXML file object using the file extension tag table and keeps its text fields: name,
 * uid, modified time, body size and total size. Body bytes are written to the caller's output
 * stream as they arrive, and a running count of received bytes is kept. The parser's callbacks map
 * each element id to a SyncML id, which sets a current tag that decides where the next data goes.
 * Callers set the output, call parse with the first chunk, then call resume with further chunks,
 * and call closeOutput at the end.
 */
package com.dalvato.sync.client.engine.encoder.file;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.parser.BSyncMLCommonReader;
import com.dalvato.sync.client.engine.parser.IWbXmlEvent;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.WbXmlParser;
import com.dalvato.utils.BSyncDBLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

public class BFileObjectParser extends BSyncMLCommonReader implements IWbXmlEvent {
    private String _modified;

    private String _uid;

    /**
     * SyncML id of the element that is open now, or 0 between elements; both data callbacks route
     * their data by it.
     */
    private int _currentTag;

    private String _name;

    private long _bodySize;

    /**
     * When true, body bytes are dropped while text fields are still read; parse sets it,
     * resume(byte[]) clears it, and resume() leaves it as it is.
     */
    private boolean _ignore;

    private TOutputStream _currentOutput;

    private WbXmlParser _wbxmlParser;

    /**
     * Constructor.
     *
     * @param a_StartSize
     *            Initial received size
     */
    public BFileObjectParser(final long a_StartSize) {
        super();
        _wbxmlParser = new WbXmlParser(this, SYNCMLENUM.FileExtension);
        _currentOutput = new TOutputStream();
        // The count starts from bytes already received, so it carries on across a restart: a start
        // of 4096 followed by 1000 written bytes gives getSizeReceive 5096.
        _currentOutput.currentSize = a_StartSize;
    }

    public String getName() {
        return _name;
    }

    public long getSize() {
        // Stays 0 until text under tag 127 has been parsed.
        return _currentOutput.totalSize;
    }

    public long getSizeReceive() {
        return _currentOutput.currentSize;
    }

    public long getBodySize() {
        return _bodySize;
    }

    public String getUid() {
        return _uid;
    }

    public String getModified() {
        return _modified;
    }

    public void setOutput(final OutputStream a_OuputStream) {
        _currentOutput.outputStream = a_OuputStream;
    }

    public TOutputStream getOutput() {
        return _currentOutput;
    }

    public void closeOutput() {
        if (_currentOutput.outputStream != null) {
            try {
                _currentOutput.outputStream.close();
            } catch (final IOException e) {
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.error(e);
                }
            }
            // The stream is dropped and the count reset even when close fails, so a later
            // setOutput starts counting from zero.
            _currentOutput.outputStream = null;
            _currentOutput.currentSize = 0;
        }
    }

    public void parse(final byte[] a_Data, final boolean a_Ignore) throws IOException {
        _ignore = a_Ignore;
        try {
            // Parser IOExceptions are logged in debug builds and rethrown, so the caller does not
            // take a partly written file as received.
            _wbxmlParser.parseBuffer(a_Data, a_Data.length);
        } catch (final IOException ioe) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.error(ioe);
            }
            throw ioe;
        }
    }

    public void resume(final byte[] a_Data) throws IOException {
        _ignore = false;
        try {
            _wbxmlParser.resume(a_Data);
        } catch (final IOException ioe) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.error(ioe);
            }
            throw ioe;
        }
    }

    public void resume() {
        try {
            // Unlike the other entry points, errors here are only logged in debug builds and are
            // not passed on to the caller.
            _wbxmlParser.resume();
        } catch (final IOException ioe) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.error(ioe);
            }
        }
    }

    /**
     * Start tag callback function
     *
     * @param a_tagId
     *            Tag Id
     */
    public void start(final int a_tagId) {
        _currentTag = a_tagId;
    }

    /**
     * End tag callback function
     *
     * @param a_tagId
     *            Tag Id
     */
    public void end(final int a_tagId) {
        // Clears the current tag whatever id closes, so text after a nested closing tag goes to no
        // field.
        _currentTag = 0;
    }

    /**
     * Data callback function
     *
     * @param a_Data
     *            Content data
     */
    public boolean data(final String a_Data) {
        switch (_currentTag) {
            case 125:
                _name = a_Data;
                break;
            case 129:
                _uid = a_Data;
                break;
            case 128:
                _modified = a_Data;
                break;
            case 131:
                // Non-numeric text throws NumberFormatException, which is not an IOException, so
                // parse passes it on without logging it.
                _bodySize = Long.parseLong(a_Data);
                break;
            case 127:
                _currentOutput.totalSize = Long.parseLong(a_Data);
                // Only the total-size case returns true to the parser.
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public TOutputStream startElement(final int a_Ext, final boolean a_rootExt, final int a_Id,
            final Hashtable a_Attributes) throws IOException {
        final int tag = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
        // An id of 0 means the element has no mapping, and the current tag is left unchanged.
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
        // Empty text is never passed on, so a field keeps its earlier value.
        if (a_Data != null && a_Data.length() > 0) {
            return data(a_Data);
        }
        return false;
    }

    @Override
    public void dataElement(final byte[] a_Data) throws IOException {
        if (a_Data != null && a_Data.length > 0 && !_ignore) {
            switch (_currentTag) {
                case 126:
                    // setOutput must have been called before body bytes under tag 126 arrive.
                    _currentOutput.outputStream.write(a_Data);
                    _currentOutput.currentSize += a_Data.length;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void dataElement(final byte[] a_Data, final int a_Size) throws IOException {
        if (a_Data != null && a_Data.length > 0 && !_ignore) {
            switch (_currentTag) {
                case 126:
                    // The guard checks the array length, but a_Size sets both the bytes written
                    // and the amount added to the count.
                    _currentOutput.outputStream.write(a_Data, 0, a_Size);
                    _currentOutput.currentSize += a_Size;
                    break;
                default:
                    break;
            }
        }
    }
}
