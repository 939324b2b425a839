package com.dalvato.sync.client.engine.parser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Push parser of WBXML documents: it hands tags, strings and opaque data to an IWbXmlEvent as it
 * reads them. It pauses when dataElement(String) returns true and goes on with resume(). A buffer
 * may end anywhere, inside an OPAQUE too: resume(byte[]) goes on with the next bytes.
 */
public class WbXmlParser {

    private static final int SWITCH_PAGE = 0x00;
    private static final int END = 0x01;
    private static final int ENTITY = 0x02;
    private static final int STR_I = 0x03;
    private static final int STR_T = 0x83;
    private static final int OPAQUE = 0xC3;

    /**
     * An attribute of a tag: its start token and its value.
     */
    public static class Attribute {
        public int Id;
        public String Value;
    }

    /** The buffer ends inside a token: wait for the next bytes */
    private static class NeedMoreData extends IOException {
        private static final long serialVersionUID = 1L;
    }

    private static final NeedMoreData NEED_MORE_DATA = new NeedMoreData();

    private final IWbXmlEvent _event;
    private final int _rootExt;

    private byte[] _data;
    private int _pos;
    private int _len;

    private boolean _headerRead;
    private byte[] _stringTable;
    private int _page;
    private long _opaqueLeft;
    private boolean _paused;

    /** Open elements: extension and token of each */
    private int[] _open = new int[32];
    private int _openCount;

    public WbXmlParser(IWbXmlEvent a_Event, int a_Extension) {
        _event = a_Event;
        _rootExt = a_Extension;
    }

    /**
     * Parses a new document from the first a_Len bytes of a_Data.
     */
    public void parseBuffer(byte[] a_Data, int a_Len) throws IOException {
        _headerRead = false;
        _page = 0;
        _opaqueLeft = 0;
        _openCount = 0;
        _data = a_Data;
        _pos = 0;
        _len = a_Len;
        parse();
    }

    /**
     * Goes on with the rest of the current buffer after a pause.
     */
    public void resume() throws IOException {
        parse();
    }

    /**
     * Goes on with the next bytes of the document.
     */
    public void resume(byte[] a_Data) throws IOException {
        if (_data != null && _pos < _len) {
            byte[] data = Arrays.copyOfRange(_data, _pos, _len + a_Data.length);
            System.arraycopy(a_Data, 0, data, _len - _pos, a_Data.length);
            _data = data;
        } else {
            _data = a_Data;
        }
        _len = _data.length;
        _pos = 0;
        parse();
    }

    private void parse() throws IOException {
        _paused = false;
        while (!_paused) {
            int mark = _pos;
            try {
                if (!_headerRead) {
                    readHeader();
                    _headerRead = true;
                } else if (_opaqueLeft > 0) {
                    int n = (int) Math.min(_opaqueLeft, _len - _pos);
                    if (n == 0) {
                        return;
                    }
                    _opaqueLeft -= n;
                    _pos += n;
                    _event.dataElement(Arrays.copyOfRange(_data, mark, mark + n));
                } else if (_pos >= _len) {
                    return;
                } else {
                    readToken();
                }
            } catch (NeedMoreData e) {
                _pos = mark;
                return;
            }
        }
    }

    private void readHeader() throws IOException {
        readByte(); // version
        if (readInt() == 0) {
            readInt(); // public id given in the string table
        }
        readInt(); // charset: UTF-8 is assumed
        int length = readInt();
        need(length);
        _stringTable = Arrays.copyOfRange(_data, _pos, _pos + length);
        _pos += length;
    }

    private void readToken() throws IOException {
        int token = readByte();
        switch (token) {
            case SWITCH_PAGE:
                _page = readByte();
                break;
            case END:
                if (_openCount > 0) {
                    _openCount -= 2;
                    _event.endElement(_open[_openCount], _open[_openCount + 1]);
                }
                break;
            case ENTITY:
                text(String.valueOf((char) readInt()));
                break;
            case STR_I:
                text(readString());
                break;
            case STR_T:
                text(tableString(readInt()));
                break;
            case OPAQUE:
                _opaqueLeft = readInt();
                break;
            default:
                Hashtable<Integer, Attribute> attributes = null;
                if ((token & 0x80) != 0) {
                    attributes = readAttributes();
                }
                int ext = _rootExt + _page;
                int id = token & 0x3F;
                _event.startElement(ext, ext == _rootExt, id, attributes);
                if ((token & 0x40) != 0) {
                    if (_openCount == _open.length) {
                        _open = Arrays.copyOf(_open, _openCount * 2);
                    }
                    _open[_openCount++] = ext;
                    _open[_openCount++] = id;
                } else {
                    _event.endElement(ext, id);
                }
                break;
        }
    }

    private void text(String a_Text) throws IOException {
        if (_event.dataElement(a_Text)) {
            _paused = true;
        }
    }

    private Hashtable<Integer, Attribute> readAttributes() throws IOException {
        Hashtable<Integer, Attribute> attributes = new Hashtable<Integer, Attribute>();
        Attribute attribute = null;
        int token = readByte();
        while (token != END) {
            if (token == SWITCH_PAGE) {
                readByte();
            } else if (token == STR_I || token == STR_T) {
                String value = (token == STR_I) ? readString() : tableString(readInt());
                if (attribute != null) {
                    attribute.Value = (attribute.Value == null) ? value : attribute.Value + value;
                }
            } else if (token == ENTITY) {
                readInt();
            } else if (token < 0x80) {
                attribute = new Attribute();
                attribute.Id = token;
                attributes.put(token, attribute);
            }
            token = readByte();
        }
        return attributes;
    }

    private void need(int a_Count) throws NeedMoreData {
        if (_pos + a_Count > _len) {
            throw NEED_MORE_DATA;
        }
    }

    private int readByte() throws NeedMoreData {
        need(1);
        return _data[_pos++] & 0xFF;
    }

    private int readInt() throws IOException {
        int value = 0;
        int b;
        do {
            b = readByte();
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    private String readString() throws IOException {
        int end = _pos;
        while (end < _len && _data[end] != 0) {
            end++;
        }
        need(end - _pos + 1);
        String value = utf8(_data, _pos, end);
        _pos = end + 1;
        return value;
    }

    private String tableString(int a_Offset) throws IOException {
        int end = a_Offset;
        while (end < _stringTable.length && _stringTable[end] != 0) {
            end++;
        }
        return utf8(_stringTable, a_Offset, end);
    }

    private static String utf8(byte[] a_Data, int a_Start, int a_End) throws UnsupportedEncodingException {
        return new String(a_Data, a_Start, a_End - a_Start, "UTF-8");
    }
}
