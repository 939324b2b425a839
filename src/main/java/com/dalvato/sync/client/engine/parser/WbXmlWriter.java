package com.dalvato.sync.client.engine.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Writes WBXML documents (WBXML 1.2, UTF-8, no string table) into a growing buffer. Tags are
 * given by their SYNCMLENUM ids. A document may be written inside another one (the data of an
 * OPAQUE): startDocument and endDocument then bracket it and the enclosing document goes on.
 */
public class WbXmlWriter {

    private static final int SWITCH_PAGE = 0x00;
    private static final int END = 0x01;
    private static final int STR_I = 0x03;
    private static final int OPAQUE = 0xC3;
    private static final int CONTENT = 0x40;
    private static final int UTF8 = 106;

    private byte[] _buffer;
    private int _size;

    /** Extension and code page of the document being written */
    private int _rootExt;
    private int _page;

    /** Open elements; each document owns the part above its base */
    private int[] _open = new int[16];
    private int _openCount;
    private int _openBase;

    /** Saved state of the enclosing documents: ext, page, base */
    private int[] _documents = new int[12];
    private int _documentCount;

    public WbXmlWriter(int a_Capacity) {
        _buffer = new byte[Math.max(a_Capacity, 16)];
    }

    /**
     * Writes the header of a document.
     *
     * @param a_Reset
     *            true empties the buffer first; false writes the document where the buffer ends
     */
    public void startDocument(int a_Extension, int a_PublicId, boolean a_Reset) {
        if (a_Reset) {
            _size = 0;
            _openCount = 0;
            _openBase = 0;
            _documentCount = 0;
        }
        if (_documentCount == _documents.length) {
            _documents = Arrays.copyOf(_documents, _documentCount * 2);
        }
        _documents[_documentCount++] = _rootExt;
        _documents[_documentCount++] = _page;
        _documents[_documentCount++] = _openBase;
        _rootExt = a_Extension;
        _page = 0;
        _openBase = _openCount;
        write(0x02);
        writeInt(a_PublicId);
        writeInt(UTF8);
        writeInt(0);
    }

    /**
     * Ends a document without closing its open elements: a large object goes on in the next
     * chunk. The enclosing document, if any, goes on.
     */
    public void endDocument() {
        _openCount = _openBase;
        if (_documentCount > 0) {
            _openBase = _documents[--_documentCount];
            _page = _documents[--_documentCount];
            _rootExt = _documents[--_documentCount];
        }
    }

    public void startElement(int a_Id) {
        tag(a_Id, CONTENT);
        if (_openCount == _open.length) {
            _open = Arrays.copyOf(_open, _openCount * 2);
        }
        _open[_openCount++] = a_Id;
    }

    /**
     * Closes the element, and the elements still open inside it. An element this document did
     * not open (one of a previous chunk) gets its END alone.
     */
    public void endElement(int a_Id) {
        int i = _openCount - 1;
        while (i >= _openBase && _open[i] != a_Id) {
            i--;
        }
        if (i < _openBase) {
            write(END);
        } else {
            while (_openCount > i) {
                write(END);
                _openCount--;
            }
        }
    }

    /** An empty element */
    public void element(int a_Id) {
        tag(a_Id, 0);
    }

    /** An element holding a string; nothing is written for null */
    public void element(int a_Id, String a_Value) {
        if (a_Value != null) {
            tag(a_Id, CONTENT);
            write(STR_I);
            try {
                write(a_Value.getBytes("UTF-8"), 0, a_Value.getBytes("UTF-8").length);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            write(0);
            write(END);
        }
    }

    /** An element holding bytes (OPAQUE); nothing is written for null */
    public void element(int a_Id, byte[] a_Value) {
        if (a_Value != null) {
            tag(a_Id, CONTENT);
            write(OPAQUE);
            writeInt(a_Value.length);
            write(a_Value, 0, a_Value.length);
            write(END);
        }
    }

    /**
     * Opens an element holding a_TotalSize bytes (OPAQUE) and writes the first a_ChunkSize of
     * them from the stream; the element stays open for the following chunks.
     */
    public void element(int a_Id, long a_TotalSize, InputStream a_Input, int a_ChunkSize) throws SyncParserException {
        startElement(a_Id);
        write(OPAQUE);
        writeInt(a_TotalSize);
        writeBytes(a_Input, a_ChunkSize);
    }

    /**
     * Copies a_Size bytes of the stream (the data of an open OPAQUE).
     */
    public void writeBytes(InputStream a_Input, int a_Size) throws SyncParserException {
        ensure(a_Size);
        try {
            int read = 0;
            while (read < a_Size) {
                int n = a_Input.read(_buffer, _size + read, a_Size - read);
                if (n < 0) {
                    throw new SyncParserException(SyncParserException.ITEM_ACCESS_ERROR);
                }
                read += n;
            }
            _size += a_Size;
        } catch (IOException e) {
            throw new SyncParserException(SyncParserException.ITEM_ACCESS_ERROR);
        }
    }

    public byte[] getData() {
        return Arrays.copyOf(_buffer, _size);
    }

    public int getSize() {
        return _size;
    }

    /**
     * Drops what was written past a_Size (a command that did not fit).
     */
    public void setSize(int a_Size) {
        _size = a_Size;
        // The page in force at that point is not known: the next tag switches again
        _page = -1;
    }

    /**
     * @return the length of a_Value written as a WBXML multi-byte integer
     */
    public static int getSize(long a_Value) {
        int size = 1;
        while ((a_Value >>>= 7) != 0) {
            size++;
        }
        return size;
    }

    private void tag(int a_Id, int a_Flags) {
        int page = 0;
        int token = SYNCMLENUM.TagTable.getWbxml(_rootExt, a_Id);
        if (token < 0 && _rootExt == SYNCMLENUM.SyncMLExtension) {
            page = 1;
            token = SYNCMLENUM.TagTable.getWbxml(SYNCMLENUM.MetInfExtension, a_Id);
        }
        if (token < 0) {
            throw new IllegalArgumentException("Tag " + a_Id + " unknown in extension " + _rootExt);
        }
        if (page != _page) {
            write(SWITCH_PAGE);
            write(page);
            _page = page;
        }
        write(token | a_Flags);
    }

    private void writeInt(long a_Value) {
        int n = getSize(a_Value);
        for (int i = n - 1; i >= 0; i--) {
            write((int) ((a_Value >>> (7 * i)) & 0x7F) | (i > 0 ? 0x80 : 0));
        }
    }

    private void write(int a_Byte) {
        ensure(1);
        _buffer[_size++] = (byte) a_Byte;
    }

    private void write(byte[] a_Data, int a_Offset, int a_Length) {
        ensure(a_Length);
        System.arraycopy(a_Data, a_Offset, _buffer, _size, a_Length);
        _size += a_Length;
    }

    private void ensure(int a_More) {
        if (_size + a_More > _buffer.length) {
            _buffer = Arrays.copyOf(_buffer, Math.max(_buffer.length * 2, _size + a_More));
        }
    }
}
