/*
 * Decodes one WBXML feed payload into the TEvent passed to the constructor, field by field. parse
 * hands the bytes to a WbXmlParser that calls back into this object: startElement and endElement
 * translate the extension and tag pair into a tag id and set or clear the inherited current tag,
 * and dataElement passes each non-empty text value to data, which stores it in the field chosen by
 * that tag. Event types are translated between the server's numbering and the client's by two
 * static maps that are inverses of each other.
 */
package com.dalvato.service.event;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.BSyncMLCommonReader;
import com.dalvato.sync.client.engine.parser.IWbXmlEvent;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.WbXmlParser;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.IOException;
import java.util.Hashtable;

public class BFeedObjectParser extends BSyncMLCommonReader implements IWbXmlEvent {

    // ======================================================================================================
    // Constant

    public static final int SERVER_TYPE_SYSTEM              = 1;
    /**
     * Server type codes; the client numbering differs for 6, 7 and 8 and for 9 to 12, see the
     * conversion methods.
     */
    public static final int SERVER_TYPE_PLACE               = 2;
    public static final int SERVER_TYPE_ACTIVITY            = 3;
    public static final int SERVER_TYPE_REMINDER            = 4;
    public static final int SERVER_TYPE_INTRODUCE           = 5;
    public static final int SERVER_TYPE_INVITATION          = 7;
    public static final int SERVER_TYPE_DISCOVER            = 6;
    public static final int SERVER_TYPE_COMMENT             = 8;
    public static final int SERVER_TYPE_CALL                = 9;
    public static final int SERVER_TYPE_SMS                 = 10;
    public static final int SERVER_TYPE_MESSAGE_APP         = 11;
    public static final int SERVER_TYPE_IM                  = 12;

    // ======================================================================================================
    // Attribute(s)

    private WbXmlParser _wbxmlParser = new WbXmlParser(this, SYNCMLENUM.FeedExtension);
    private TEvent _item;

    // ======================================================================================================
    // Ctor

    public BFeedObjectParser(TEvent a_Item) {
        this._item = a_Item;
    }

    // ======================================================================================================
    // Methods

    public TEvent getItem() {
        return _item;
    }

    public void close() {

    }

    public void parse(byte[] a_Data) throws SyncException {
        try {
            // Parses the whole array in one pass; a null array throws NullPointerException before
            // the parser runs.
            _wbxmlParser.parseBuffer(a_Data, a_Data.length);
        } catch (IOException ioe) {
            if (AppConfig.DEBUG)
                BSyncDBLogger.error(ioe);
            // Read failures are logged in debug builds and surfaced to the connector as a
            // SyncException.
            throw new SyncException(10);
        }
    }
    
    public void start(int a_tagId) {
        _currentTag = a_tagId;
    }

    public void end(int a_tagId) {
        // Clearing the tag on every end means text between elements falls to the default case and
        // is ignored.
        _currentTag = 0;
    }

    // case values are the feed extension tag ids
    public boolean data(final String a_Data) {
        // Numeric fields use parseInt or parseLong, so a non-numeric value throws
        // NumberFormatException out of parse; unknown tags are ignored.
        switch (_currentTag) {
        case 187:
            // Stored in client numbering, for example server 9 becomes client 100.
            _item.Type = convertServerTypeToClientType(Integer.parseInt(a_Data));
            break;
        case 188:
            _item.Read = Integer.parseInt(a_Data);
            break;
        case 189:
            _item.Status = Integer.parseInt(a_Data);
            break;
        case 190:
            _item.Priority = Integer.parseInt(a_Data);
            break;
        case 191:
            _item.Begin = BUtils.UTCToDate(a_Data).getTime();
            break;
        case 192:
            _item.End = BUtils.UTCToDate(a_Data).getTime();
            break;
        case 193:
            _item.ContactGUID = Long.parseLong(a_Data);
            break;
        case 194:
            _item.Msisdn = a_Data;
            break;
        case 195:
            _item.Data = a_Data;
            break;
        case 196:
            _item.Modified = BUtils.UTCToDate(a_Data).getTime();
            break;
        case 197:
            _item.Created = BUtils.UTCToDate(a_Data).getTime();
            break;
        case 198:
            _item.ExId = Long.parseLong(a_Data);
            break;
        case 199:
            _item.XmppId = a_Data;
            break;
        case 200:
            _item.LParam = Long.parseLong(a_Data);
            break;
        case 201:
            _item.sService = a_Data;
            break;

        default:
            break;
        }
        // Always returns false whichever tag was handled.
        return false;
    }

    public TOutputStream startElement(int a_Ext, boolean a_rootExt, int a_Id, Hashtable a_Attributes) throws IOException {
        // A tag id of 0 is not forwarded, so unknown elements leave the current tag unchanged.
        int tagId = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
        if (tagId != 0) {
            start(tagId);
        }
        return null;
    }

    public void endElement(int a_Ext, int a_Id) throws IOException {
        int tagId = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
        if (tagId != 0) {
            end(tagId);
        }
    }

    public boolean dataElement(String a_Data) throws IOException {
        // Null or empty text is dropped, so an empty element never reaches the number parsing in
        // data.
        if ((a_Data == null) || (a_Data.length() <= 0))
            return false;
        return data(a_Data);
    }

    public void dataElement(byte[] a_Data) throws IOException {
        if ((a_Data == null) || (a_Data.length <= 0))
            return;
        // Binary content leaves the item unchanged for every tag.
        switch (_currentTag) {
        case 195:

            break;
        default:
            break;
        }
    }

    public void dataElement(byte[] a_Data, int a_Size) throws IOException {

    }

    /**
     * Server types 1 to 5 keep their value, 6, 7 and 8 become 7, 8 and 6, and 9 to 12 become 100
     * to 103; any other value gives -1.
     */
    public static int convertServerTypeToClientType(int a_ServerType) {
        int iRet = -1;
        switch (a_ServerType) {
        case SERVER_TYPE_SYSTEM:
            iRet = 1;
            break;
        case SERVER_TYPE_PLACE:
            iRet = 2;
            break;
        case SERVER_TYPE_ACTIVITY:
            iRet = 3;
            break;
        case SERVER_TYPE_REMINDER:
            iRet = 4;
            break;
        case SERVER_TYPE_INTRODUCE:
            iRet = 5;
            break;
        case SERVER_TYPE_INVITATION:
            iRet = 8;
            break;
        case SERVER_TYPE_DISCOVER:
            iRet = 7;
            break;
        case SERVER_TYPE_COMMENT:
            iRet = 6;
            break;
        case SERVER_TYPE_CALL:
            iRet = 100;
            break;
        case SERVER_TYPE_SMS:
            iRet = 101;
            break;
        case SERVER_TYPE_MESSAGE_APP:
            iRet = 102;
            break;
        case SERVER_TYPE_IM:
            iRet = 103;
            break;
        default:
            break;
        }
        return iRet;
    }

    /**
     * Inverse of the server to client mapping, so each of the twelve types round-trips unchanged,
     * for example client 6 gives server 8 and back; unknown values give -1.
     */
    public static int convertClientTypeToServerType(int a_ClientType) {
        int iRet = -1;

        switch (a_ClientType) {
        case 1:
            iRet = SERVER_TYPE_SYSTEM;
            break;
        case 2:
            iRet = SERVER_TYPE_PLACE;
            break;
        case 3:
            iRet = SERVER_TYPE_ACTIVITY;
            break;
        case 4:
            iRet = SERVER_TYPE_REMINDER;
            break;
        case 5:
            iRet = SERVER_TYPE_INTRODUCE;
            break;
        case 8:
            iRet = SERVER_TYPE_INVITATION;
            break;
        case 7:
            iRet = SERVER_TYPE_DISCOVER;
            break;
        case 6:
            iRet = SERVER_TYPE_COMMENT;
            break;
        case 100:
            iRet = SERVER_TYPE_CALL;
            break;
        case 101:
            iRet = SERVER_TYPE_SMS;
            break;
        case 102:
            iRet = SERVER_TYPE_MESSAGE_APP;
            break;
        case 103:
            iRet = SERVER_TYPE_IM;
            break;
        default:
            break;
        }
        return iRet;
    }

}
