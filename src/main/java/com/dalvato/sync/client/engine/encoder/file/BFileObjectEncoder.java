/*
 * Turns a file into WBXML File elements for sync, either as a descriptor alone or as a descriptor
 * followed by its body sent in chunks, and decodes incoming file objects through a lazily created
 * BFileObjectParser. Callers set the name, size, date and optional metadata, then call setBody
 * with the stream and a start offset. setAvailableSize picks the length of the next chunk, encode
 * writes it and moves _offset forward, and moreData tells whether another call is needed. The
 * first chunk carries the full header, a resumed chunk (offset above 0) carries a short one, later
 * chunks are raw bytes, and the last chunk closes the elements and both streams. getSize and
 * getEncodedSize count bytes following these same layouts.
 */
package com.dalvato.sync.client.engine.encoder.file;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.IEncoderWriter;
import com.dalvato.sync.client.engine.parser.SyncParserException;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.WbXmlWriter;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * BFileObjectEncoder class
 */
public class BFileObjectEncoder implements IEncoderWriter {

    /**
     * Created by setOutput or by the first decode; getUid, getModified and the file-size getters
     * read from it, so it must exist before they are called.
     */
    private BFileObjectParser _fileObjectParser;

    private String _name;
    private String _modificationDate; 
    /**
     * Size as decimal text; setBody replaces it with the count of bytes still to send.
     */
    private String _stringSize;
    private String _uid;
    /**
     * A value of -1 means the size is unknown: setAvailableSize then changes nothing, and
     * getEncodedSize estimates the header alone.
     */
    private long _size;
    /**
     * Bytes of the body already sent; each encode adds the current chunk length.
     */
    private long _offset;
    private InputStream _inputStream;
    /**
     * True until the first chunk is encoded or decoded; setBody with an offset above 0 clears it.
     */
    private boolean _first = true;
    /**
     * Set by setBody when the offset is above 0 and cleared after one encode; it makes
     * setAvailableSize skip to the offset and encode write the short header.
     */
    private boolean _resume;
    /**
     * Body bytes in the current chunk, as chosen by setAvailableSize.
     */
    private int _availableSize;
    /**
     * Bytes left from _offset to the end of the file, recomputed by each setAvailableSize call.
     */
    private int _streamSize;
    /**
     * UTF-8 byte lengths, 0 when the value is absent; the title, description and tag sizes also
     * decide whether those optional elements are written.
     */
    private int _nameSize;
    private boolean _moreData;
    private String _title;
    private String _description;
    private String _tags;
    private String _publishers;
    private String _transform;
    private int _titleSize;
    private int _descriptionSize;
    private int _tagsSize;

    public static final String CONTENT_VERSION = "1.2";
    public static final String CONTENT_TYPE = "application/vnd.omads-file+wbxml";

    /* Set file's name
     */
    public void setName(String a_Name) {
        _name = a_Name;
        if (_name != null) {
            try {
                // Byte count rather than char count, so "é" counts as 2; the
                // UnsupportedEncodingException that getBytes can throw is an IOException, so this
                // catch covers it.
                _nameSize = _name.getBytes("UTF-8").length;
            } catch (IOException e) {
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.error(e);
                }
            }
        }
    }

    /* Set file's uid
     */    
    public void setUid(String a_Uid) {
        _uid = a_Uid;
    }

    /* Set file's size
     */    
    public void setSize(long a_Size) {
        _size = a_Size;
        _stringSize = Long.toString(_size);
    }

    /* Set file's modification date
     */    
    public void setModificationDate(long a_ModificationDate) {
        _modificationDate = BUtils.dateToUTC(a_ModificationDate);
    }

    /* Set metadata for the file
     * - a_Publishers -> define if you want to publish the file
     * - a_Title -> file title
     * - a_Description -> file description
     * - a_Tags -> file keywords
     * - a_Transform => transformation parameter  
     */    
    public void setMetaData(int a_Publishers, String a_Title, String a_Description, 
            String[] a_Tags, int a_Transform) {
        // Always set, so once setMetaData has run the publishers and transform elements are
        // written, for example "0".
        _publishers = Integer.toString(a_Publishers);
        _transform = Integer.toString(a_Transform);

        // A null or empty title leaves any earlier _title and _titleSize in place; the same holds
        // for the description and the tags.
        if (a_Title != null && a_Title.length() > 0) {
            _title = a_Title;
            try {
                _titleSize = _title.getBytes("UTF-8").length;  // Not length() -> multi-byte characters
            } catch (IOException e) {
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.error(e);
                }
            }
        }
        
        if (a_Description != null && a_Description.length() > 0) {
            _description = a_Description;
            try {
                _descriptionSize = _description.getBytes("UTF-8").length; // Not length() -> multi-byte characters
            } catch (IOException e) {
                BSyncDBLogger.error(e);
            }
        }
        
        if (a_Tags != null && a_Tags.length > 0) {
            // Tags are joined with single spaces, so {"a","b"} becomes "a b".
            _tags = "";
            for (int i=0; i< a_Tags.length; i++) {
                if (i > 0) {
                    _tags = _tags + " ";
                }
                _tags = _tags + a_Tags[i];
            }
            
            try {
                _tagsSize = _tags.getBytes("UTF-8").length;   // Not length() -> multi-byte characters;
            } catch (IOException e) {
                BSyncDBLogger.error(e);
            }
        }
    }
    
    public String getFileName() {
        // Uses the name set locally, or the parsed name when none was set.
        return (_name != null)?_name : _fileObjectParser.getName();
    }
    
    public String getUid() {
        return _fileObjectParser.getUid();
    }
    
    public String getModified() {
        return _fileObjectParser.getModified();
    }

    public long getFileSize() {
        return _fileObjectParser.getSize();
    }
    
    public long getFileSizeReceive() {
        return _fileObjectParser.getSizeReceive();
    }
    
    public long getBodySize() {
        return _fileObjectParser.getBodySize();
    }
    
    public long getOffset() {
        return _offset;
    }

    /* Compute file size
     */
    public long getSize() {
        long size = 0; 
        // Gives 0 unless both a stream and a name are set; _modificationDate must be set too,
        // because its length is read here.
        if (_inputStream != null && _name != null) {
            long streamSize = _size;

            // The document header, whose multi-byte integers are measured with
            // WbXmlWriter.getSize, plus one byte for the File start tag.
            size = 1 + WbXmlWriter.getSize(4610L) + WbXmlWriter.getSize(106L) + WbXmlWriter.getSize(0L) + 1;
            // Each text element costs its byte length plus four bytes, and the Stream element
            // costs the whole file, its length prefix and three bytes; the last byte closes File.
            // A 5-byte name, for example, adds 9.
            size += 1 + 1 + _nameSize + 1 + 1 + 1 + 1 + _modificationDate.length() + 1 + 1 + 1 + 1 + _stringSize.length() + 1 + 1 + 1 + 1 + WbXmlWriter.getSize(streamSize) + streamSize + 1 + 1;

            if (_titleSize > 0) {
                size += 2 + _titleSize + 1 + 1;
            }
            if (_descriptionSize > 0) {
                size += 2 + _descriptionSize + 1 + 1;
            }
            if (_tagsSize > 0) {
                size += 2 + _tagsSize + 1 + 1;
            }
            if (_publishers != null && _publishers.length() > 0) {
                size += 2 + _publishers.length() + 1 + 1;
            }
            if (_transform != null && _transform.length() > 0) {
                size += 2 + _transform.length() + 1 + 1;
            }  
        }
        return size;
    }    

    /* Return data available size
     */
    @Override
    public int getDataSize() {
        return _availableSize;
    }

    /* Initialize file's body
     * - a_InputStream -> input stream
     * - a_Offset -> file offset
     */    
    public void setBody(InputStream a_InputStream, long a_Offset) {
        // Any earlier stream is closed first, so replacing the body does not leave it open.
        closeInput();
        _inputStream = a_InputStream;
        _offset = a_Offset;
        // For example, size 1000 and offset 400 give "600".
        _stringSize = Long.toString(_size - _offset);

        // An offset of 0 leaves _first and _resume as they were.
        if (a_Offset > 0) {
            _resume = true;
            _first = false;
        }
    }

    /* Initialize output stream
     */    
    public void setOutput(OutputStream a_OuputStream) {
        if (_fileObjectParser == null) {
            // The parser is built only once; later setOutput calls only change its output and
            // ignore a new start size.
            _fileObjectParser = new BFileObjectParser(0);
        }
        _fileObjectParser.setOutput(a_OuputStream);
    }
    
    /* Initialize output stream
     */    
    public void setOutput(OutputStream a_OuputStream, long a_StartSize) {
        if (_fileObjectParser == null) {
            _fileObjectParser = new BFileObjectParser(a_StartSize);
        }
        _fileObjectParser.setOutput(a_OuputStream);
    }

    public TOutputStream getOutput() {
        return (_fileObjectParser != null)?_fileObjectParser.getOutput() : null;
    }

    /* Close output stream
     */    
    public void closeOutput() {
        if (_fileObjectParser != null) {
            _fileObjectParser.closeOutput();
        }
    }

    /* Close input stream
     */
    public void closeInput() {
        if (_inputStream != null) {
            try {
                _inputStream.close();
            } catch (IOException e) {
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.error(e);
                }
            }
            _inputStream = null;
        }
    }
    
    /* Close streams
     */    
    public void close() {
        if (AppConfig.DEBUG) {
            BSyncDBLogger.debug("BFileObjectEncoder : close");
        }
        closeOutput();
        closeInput();

        // Cleared so that the next setOutput or decode builds a new parser.
        _fileObjectParser = null;
    }
    
    public boolean moreData() {
        return _moreData;
    }
    
    /* Encode descriptor
     * 
     * <File>
     *  <Name>file name</Name>
     *  <Modified>UTC date</Modified>
     *  <Size>file size</Size>
     *  <Uid>file uid</Uid>
     * </File>
     */
    public byte[] encode() throws SyncException {
        // Descriptor only, with no Stream: Name and Size are always written, Modified and Uid only
        // when set, so the size must have been set by setSize or setBody.
        WbXmlWriter data = new WbXmlWriter(100);
        data.startDocument(3, 4610, false);
        data.startElement(124);
        data.element(125, _name);
        if (_modificationDate != null) {
            data.element(128, _modificationDate);
        }
        data.element(127, _stringSize);
        if (_uid != null) {
            data.element(129, _uid);
        }
        data.endElement(124);
        return data.getData();
    }

    /* Decode descriptor
     */
    public void decode(byte[] a_Data, boolean a_Ignore) throws SyncException {
        if (a_Data == null) {
            return;
        }
        try {
            // The first block is parsed from the start and later blocks resume the same parser; an
            // IOException becomes a SyncException.
            if (_first) {
                if (_fileObjectParser == null) {
                    _fileObjectParser = new BFileObjectParser(0);
                }
                _fileObjectParser.parse(a_Data, a_Ignore);
                _first = false;
            } else {
                _fileObjectParser.resume(a_Data);
            }
        } catch (IOException e) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.error(e);
            }
            throw new SyncException(10);
        }
    }

    public void decode() throws SyncException {
        // Carries on with data the parser already holds, so an earlier decode must have created
        // it.
        _fileObjectParser.resume();
    }

    /* Define data available size
     */    
    public void setAvailableSize(int a_Size) throws SyncException {
        if (_size != -1L) {
            // On a resumed body, the stream is moved forward to _offset before reading; a short
            // skip throws, and an IOException also closes both streams before throwing.
            if (_resume == true) { 
                try {
                    long skipped = _inputStream.skip(_offset);
                    if (skipped != _offset) {
                        if (AppConfig.DEBUG) {
                            BSyncDBLogger.error("Bad skipping  of the file : we want to skip " + _offset + " and we skip " + skipped);
                        }
                        throw new SyncException(14);
                    }
                } catch (IOException e) {
                    BSyncDBLogger.error(e);
                    close();  
                    throw new SyncException(14);
                }
            }
            
            _streamSize = (int) (_size - _offset);
            if (_first == true) {
                // The first chunk gives up name.length() of its budget for the header. With a
                // budget of 1000, a 10-char name and 5000 bytes left, 990 are sent; with 500 left,
                // all 500 are sent.
                if (_streamSize > a_Size - _name.length()) {
                    _availableSize = a_Size - _name.length();
                } else {
                    _availableSize = _streamSize;
                }
            } else {
                if (_streamSize > a_Size) {
                    _availableSize = a_Size;
                } else {
                    _availableSize = _streamSize;
                }
            }
            // For example, size 5000, offset 0 and 990 available leave more data to send.
            if (_offset + _availableSize < _size) {
                _moreData = true;
            } else {
                _moreData = false;
            }
        }
    }

    /* Encode descriptor & body into byte array
     */
    public byte[] encode(int a_Size) throws SyncException {
        // The buffer holds the chunk plus 100 spare bytes; setAvailableSize must run before encode
        // because it fixes the chunk length.
        WbXmlWriter data = new WbXmlWriter(100 + a_Size);
        setAvailableSize(a_Size);
        try {
            encode(data);
        } catch (SyncParserException e) {
            throw new SyncException(9);
        }
        return data.getData(); 
    }
    
    /* Encode and write descriptor & body into a stream
     */
    @Override
    public void encode(WbXmlWriter a_Writer) throws SyncParserException {
        boolean finish = true;
        // Moved forward before writing, so after this call getOffset points past the chunk being
        // written.
        _offset = _offset + _availableSize;
        /**
         * <File>
         * <Name>file name</Name>
         * <Modified>UTC date</Modified>
         * <Size>file size</Size>
         * <Stream>
         * </Stream>
         * </File>
         */
        if (_first == true) {
            // Full header; unlike encode(), Modified is written here without a null check.
            a_Writer.startDocument(3, 4610, false);
            a_Writer.startElement(124);
            a_Writer.element(125, _name);
            a_Writer.element(128, _modificationDate);
            a_Writer.element(127, _stringSize);
            if (_titleSize > 0) {
                a_Writer.element(132, _title);
            }
            if (_descriptionSize > 0) {
                a_Writer.element(133, _description);
            }
            if (_tagsSize > 0) {
                a_Writer.element(134, _tags);
            }
            if (_publishers != null && _publishers.length() > 0) {
                a_Writer.element(135, _publishers);
            }
            if (_transform != null && _transform.length() > 0) {
                a_Writer.element(136, _transform);
            }
            // Announces all remaining bytes (_streamSize) but writes only _availableSize of them
            // now; later chunks add raw bytes.
            a_Writer.element(126, _streamSize, _inputStream, _availableSize);
            finish = true;
        } else {
            if (_resume == true) {
                // A resumed upload sends only Size (the remaining count) and Stream, without name
                // or date.
                a_Writer.startDocument(3, 4610, false);
                a_Writer.startElement(124);
                a_Writer.element(127, _stringSize);
                a_Writer.element(126, _streamSize, _inputStream, _availableSize);
                finish = true;
            } else {
                // Middle chunks are raw bytes with no document framing, so endDocument is skipped.
                a_Writer.writeBytes(_inputStream, _availableSize);
                finish = false;
            }
        }
        // Last chunk: both streams are closed before the end tags are written to the writer.
        if (_moreData == false) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug("BFileObjectEncoder.encode : no more data");
            }
            close();
            // The Stream end tag is written only when this last chunk was a raw continuation, not
            // when it is a first or resumed chunk.
            if (_first == false && _resume == false) {
                a_Writer.endElement(126);
            }
            a_Writer.endElement(124);
        }

        if (finish == true) {
            a_Writer.endDocument();
        }

        // Cleared after writing, so the next call takes the raw-bytes path.
        if (_first == true) {
            _first = false;
        }
        
        if (_resume == true) {
            _resume = false;
        }
    }
    
    /* Return encoded size
     */
    @Override
    public int getEncodedSize() {
        // Estimates the bytes the next encode will produce, so it relies on setAvailableSize
        // having set _availableSize and _streamSize.
        int estimatedsize = 0;
        if (_size == -1L) {
            // With an unknown size, only the header and the name element are counted.
            estimatedsize = 1 + WbXmlWriter.getSize(4610L) + WbXmlWriter.getSize(106L) + WbXmlWriter.getSize(0L) + 1 + 1 + 1 + _nameSize + 1 + 1 + 1;
        } else {
            if (_first == true) {
                estimatedsize = 1 + WbXmlWriter.getSize(4610L) + WbXmlWriter.getSize(106L) + WbXmlWriter.getSize(0L) + 1 + 1 + 1 + _nameSize + 1 + 1 + 1 + 1 + _stringSize.length() + 1 + 1;
                if (_modificationDate != null) {
                    estimatedsize += 2 + _modificationDate.length() + 1 + 1;
                }
                if (_titleSize > 0) {
                    estimatedsize += 2 + _titleSize + 1 + 1;
                }
                if (_descriptionSize > 0) {
                    estimatedsize += 2 + _descriptionSize + 1 + 1;
                }
                if (_tagsSize > 0) {
                    estimatedsize += 2 + _tagsSize + 1 + 1;
                }
                if (_publishers != null && _publishers.length() > 0) {
                    estimatedsize += 2 + _publishers.length() + 1 + 1;
                }
                if (_transform != null && _transform.length() > 0) {
                    estimatedsize += 2 + _transform.length() + 1 + 1;
                }     
                
                if (_inputStream != null) {
                    estimatedsize += 2 + WbXmlWriter.getSize(_streamSize) + _availableSize;
                }
            } else {
                if (_resume == true) {
                    estimatedsize = 1 + WbXmlWriter.getSize(4610L) + WbXmlWriter.getSize(106L) + WbXmlWriter.getSize(0L) + 1 + 1 + 1 + _stringSize.length() + 1 + 1 + 1 + 1 + WbXmlWriter.getSize(_streamSize) + _availableSize;
                } else {
                    // A middle chunk is just its raw bytes, for example 990 for a 990-byte chunk.
                    estimatedsize = _availableSize;
                }
            }
            if (_moreData == false) {
                // Adds the two closing bytes that the last chunk writes.
                estimatedsize += 2;
            }
        } 
        return estimatedsize;
    }
}
