package com.dalvato.sync.client.engine.parser;

/**
 * WBXML vocabularies. Each extension is a table of tags: an internal id (the number the encoders
 * and parsers use) and its WBXML token. A SyncML message holds the SyncML tags on code page 0 and
 * the MetInf tags on code page 1 (SyncML 1.2 tokens); every other extension is a document of its
 * own on code page 0 (DevInf 1.2 tokens for DevInf).
 */
public final class SYNCMLENUM {

    public static final int SyncMLExtension = 0;
    public static final int MetInfExtension = 1;
    public static final int DevInfExtension = 2;
    public static final int FileExtension = 3;
    public static final int FolderExtension = 4;
    public static final int FeedExtension = 5;
    public static final int MessageExtension = 6;

    /** Public id of a SyncML 1.2 message */
    public static final int SYNCML_12_PUBLIC_ID = 0x1201;

    /** SyncML tags (code page 0): the id is the token */
    public static final class SyncML {
        public static final int Add = 0x05, Alert = 0x06, Archive = 0x07, Atomic = 0x08, Chal = 0x09, Cmd = 0x0A,
                CmdID = 0x0B, CmdRef = 0x0C, Copy = 0x0D, Cred = 0x0E, Data = 0x0F, Delete = 0x10, Exec = 0x11,
                Final = 0x12, Get = 0x13, Item = 0x14, Lang = 0x15, LocName = 0x16, LocURI = 0x17, Map = 0x18,
                MapItem = 0x19, Meta = 0x1A, MsgID = 0x1B, MsgRef = 0x1C, NoResp = 0x1D, NoResults = 0x1E,
                Put = 0x1F, Replace = 0x20, RespURI = 0x21, Results = 0x22, Search = 0x23, Sequence = 0x24,
                SessionID = 0x25, SftDel = 0x26, Source = 0x27, SourceRef = 0x28, Status = 0x29, Sync = 0x2A,
                SyncBody = 0x2B, SyncHdr = 0x2C, SyncML = 0x2D, Target = 0x2E, TargetRef = 0x2F, VerDTD = 0x31,
                VerProto = 0x32, NumberOfChanges = 0x33, MoreData = 0x34, Field = 0x35, Filter = 0x36,
                Record = 0x37, FilterType = 0x38, SourceParent = 0x39, TargetParent = 0x3A, Move = 0x3B,
                Correlator = 0x3C;
    }

    /** MetInf tags (code page 1 of a SyncML message): the id is 0x100 + the token */
    public static final class MetInf {
        public static final int Anchor = 0x105, EMI = 0x106, Format = 0x107, FreeID = 0x108, FreeMem = 0x109,
                Last = 0x10A, Mark = 0x10B, MaxMsgSize = 0x10C, Mem = 0x10D, MetInf = 0x10E, Next = 0x10F,
                NextNonce = 0x110, SharedMem = 0x111, Size = 0x112, Type = 0x113, Version = 0x114,
                MaxObjSize = 0x115, FieldLevel = 0x116;
    }

    /** DevInf tags that BSyncMLReader and BDevInfPropertyWriter name */
    public static final class DevInf {
        public static final int CTCap = 65, CTType = 66, DataStore = 67, DevInf = 70, DisplayName = 72,
                MaxGUIDSize = 78, ParamName = 83, PropName = 84, Rx = 85, RxPref = 86, SourceRef = 89,
                SyncType = 92, Tx = 93, TxPref = 94, ValEnum = 95, VerCT = 96, FilterRx = 114, FilterCap = 115,
                FilterKeyword = 116, FieldLevel = 117, SupportHierarchicalSync = 118, Property = 106,
                PropParam = 107;
    }

    public static final class TagTable {

        private static final TTag[][] TABLES = {
            // SyncML
            tags(0x05, 0x05, 0x2F, 0x31, 0x31, 0x3C),
            // MetInf
            tags(0x105, 0x05, 0x16),
            // DevInf 1.2: CTCap 0x05 .. XVal 0x27, UTC .. SupportLargeObjs, Property .. NoTruncate,
            // Filter-Rx .. SupportHierarchicalSync
            tags(65, 0x05, 0x27, 103, 0x28, 0x2A, 106, 0x2B, 0x2E, 114, 0x30, 0x34),
            // File: File, Name, Body, Size, Modified, Uid, Created, body size, Title, Description,
            // Tags, Publishers, Transform
            tags(124, 0x05, 0x11),
            // Folder: Folder, Name, Modified, Uid, Count
            tags(137, 0x05, 0x09),
            // Feed: Feed, Type, Read, Status, Priority, Begin, End, ContactGUID, Msisdn, Data,
            // Modified, Created, ExId, XmppId, LParam, Service
            tags(186, 0x05, 0x14),
            // Message: header, received, sender, subject, content, attachment count, attachment,
            // name, mime type, body; then the folder
            tags(212, 0x05, 0x0E, 137, 0x0F, 0x0F),
        };

        /**
         * Builds a table from runs: (first id, first token, last token) repeated; ids of a run
         * follow its tokens.
         */
        private static TTag[] tags(int... a_Runs) {
            int count = 0;
            for (int i = 0; i < a_Runs.length; i += 3) {
                count += a_Runs[i + 2] - a_Runs[i + 1] + 1;
            }
            TTag[] table = new TTag[count];
            int n = 0;
            for (int i = 0; i < a_Runs.length; i += 3) {
                for (int token = a_Runs[i + 1]; token <= a_Runs[i + 2]; token++) {
                    table[n++] = new TTag(a_Runs[i] + token - a_Runs[i + 1], (byte) token);
                }
            }
            return table;
        }

        /**
         * @return the id of a token of an extension, 0 when the extension has no such token
         */
        public static int getSyncMlId(int a_Ext, int a_Token) {
            if (a_Ext >= 0 && a_Ext < TABLES.length) {
                for (TTag tag : TABLES[a_Ext]) {
                    if ((tag.Wbxml & 0xFF) == a_Token) {
                        return tag.Id;
                    }
                }
            }
            return 0;
        }

        /**
         * @return the token of an id in an extension, -1 when the extension has no such id
         */
        public static int getWbxml(int a_Ext, int a_Id) {
            if (a_Ext >= 0 && a_Ext < TABLES.length) {
                for (TTag tag : TABLES[a_Ext]) {
                    if (tag.Id == a_Id) {
                        return tag.Wbxml & 0xFF;
                    }
                }
            }
            return -1;
        }
    }
}
