package com.dalvato.sync.client.engine.parser;

import com.dalvato.sync.client.engine.parser.SYNCMLENUM.MetInf;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM.SyncML;

/**
 * Writes a SyncML 1.2 message in WBXML: startMessage (SyncHdr), the commands, endMessage.
 * Status, Results and the commands of a Sync throw SyncParserException BUFFER_FULL, and are left
 * out, when the message would pass its maximum size; getFreeSize tells the room left.
 */
public class BSyncMLWriter {

    /** Room kept for the end of the message: END of Sync, SyncBody and SyncML, Final, a page switch */
    private static final int END_RESERVE = 8;

    private WbXmlWriter _wbxml;
    private int _maxBufferSize;
    private boolean _noEndMessage;

    public BSyncMLWriter(int a_MaxBufferSize) {
        _maxBufferSize = a_MaxBufferSize;
        _wbxml = new WbXmlWriter(a_MaxBufferSize);
    }

    public void setMaxBufferSize(int a_MaxBufferSize) {
        _maxBufferSize = a_MaxBufferSize;
    }

    /**
     * Writes into the given writer; null empties the message.
     */
    public void setOutput(WbXmlWriter a_Writer) {
        _wbxml = (a_Writer != null) ? a_Writer : new WbXmlWriter(_maxBufferSize);
    }

    public byte[] getData() {
        return _wbxml.getData();
    }

    public int getSize() {
        return _wbxml.getSize();
    }

    /**
     * @return the bytes a command may still take, its markup included
     */
    public int getFreeSize() {
        return _maxBufferSize - _wbxml.getSize() - END_RESERVE;
    }

    /**
     * Starts a new message with its SyncHdr and opens the SyncBody.
     *
     * @param a_NoEndMessage
     *            endMessage leaves SyncBody and SyncML open
     */
    public void startMessage(TSyncHeader a_Header, boolean a_NoEndMessage) {
        _noEndMessage = a_NoEndMessage;
        _wbxml.startDocument(SYNCMLENUM.SyncMLExtension, SYNCMLENUM.SYNCML_12_PUBLIC_ID, true);
        _wbxml.startElement(SyncML.SyncML);
        _wbxml.startElement(SyncML.SyncHdr);
        _wbxml.element(SyncML.VerDTD, a_Header.VersionDtd);
        _wbxml.element(SyncML.VerProto, a_Header.VersionProto);
        _wbxml.element(SyncML.SessionID, a_Header.SessionId);
        _wbxml.element(SyncML.MsgID, Integer.toString(a_Header.MsgId));
        sourceTarget(SyncML.Target, a_Header.Target);
        sourceTarget(SyncML.Source, a_Header.Source);
        _wbxml.element(SyncML.RespURI, a_Header.ResponseUri);
        if (a_Header.Credential != null) {
            _wbxml.startElement(SyncML.Cred);
            TMetaInf meta = new TMetaInf();
            meta.Format = a_Header.Credential.Format;
            meta.Type = a_Header.Credential.Type;
            meta(meta);
            _wbxml.element(SyncML.Data, a_Header.Credential.Data);
            _wbxml.endElement(SyncML.Cred);
        }
        meta(a_Header.getMetaInf());
        _wbxml.endElement(SyncML.SyncHdr);
        _wbxml.startElement(SyncML.SyncBody);
    }

    public void endMessage(boolean a_Final) {
        if (a_Final) {
            _wbxml.element(SyncML.Final);
        }
        if (!_noEndMessage) {
            _wbxml.endElement(SyncML.SyncML);
        }
        _wbxml.endDocument();
    }

    public void status(TStatus a_Status) throws SyncParserException {
        int mark = _wbxml.getSize();
        _wbxml.startElement(SyncML.Status);
        references(a_Status.CmdId, a_Status.MsgRef, a_Status.CmdRef);
        _wbxml.element(SyncML.Cmd, PARSERENUM.SyncCmd.toString(a_Status.Cmd));
        _wbxml.element(SyncML.TargetRef, a_Status.TargetRef);
        _wbxml.element(SyncML.SourceRef, a_Status.SourceRef);
        if (a_Status.Chal != null) {
            _wbxml.startElement(SyncML.Chal);
            meta(a_Status.Chal);
            _wbxml.endElement(SyncML.Chal);
        }
        _wbxml.element(SyncML.Data, Integer.toString(a_Status.RetCode));
        items(a_Status.Items);
        _wbxml.endElement(SyncML.Status);
        fit(mark);
    }

    /**
     * Without items, the alert gets one item made of its Target and Source.
     */
    public void alert(TAlert a_Alert) {
        _wbxml.startElement(SyncML.Alert);
        _wbxml.element(SyncML.CmdID, Integer.toString(a_Alert.CmdId));
        _wbxml.element(SyncML.Data, Integer.toString(a_Alert.SyncMode));
        if (a_Alert.Items == null && (a_Alert.Target != null || a_Alert.Source != null)) {
            TItem item = new TItem();
            item.Target = a_Alert.Target;
            item.Source = a_Alert.Source;
            item(item);
        }
        items(a_Alert.Items);
        _wbxml.endElement(SyncML.Alert);
    }

    /**
     * The device information of the Put goes as the data of its item.
     */
    public void put(TPut a_Put) {
        _wbxml.startElement(SyncML.Put);
        command(a_Put.CmdId, a_Put.NoResponse, a_Put.getMetaInf());
        TItem item = a_Put.getItem();
        item.DevInf = a_Put.DevInf;
        item(item);
        _wbxml.endElement(SyncML.Put);
    }

    public void get(TGet a_Get) {
        _wbxml.startElement(SyncML.Get);
        command(a_Get.CmdId, a_Get.NoResponse, a_Get.getMetaInf());
        items(a_Get.Items);
        _wbxml.endElement(SyncML.Get);
    }

    public void result(TResults a_Results) throws SyncParserException {
        int mark = _wbxml.getSize();
        _wbxml.startElement(SyncML.Results);
        references(a_Results.CmdId, a_Results.MsgRef, a_Results.CmdRef);
        meta(a_Results.getMetaInf());
        _wbxml.element(SyncML.TargetRef, a_Results.TargetRef);
        items(a_Results.Items);
        _wbxml.endElement(SyncML.Results);
        fit(mark);
    }

    public void map(TMap a_Map) {
        _wbxml.startElement(SyncML.Map);
        _wbxml.element(SyncML.CmdID, Integer.toString(a_Map.CmdId));
        sourceTarget(SyncML.Target, a_Map.Target);
        sourceTarget(SyncML.Source, a_Map.Source);
        for (int i = 0; i < a_Map.Items.length; i++) {
            _wbxml.startElement(SyncML.MapItem);
            sourceTarget(SyncML.Target, a_Map.Items[i].Target);
            sourceTarget(SyncML.Source, a_Map.Items[i].Source);
            _wbxml.endElement(SyncML.MapItem);
        }
        _wbxml.endElement(SyncML.Map);
    }

    /**
     * Opens a Sync; add, replace and delete write its commands, endSync closes it.
     */
    public void startSync(TStartSync a_StartSync) {
        _wbxml.startElement(SyncML.Sync);
        command(a_StartSync.CmdId, a_StartSync.NoResponse, null);
        sourceTarget(SyncML.Target, a_StartSync.Target);
        sourceTarget(SyncML.Source, a_StartSync.Source);
    }

    public void endSync() {
        _wbxml.endElement(SyncML.Sync);
    }

    public void add(TSyncCmd a_Cmd) throws SyncParserException {
        syncCommand(SyncML.Add, a_Cmd);
    }

    public void replace(TSyncCmd a_Cmd) throws SyncParserException {
        syncCommand(SyncML.Replace, a_Cmd);
    }

    public void delete(TSyncCmd a_Cmd) throws SyncParserException {
        syncCommand(SyncML.Delete, a_Cmd);
    }

    /**
     * Items with a Writer get the chunk it encodes as their data.
     */
    private void syncCommand(int a_Tag, TSyncCmd a_Cmd) throws SyncParserException {
        int mark = _wbxml.getSize();
        _wbxml.startElement(a_Tag);
        command(a_Cmd.CmdId, a_Cmd.NoResponse, a_Cmd.getMetaInf());
        for (int i = 0; i < a_Cmd.Items.length; i++) {
            TItem item = a_Cmd.Items[i];
            if (item.Writer == null) {
                item(item);
            } else {
                itemHead(item);
                _wbxml.element(SyncML.Data, item.Writer.getEncodedSize(), null, 0);
                item.Writer.encode(_wbxml);
                _wbxml.endElement(SyncML.Data);
                itemTail(item);
            }
        }
        _wbxml.endElement(a_Tag);
        fit(mark);
    }

    /** Leaves out what was written since a_Mark when the message is too big */
    private void fit(int a_Mark) throws SyncParserException {
        if (_wbxml.getSize() + END_RESERVE > _maxBufferSize) {
            _wbxml.setSize(a_Mark);
            throw new SyncParserException(SyncParserException.BUFFER_FULL);
        }
    }

    /** Id of a Status or Results and the message and command it answers */
    private void references(int a_CmdId, int a_MsgRef, int a_CmdRef) {
        _wbxml.element(SyncML.CmdID, Integer.toString(a_CmdId));
        _wbxml.element(SyncML.MsgRef, Integer.toString(a_MsgRef));
        _wbxml.element(SyncML.CmdRef, Integer.toString(a_CmdRef));
    }

    private void command(int a_CmdId, boolean a_NoResponse, TMetaInf a_Meta) {
        _wbxml.element(SyncML.CmdID, Integer.toString(a_CmdId));
        if (a_NoResponse) {
            _wbxml.element(SyncML.NoResp);
        }
        meta(a_Meta);
    }

    private void items(TItem[] a_Items) {
        if (a_Items != null) {
            for (int i = 0; i < a_Items.length; i++) {
                item(a_Items[i]);
            }
        }
    }

    private void item(TItem a_Item) {
        itemHead(a_Item);
        if (a_Item.DevInf != null) {
            BDevInfWriter devInf = new BDevInfWriter();
            devInf.write(a_Item.DevInf);
            _wbxml.element(SyncML.Data, devInf.getData());
        } else {
            _wbxml.element(SyncML.Data, a_Item.Data);
        }
        itemTail(a_Item);
    }

    private void itemHead(TItem a_Item) {
        _wbxml.startElement(SyncML.Item);
        sourceTarget(SyncML.Target, a_Item.Target);
        sourceTarget(SyncML.Source, a_Item.Source);
        sourceTarget(SyncML.SourceParent, a_Item.SourceParent);
        sourceTarget(SyncML.TargetParent, a_Item.TargetParent);
        meta(a_Item.Meta);
    }

    private void itemTail(TItem a_Item) {
        if (a_Item.Truncated) {
            _wbxml.element(SyncML.MoreData);
        }
        _wbxml.endElement(SyncML.Item);
    }

    private void sourceTarget(int a_Tag, TSourceTarget a_SourceTarget) {
        if (a_SourceTarget != null) {
            _wbxml.startElement(a_Tag);
            _wbxml.element(SyncML.LocURI, a_SourceTarget.LocUri);
            _wbxml.element(SyncML.LocName, a_SourceTarget.LocName);
            if (a_SourceTarget.Filter != null) {
                filter(a_SourceTarget.Filter);
            }
            _wbxml.endElement(a_Tag);
        }
    }

    /**
     * The field properties go as a DevInf document in the data of the Field item, the record
     * as the data of the Record item.
     */
    private void filter(TFilter a_Filter) {
        _wbxml.startElement(SyncML.Filter);
        if (a_Filter.FieldProperties != null) {
            WbXmlWriter properties = new WbXmlWriter(200);
            properties.startDocument(SYNCMLENUM.DevInfExtension, 0x1203, false);
            BDevInfPropertyWriter.properties(properties, a_Filter.FieldProperties);
            properties.endDocument();
            TItem field = new TItem();
            field.Meta = new TMetaInf();
            field.Meta.Type = a_Filter.FieldType;
            field.Data = properties.getData();
            _wbxml.startElement(SyncML.Field);
            item(field);
            _wbxml.endElement(SyncML.Field);
        }
        if (a_Filter.Record != null) {
            TItem record = new TItem();
            record.Data = a_Filter.Record.getBytes();
            _wbxml.startElement(SyncML.Record);
            item(record);
            _wbxml.endElement(SyncML.Record);
        }
        _wbxml.element(SyncML.FilterType, a_Filter.FilterType);
        _wbxml.endElement(SyncML.Filter);
    }

    private void meta(TMetaInf a_Meta) {
        if (a_Meta == null || (!a_Meta.FieldLevel && a_Meta.Format == null && a_Meta.Type == null
                && a_Meta.Size == null && a_Meta.Last == null && a_Meta.Next == null && a_Meta.Version == null
                && a_Meta.NextNonce == null && a_Meta.MaxMsgSize == null && a_Meta.MaxObjSize == null
                && a_Meta.EMI == null)) {
            return;
        }
        _wbxml.startElement(SyncML.Meta);
        if (a_Meta.FieldLevel) {
            _wbxml.element(MetInf.FieldLevel);
        }
        _wbxml.element(MetInf.Format, a_Meta.Format);
        _wbxml.element(MetInf.Type, a_Meta.Type);
        _wbxml.element(MetInf.Size, a_Meta.Size);
        if (a_Meta.Last != null || a_Meta.Next != null) {
            _wbxml.startElement(MetInf.Anchor);
            _wbxml.element(MetInf.Last, a_Meta.Last);
            _wbxml.element(MetInf.Next, a_Meta.Next);
            _wbxml.endElement(MetInf.Anchor);
        }
        _wbxml.element(MetInf.Version, a_Meta.Version);
        _wbxml.element(MetInf.NextNonce, a_Meta.NextNonce);
        _wbxml.element(MetInf.MaxMsgSize, a_Meta.MaxMsgSize);
        _wbxml.element(MetInf.MaxObjSize, a_Meta.MaxObjSize);
        _wbxml.element(MetInf.EMI, a_Meta.EMI);
        _wbxml.endElement(SyncML.Meta);
    }
}
