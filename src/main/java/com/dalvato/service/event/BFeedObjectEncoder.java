package com.dalvato.service.event;

import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.WbXmlWriter;
import com.dalvato.utils.BUtils;

/**
 * Writes a TEvent as a WBXML feed document ("application/dalvato-feed+wbxml"), the one
 * BFeedObjectParser reads back: a Feed element holding one element per field, ids 187 to 201 of
 * the feed extension.
 */
public class BFeedObjectEncoder {

    /** Public id of the feed document, next to the SMS document's 4613 */
    private static final int FEED_PUBLIC_ID = 4614;

    private TEvent _item;

    public BFeedObjectEncoder(TEvent a_Item) {
        _item = a_Item;
    }

    /**
     * A field is written only when it is set (a date or number of 0, a GUID of -1 or 0, a null
     * string count as absent), so the parser leaves the default value of a new TEvent for it.
     */
    public byte[] encode(boolean a_Partial) throws SyncException {
        WbXmlWriter writer = new WbXmlWriter(100);

        writer.startDocument(SYNCMLENUM.FeedExtension, FEED_PUBLIC_ID, false);

        // Feed
        writer.startElement(186);

        // The type travels in server numbering, the other numbers as they are
        writer.element(187, Integer.toString(BFeedObjectParser.convertClientTypeToServerType(_item.Type)));
        writer.element(188, Integer.toString(_item.Read));
        writer.element(189, Integer.toString(_item.Status));
        writer.element(190, Integer.toString(_item.Priority));
        date(writer, 191, _item.Begin);
        date(writer, 192, _item.End);
        if (_item.ContactGUID > 0)
            writer.element(193, Long.toString(_item.ContactGUID));
        writer.element(194, _item.Msisdn);
        writer.element(195, _item.Data);
        date(writer, 196, _item.Modified);
        date(writer, 197, _item.Created);
        if (_item.ExId != 0)
            writer.element(198, Long.toString(_item.ExId));
        writer.element(199, _item.XmppId);
        if (_item.LParam != 0)
            writer.element(200, Long.toString(_item.LParam));
        writer.element(201, _item.sService);

        writer.endElement(186);

        writer.endDocument();

        return writer.getData();
    }

    private static void date(WbXmlWriter a_Writer, int a_Id, long a_Date) {
        if (a_Date != 0)
            a_Writer.element(a_Id, BUtils.dateToUTC(a_Date));
    }
}
