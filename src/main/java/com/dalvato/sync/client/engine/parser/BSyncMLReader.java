package com.dalvato.sync.client.engine.parser;

import com.dalvato.sync.client.engine.parser.SYNCMLENUM.DevInf;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM.MetInf;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM.SyncML;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Reads a SyncML 1.2 message in WBXML and hands its commands to an ISyncHandler. The device
 * information carried by Put and Results is decoded into TItem.DevInf. Once a handler has set an
 * output stream, the data of the following chunks of that object (items whose Source is the
 * stream id) is written to the stream instead of TItem.Data.
 */
public class BSyncMLReader extends BSyncMLCommonReader implements IWbXmlEvent {

    private static final String DEVINF_TYPE = "application/vnd.syncml-devinf+wbxml";

    private ISyncHandler _handler;
    private byte[] _data;
    private int _length;
    private TOutputStream _outputStream;
    private boolean _final;
    /** The Sync being read, until the handler got it */
    private TStartSync _startSync;
    /** Meta of the command being read, for its items without one */
    private TMetaInf _commandMeta;
    /** Text of the element being read: it may come in several strings (STR_I, STR_T) */
    private String _text;

    public BSyncMLReader(ISyncHandler a_Handler) {
        super();
        _handler = a_Handler;
    }

    public void setData(byte[] a_Data, int a_Length) {
        _data = a_Data;
        _length = a_Length;
    }

    public void setOutputStream(TOutputStream a_OutputStream) {
        _outputStream = a_OutputStream;
    }

    public void processData() throws IOException {
        _final = false;
        _text = null;
        _startSync = null;
        _stackObject.clear();
        _currentObject = null;
        new WbXmlParser(this, SYNCMLENUM.SyncMLExtension).parseBuffer(_data, _length);
    }

    @Override
    public TOutputStream startElement(int a_Ext, boolean a_RootExt, int a_Id, Hashtable a_Attributes) throws IOException {
        text();
        _currentTag = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
        Object current = (_currentObject != null) ? _currentObject._object : null;
        Object object = null;
        switch (_currentTag) {
            case SyncML.SyncHdr: object = new TSyncHeader(); break;
            case SyncML.Status: object = new TStatus(); _commandMeta = null; break;
            case SyncML.Alert: object = new TAlert(); _commandMeta = null; break;
            case SyncML.Sync: object = _startSync = new TStartSync(); break;
            case SyncML.Add: object = syncCmd(PARSERENUM.SyncCmd.Add); break;
            case SyncML.Replace: object = syncCmd(PARSERENUM.SyncCmd.Replace); break;
            case SyncML.Delete: object = syncCmd(PARSERENUM.SyncCmd.Delete); break;
            case SyncML.Move: object = syncCmd(PARSERENUM.SyncCmd.Move); break;
            case SyncML.Put: object = new TPut(); _commandMeta = null; break;
            case SyncML.Get: object = new TGet(); _commandMeta = null; break;
            case SyncML.Results: object = new TResults(); _commandMeta = null; break;
            case SyncML.Map: object = new TMap(); break;
            case SyncML.MapItem: object = new TMapItem(); break;
            case SyncML.Item: object = new TItem(); break;
            case SyncML.Source:
            case SyncML.Target:
            case SyncML.SourceParent:
            case SyncML.TargetParent: object = new TSourceTarget(); break;
            case SyncML.Cred: object = new TCredential(); break;
            case SyncML.Meta: object = new TMetaInf(); break;
            case SyncML.Final: _final = true; break;
            case SyncML.NoResp: noResponse(current); break;
            case SyncML.MoreData: ((TItem) current).Truncated = true; break;
            case MetInf.FieldLevel: ((TMetaInf) current).FieldLevel = true; break;
            case DevInf.DevInf: object = new TDevInf(); break;
            case DevInf.DataStore: object = new TDataStore(); break;
            case DevInf.Rx:
            case DevInf.RxPref:
            case DevInf.Tx:
            case DevInf.TxPref:
            case DevInf.FilterRx: object = new TEncodingInf(); break;
            case DevInf.CTCap: object = new TSyncCapabilities(); break;
            case DevInf.Property: object = new TProperty(); break;
            case DevInf.PropParam: object = new TPropParam(); break;
            case DevInf.FilterCap: object = new TFilterCapabilities(); break;
            case DevInf.FieldLevel: ((TSyncCapabilities) current).FieldLevel = true; break;
            case DevInf.SupportHierarchicalSync: ((TDataStore) current).SupportHierarchicalSync = true; break;
            case 103: ((TDevInf) current).Utc = true; break;
            case 104: ((TDevInf) current).SupportNumberOfChanges = true; break;
            case 105: ((TDevInf) current).SupportLargeObjs = true; break;
            default: break;
        }
        if (object != null) {
            _stackObject.push(_currentObject);
            _currentObject = new TObject(object, _currentTag);
        }
        return null;
    }

    private TSyncCmd syncCmd(int a_Cmd) {
        _commandMeta = null;
        startSync();
        return new TSyncCmd(a_Cmd);
    }

    /** Hands the Sync to the handler before its first command */
    private void startSync() {
        if (_startSync != null) {
            _handler.startSync(_startSync);
            _startSync = null;
        }
    }

    private static void noResponse(Object a_Command) {
        if (a_Command instanceof TCmd) {
            ((TCmd) a_Command).NoResponse = true;
        } else if (a_Command instanceof TStartSync) {
            ((TStartSync) a_Command).NoResponse = true;
        } else if (a_Command instanceof TGet) {
            ((TGet) a_Command).NoResponse = true;
        } else if (a_Command instanceof TPut) {
            ((TPut) a_Command).NoResponse = true;
        }
    }

    @Override
    public void endElement(int a_Ext, int a_Id) throws IOException {
        int id = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
        text();
        _currentTag = 0;
        if (_currentObject == null || _currentObject._type != id) {
            if (id == SyncML.SyncML) {
                _handler.endMessage(_final);
            }
            return;
        }
        TObject done = _currentObject;
        if (id == SyncML.Item) {
            devInf((TItem) done._object);
        }
        _currentObject = _stackObject.pop();
        Object parent = (_currentObject != null) ? _currentObject._object : null;
        if (parent != null && (id == SyncML.Item || id == SyncML.MapItem)) {
            _currentObject._itemList.add(done._object);
        }
        end(id, done, parent);
    }

    /**
     * Decodes the device information in the data of a Put or Results item.
     */
    private void devInf(TItem a_Item) throws IOException {
        Object command = _stackObject.peek()._object;
        String type = (a_Item.Meta != null) ? a_Item.Meta.Type : null;
        if (command instanceof TPut && type == null) {
            type = ((TPut) command).Type;
        } else if (command instanceof TResults && type == null) {
            type = ((TResults) command).EncodingType;
        }
        if (a_Item.Data != null && DEVINF_TYPE.equalsIgnoreCase(type)) {
            new WbXmlParser(this, SYNCMLENUM.DevInfExtension).parseBuffer(a_Item.Data, a_Item.Data.length);
        }
    }

    private void end(int a_Id, TObject a_Done, Object a_Parent) throws IOException {
        Object object = a_Done._object;
        switch (a_Id) {
            case SyncML.SyncHdr:
                _handler.startMessage((TSyncHeader) object);
                break;
            case SyncML.Status:
                ((TStatus) object).Items = items(a_Done);
                _handler.status((TStatus) object);
                break;
            case SyncML.Alert:
                ((TAlert) object).Items = items(a_Done);
                _handler.alert((TAlert) object);
                break;
            case SyncML.Sync:
                startSync();
                _handler.endSync();
                break;
            case SyncML.Add:
            case SyncML.Replace:
            case SyncML.Delete:
            case SyncML.Move:
                ((TCmd) object).Items = items(a_Done);
                _handler.listSyncCmd((TSyncCmd) object);
                break;
            case SyncML.Put:
                TItem[] items = items(a_Done);
                if (items != null) {
                    ((TPut) object).Source = items[0].Source;
                    if (items[0].DevInf != null) {
                        ((TPut) object).DevInf = items[0].DevInf;
                    }
                }
                _handler.put((TPut) object);
                break;
            case SyncML.Get:
                ((TGet) object).Items = items(a_Done);
                _handler.get((TGet) object);
                break;
            case SyncML.Results:
                ((TCmd) object).Items = items(a_Done);
                _handler.results((TResults) object);
                break;
            case SyncML.Map:
                TMap map = (TMap) object;
                map.Items = a_Done._itemList.toArray(new TMapItem[a_Done._itemList.size()]);
                _handler.map(map);
                break;
            case SyncML.Source:
            case SyncML.Target:
            case SyncML.SourceParent:
            case SyncML.TargetParent:
                sourceTarget(a_Id, (TSourceTarget) object, a_Parent);
                break;
            case SyncML.Cred:
                ((TSyncHeader) a_Parent).Credential = (TCredential) object;
                break;
            case SyncML.Meta:
                meta((TMetaInf) object, a_Parent);
                break;
            case DevInf.DevInf:
                ((TItem) a_Parent).DevInf = (TDevInf) object;
                break;
            case DevInf.DataStore:
                ((TDevInf) a_Parent).DataStores = append(((TDevInf) a_Parent).DataStores, (TDataStore) object);
                break;
            case DevInf.Rx:
                ((TDataStore) a_Parent).Decoding = append(((TDataStore) a_Parent).Decoding, (TEncodingInf) object);
                break;
            case DevInf.Tx:
                ((TDataStore) a_Parent).Encoding = append(((TDataStore) a_Parent).Encoding, (TEncodingInf) object);
                break;
            case DevInf.RxPref:
                ((TDataStore) a_Parent).DecodingPref = (TEncodingInf) object;
                break;
            case DevInf.TxPref:
                ((TDataStore) a_Parent).EncodingPref = (TEncodingInf) object;
                break;
            case DevInf.FilterRx:
                ((TDataStore) a_Parent).FilterRx = (TEncodingInf) object;
                break;
            case DevInf.CTCap:
                ((TDataStore) a_Parent).SyncCapabilities = append(((TDataStore) a_Parent).SyncCapabilities,
                        (TSyncCapabilities) object);
                break;
            case DevInf.FilterCap:
                ((TDataStore) a_Parent).FilterCapabilities = (TFilterCapabilities) object;
                break;
            case DevInf.Property:
                ((TSyncCapabilities) a_Parent).Properties = append(((TSyncCapabilities) a_Parent).Properties,
                        (TProperty) object);
                break;
            case DevInf.PropParam:
                ((TProperty) a_Parent).PropParams = append(((TProperty) a_Parent).PropParams, (TPropParam) object);
                break;
            default:
                break;
        }
    }

    /**
     * @return the items read for a command (those without Meta get the command's), null if none
     */
    private TItem[] items(TObject a_Command) {
        if (a_Command._itemList.isEmpty()) {
            return null;
        }
        TItem[] items = a_Command._itemList.toArray(new TItem[a_Command._itemList.size()]);
        for (int i = 0; i < items.length; i++) {
            if (items[i].Meta == null) {
                items[i].Meta = _commandMeta;
            }
        }
        return items;
    }

    private static void sourceTarget(int a_Id, TSourceTarget a_Value, Object a_Parent) {
        boolean source = (a_Id == SyncML.Source);
        if (a_Parent instanceof TItem) {
            TItem item = (TItem) a_Parent;
            if (a_Id == SyncML.SourceParent) {
                item.SourceParent = a_Value;
            } else if (a_Id == SyncML.TargetParent) {
                item.TargetParent = a_Value;
            } else if (source) {
                item.Source = a_Value;
            } else {
                item.Target = a_Value;
            }
        } else if (a_Parent instanceof TSyncHeader) {
            if (source) ((TSyncHeader) a_Parent).Source = a_Value; else ((TSyncHeader) a_Parent).Target = a_Value;
        } else if (a_Parent instanceof TStartSync) {
            if (source) ((TStartSync) a_Parent).Source = a_Value; else ((TStartSync) a_Parent).Target = a_Value;
        } else if (a_Parent instanceof TMap) {
            if (source) ((TMap) a_Parent).Source = a_Value; else ((TMap) a_Parent).Target = a_Value;
        } else if (a_Parent instanceof TMapItem) {
            if (source) ((TMapItem) a_Parent).Source = a_Value; else ((TMapItem) a_Parent).Target = a_Value;
        }
    }

    private void meta(TMetaInf a_Meta, Object a_Parent) {
        if (a_Parent instanceof TItem) {
            ((TItem) a_Parent).Meta = a_Meta;
        } else if (a_Parent instanceof TCmd) {
            TCmd command = (TCmd) a_Parent;
            _commandMeta = a_Meta;
            command.EncodingType = a_Meta.Type;
            command.EncodingVersion = a_Meta.Version;
            command.EMI = a_Meta.EMI;
            command.FieldLevel = a_Meta.FieldLevel;
            if (a_Meta.Size != null) {
                command.Size = Long.parseLong(a_Meta.Size);
            }
        } else if (a_Parent instanceof TSyncHeader) {
            if (a_Meta.MaxMsgSize != null) {
                ((TSyncHeader) a_Parent).MaxMsgSize = Integer.parseInt(a_Meta.MaxMsgSize);
            }
            if (a_Meta.MaxObjSize != null) {
                ((TSyncHeader) a_Parent).MaxObjSize = Integer.parseInt(a_Meta.MaxObjSize);
            }
        } else if (a_Parent instanceof TGet) {
            _commandMeta = a_Meta;
            ((TGet) a_Parent).Type = a_Meta.Type;
            ((TGet) a_Parent).EMI = a_Meta.EMI;
        } else if (a_Parent instanceof TPut) {
            _commandMeta = a_Meta;
            ((TPut) a_Parent).Type = a_Meta.Type;
        } else if (a_Parent instanceof TStatus) {
            // the Meta of a Chal
            ((TStatus) a_Parent).Chal = a_Meta;
        } else if (a_Parent instanceof TCredential) {
            ((TCredential) a_Parent).Format = a_Meta.Format;
            ((TCredential) a_Parent).Type = a_Meta.Type;
        }
    }

    @Override
    public boolean dataElement(String a_Data) throws IOException {
        data(a_Data.getBytes("UTF-8"), a_Data);
        return false;
    }

    @Override
    public void dataElement(byte[] a_Data) throws IOException {
        data(a_Data, null);
    }

    @Override
    public void dataElement(byte[] a_Data, int a_Length) throws IOException {
        data(Arrays.copyOf(a_Data, a_Length), null);
    }

    private void data(byte[] a_Bytes, String a_Text) throws IOException {
        Object o = (_currentObject != null) ? _currentObject._object : null;
        if (_currentTag == SyncML.Data && o instanceof TItem) {
            itemData((TItem) o, a_Bytes);
            return;
        }
        String text = (a_Text != null) ? a_Text : utf8(a_Bytes);
        _text = (_text != null) ? _text + text : text;
    }

    /** Hands the whole text of the element being read to its object */
    private void text() {
        if (_text == null) {
            return;
        }
        String text = _text;
        _text = null;
        Object o = (_currentObject != null) ? _currentObject._object : null;
        switch (_currentTag) {
            case SyncML.Data:
                if (o instanceof TStatus) ((TStatus) o).RetCode = Integer.parseInt(text);
                else if (o instanceof TAlert) ((TAlert) o).SyncMode = Integer.parseInt(text);
                else if (o instanceof TCredential) ((TCredential) o).Data = text;
                break;
            case SyncML.VerDTD: ((TSyncHeader) o).VersionDtd = text; break;
            case SyncML.VerProto: ((TSyncHeader) o).VersionProto = text; break;
            case SyncML.SessionID: ((TSyncHeader) o).SessionId = text; break;
            case SyncML.MsgID: ((TSyncHeader) o).MsgId = Integer.parseInt(text); break;
            case SyncML.RespURI: ((TSyncHeader) o).ResponseUri = text; break;
            case SyncML.CmdID: cmdId(o, Integer.parseInt(text)); break;
            case SyncML.MsgRef:
                if (o instanceof TStatus) ((TStatus) o).MsgRef = Integer.parseInt(text);
                else if (o instanceof TResults) ((TResults) o).MsgRef = Integer.parseInt(text);
                break;
            case SyncML.CmdRef:
                if (o instanceof TStatus) ((TStatus) o).CmdRef = Integer.parseInt(text);
                else if (o instanceof TResults) ((TResults) o).CmdRef = Integer.parseInt(text);
                break;
            case SyncML.Cmd: ((TStatus) o).Cmd = PARSERENUM.SyncCmd.parseInt(text); break;
            case SyncML.TargetRef:
                if (o instanceof TStatus) ((TStatus) o).TargetRef = text;
                else if (o instanceof TResults) ((TResults) o).TargetRef = text;
                break;
            case SyncML.SourceRef: if (o instanceof TStatus) ((TStatus) o).SourceRef = text; break;
            case SyncML.LocURI: ((TSourceTarget) o).LocUri = text; break;
            case SyncML.LocName: ((TSourceTarget) o).LocName = text; break;
            case MetInf.Type: ((TMetaInf) o).Type = text; break;
            case MetInf.Format: ((TMetaInf) o).Format = text; break;
            case MetInf.Version: ((TMetaInf) o).Version = text; break;
            case MetInf.EMI: ((TMetaInf) o).EMI = text; break;
            case MetInf.Size: ((TMetaInf) o).Size = text; break;
            case MetInf.MaxMsgSize: ((TMetaInf) o).MaxMsgSize = text; break;
            case MetInf.MaxObjSize: ((TMetaInf) o).MaxObjSize = text; break;
            case MetInf.NextNonce: ((TMetaInf) o).NextNonce = text; break;
            case MetInf.Last: ((TMetaInf) o).Last = text; break;
            case MetInf.Next: ((TMetaInf) o).Next = text; break;
            default:
                devInfData(o, text);
                break;
        }
    }

    /**
     * Data of an item: into TItem.Data, or into the output stream of a large object, up to its
     * total size (the last chunk also carries the END of the object's elements).
     */
    private void itemData(TItem a_Item, byte[] a_Bytes) throws IOException {
        if (_outputStream != null && a_Item.Source != null && a_Item.Source.LocUri != null
                && a_Item.Source.LocUri.equals(_outputStream.id)) {
            int length = a_Bytes.length;
            if (_outputStream.totalSize > 0) {
                length = (int) Math.max(0, Math.min(length, _outputStream.totalSize - _outputStream.currentSize));
            }
            _outputStream.outputStream.write(a_Bytes, 0, length);
            _outputStream.currentSize += length;
        } else if (a_Item.Data == null) {
            a_Item.Data = a_Bytes;
        } else {
            byte[] data = Arrays.copyOf(a_Item.Data, a_Item.Data.length + a_Bytes.length);
            System.arraycopy(a_Bytes, 0, data, a_Item.Data.length, a_Bytes.length);
            a_Item.Data = data;
        }
    }

    private void devInfData(Object o, String a_Text) {
        switch (_currentTag) {
            case 97: if (o instanceof TDevInf) ((TDevInf) o).VersionDtd = a_Text; break;
            case 77: if (o instanceof TDevInf) ((TDevInf) o).Manufacturer = a_Text; break;
            case 81: if (o instanceof TDevInf) ((TDevInf) o).Model = a_Text; break;
            case 82: if (o instanceof TDevInf) ((TDevInf) o).OEM = a_Text; break;
            case 75: if (o instanceof TDevInf) ((TDevInf) o).Firmware = a_Text; break;
            case 90: if (o instanceof TDevInf) ((TDevInf) o).Software = a_Text; break;
            case 76: if (o instanceof TDevInf) ((TDevInf) o).Hardware = a_Text; break;
            case 69: if (o instanceof TDevInf) ((TDevInf) o).DeviceId = a_Text; break;
            case 71: if (o instanceof TDevInf) ((TDevInf) o).DeviceType = a_Text; break;
            case DevInf.SourceRef: if (o instanceof TDataStore) ((TDataStore) o).SourceRef = a_Text; break;
            case DevInf.DisplayName: if (o instanceof TDataStore) ((TDataStore) o).DisplayName = a_Text; break;
            case DevInf.MaxGUIDSize: if (o instanceof TDataStore) ((TDataStore) o).MaxGuidSize = Integer.parseInt(a_Text); break;
            case DevInf.SyncType:
                if (o instanceof TDataStore) {
                    int[] modes = ((TDataStore) o).SyncModes;
                    modes = (modes == null) ? new int[1] : Arrays.copyOf(modes, modes.length + 1);
                    modes[modes.length - 1] = Integer.parseInt(a_Text);
                    ((TDataStore) o).SyncModes = modes;
                }
                break;
            case DevInf.CTType:
                if (o instanceof TEncodingInf) ((TEncodingInf) o).ContentType = a_Text;
                else if (o instanceof TSyncCapabilities) ((TSyncCapabilities) o).ContentType = a_Text;
                else if (o instanceof TFilterCapabilities) ((TFilterCapabilities) o).Type = a_Text;
                break;
            case DevInf.VerCT:
                if (o instanceof TEncodingInf) ((TEncodingInf) o).Version = a_Text;
                else if (o instanceof TSyncCapabilities) ((TSyncCapabilities) o).Version = a_Text;
                else if (o instanceof TFilterCapabilities) ((TFilterCapabilities) o).Version = a_Text;
                break;
            case DevInf.FilterKeyword:
                if (o instanceof TFilterCapabilities) ((TFilterCapabilities) o).KeyWords = append(((TFilterCapabilities) o).KeyWords, a_Text);
                break;
            case DevInf.PropName:
                if (o instanceof TProperty) ((TProperty) o).Name = a_Text;
                else if (o instanceof TFilterCapabilities) ((TFilterCapabilities) o).PropNames = append(((TFilterCapabilities) o).PropNames, a_Text);
                break;
            case DevInf.ParamName: if (o instanceof TPropParam) ((TPropParam) o).Name = a_Text; break;
            case DevInf.ValEnum:
                if (o instanceof TProperty) ((TProperty) o).ValEnums = append(((TProperty) o).ValEnums, a_Text);
                else if (o instanceof TPropParam) ((TPropParam) o).ValEnums = append(((TPropParam) o).ValEnums, a_Text);
                break;
            default:
                break;
        }
    }

    private static void cmdId(Object o, int a_CmdId) {
        if (o instanceof TCmd) ((TCmd) o).CmdId = a_CmdId;
        else if (o instanceof TStatus) ((TStatus) o).CmdId = a_CmdId;
        else if (o instanceof TAlert) ((TAlert) o).CmdId = a_CmdId;
        else if (o instanceof TStartSync) ((TStartSync) o).CmdId = a_CmdId;
        else if (o instanceof TPut) ((TPut) o).CmdId = a_CmdId;
        else if (o instanceof TGet) ((TGet) o).CmdId = a_CmdId;
        else if (o instanceof TMap) ((TMap) o).CmdId = a_CmdId;
    }

    @SuppressWarnings("unchecked")
    private static <T> T[] append(T[] a_Array, T a_Value) {
        T[] array;
        if (a_Array == null) {
            array = (T[]) java.lang.reflect.Array.newInstance(a_Value.getClass(), 1);
        } else {
            array = Arrays.copyOf(a_Array, a_Array.length + 1);
        }
        array[array.length - 1] = a_Value;
        return array;
    }

    private static String utf8(byte[] a_Bytes) throws UnsupportedEncodingException {
        return new String(a_Bytes, "UTF-8");
    }
}
