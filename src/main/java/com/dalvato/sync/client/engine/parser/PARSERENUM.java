/*
 * Groups the integer constants that the SyncML parser uses for result codes, command kinds and
 * sync modes. It also has helpers that map command names to codes and back, and that sort sync
 * modes into slow, import and export groups. The three-digit result codes follow SyncML status
 * codes, while the internal errors sit above BASE so they cannot clash with them.
 */
package com.dalvato.sync.client.engine.parser;

public final class PARSERENUM {

    // Codes d'erreur
    // Les valeurs a trois chiffres correspondent a un code de statut SyncML.
    public static class RetCode {

        /**
         * OK is a generic zero success, separate from the status value STATUS_OK 200.
         */
        public static final int OK = 0;
        public static final int STATUS_OK = 200;
        public static final int ADDED = 201;
        public static final int CONFLICT_MERGE = 207;
        public static final int CONFLICT_CLIENT_WINS = 208;
        public static final int CONFLICT_DUP = 209;
        public static final int AUTH_OK = 212;
        public static final int ITEM_BUFFERED = 213;
        public static final int NOT_EXECUTED = 215;
        public static final int SML_RESP_RENEW_TOKEN = 217;
        public static final int NOT_AUTHORIZED = 401;
        public static final int FORBIDDEN = 403;
        public static final int NOT_ALLOWED = 405;
        public static final int NOT_SUPPORTED = 406;
        public static final int AUTHENTICATION_REQUIRED = 407;
        public static final int CONFLICT_SERVER_WINS = 409;
        public static final int UNSUPPORTED_MEDIA = 415;
        /**
         * This shares 415 with UNSUPPORTED_MEDIA, so no comparison can tell the two apart, and a
         * switch cannot use both as case labels.
         */
        public static final int FORBIDDEN_FAVES2 = 415;
        public static final int ALREADY_EXIST = 418;
        public static final int DEVICE_FULL = 420;
        public static final int SIZE_MISMATCH = 424;
        public static final int ACCOUNT_LOCKED = 425;
        public static final int COMMAND_FAILED = 500;
        public static final int SERVICE_UNAVAILABLE = 503;
        public static final int GATEWAY_TIMEOUT = 504;
        public static final int REFRESH_REQUIRED = 508;
        public static final int ROAMING_NOT_ALLOWED = 601;
        public static final int SIM_SWAP_FORBIDDEN = 602;
        /**
         * BASE is 0x3000, which is 12288; each internal code adds a distinct small offset, e.g.
         * EOF is 0x3002, which is 12290, far above any three-digit status.
         */
        public static final int BASE = 0x3000;
        public static final int RESP_BAD_REQUEST = BASE + 0x04;
        public static final int EOF = BASE + 0x02;
        public static final int BAD_PROTOCOL = BASE + 0x08;
        public static final int BUFFER_ALREADY_USED = BASE + 0x09;
        public static final int BUFFER_FULL = BASE + 0x05;
        public static final int BUFFER_NOT_INITIALIZED = BASE + 0x06;
        public static final int NOT_FOUND = BASE + 0x07;
    }

    // Enum SyncCmd
    public static class SyncCmd {

        /**
         * Unknown 0 is what parseInt returns for an unrecognized name.
         */
        public static final int Unknown = 0;
        public static final int Alert = 1;
        public static final int StartSync = 2;
        public static final int Delete = 3;
        public static final int Replace = 4;
        public static final int Map = 5;
        public static final int Put = 6;
        public static final int Get = 7;
        public static final int Add = 8;
        public static final int Result = 9;
        public static final int StartMessage = 10;
        public static final int EndSync = 11;
        public static final int EndMessage = 12;
        public static final int Status = 13;
        public static final int Move = 14;
        public static final int Search = 15;

        /**
         * Matching is exact and case-sensitive through compareTo, and a null argument throws
         * NullPointerException. "SyncHdr" maps to StartMessage, "Results" in the plural to Result,
         * and "Sync" to StartSync. No name maps to Status, EndSync or EndMessage, so those are
         * never returned, and "sync" or "Status" gives Unknown.
         */
        public static final int parseInt(final String a_Cmd) {
            if (a_Cmd.compareTo("SyncHdr") == 0) {
                return StartMessage;
            }
            if (a_Cmd.compareTo("Alert") == 0) {
                return Alert;
            }
            if (a_Cmd.compareTo("Put") == 0) {
                return Put;
            }
            if (a_Cmd.compareTo("Results") == 0) {
                return Result;
            }
            if (a_Cmd.compareTo("Get") == 0) {
                return Get;
            }
            if (a_Cmd.compareTo("Add") == 0) {
                return Add;
            }
            if (a_Cmd.compareTo("Replace") == 0) {
                return Replace;
            }
            if (a_Cmd.compareTo("Delete") == 0) {
                return Delete;
            }
            if (a_Cmd.compareTo("Move") == 0) {
                return Move;
            }
            if (a_Cmd.compareTo("Sync") == 0) {
                return StartSync;
            }
            if (a_Cmd.compareTo("Search") == 0) {
                return Search;
            }
            if (a_Cmd.compareTo("Map") == 0) {
                return Map;
            }
            return Unknown;
        }

        /**
         * This is the inverse of parseInt for the twelve mapped commands only. Status, EndSync,
         * EndMessage, Unknown and any out-of-range value all give "Unknown", so
         * parseInt(toString(Status)) returns Unknown rather than Status.
         */
        public static final String toString(final int a_Cmd) {
            switch (a_Cmd) {
                case StartMessage:
                    return "SyncHdr";
                case Alert:
                    return "Alert";
                case Put:
                    return "Put";
                case Result:
                    return "Results";
                case Get:
                    return "Get";
                case Add:
                    return "Add";
                case Replace:
                    return "Replace";
                case Delete:
                    return "Delete";
                case Move:
                    return "Move";
                case StartSync:
                    return "Sync";
                case Search:
                    return "Search";
                case Map:
                    return "Map";
                default:
                    return "Unknown";
            }
        }
    }
    // 
    // <summary>
    // Enum SyncMode
    // </summary>

    public static class SyncMode {

        public static final int UNDEFINED = 0;
        public static final int CLIENT_2WAY_SYNC = 200;
        public static final int SLOW_SYNC = 201;
        public static final int CLIENT_1WAY_SYNC = 202;
        public static final int CLIENT_REFRESH_SYNC = 203;
        public static final int SERVER_1WAY_SYNC = 204;
        public static final int SERVER_REFRESH_SYNC = 205;
        public static final int TWO_WAY_SYNC_BY_SERVER = 206;
        public static final int CLIENT_1WAY_SYNC_BY_SERVER = 207;
        public static final int CLIENT_REFRESH_SYNC_BY_SERVER = 208;
        public static final int SERVER_1WAY_SYNC_BY_SERVER = 209;
        public static final int SERVER_REFRESH_SYNC_BY_SERVER = 210;
        public static final int INFORMATIONAL = 101;
        public static final int SUSPEND = 224;
        public static final int RESUME = 225;
        /**
         * SERVER_GET and the 2001 to 2003 values lie outside the 101 to 225 span of the other
         * modes.
         */
        public static final int SERVER_GET = 1001;
        public static final int NEXT_PACKAGE = 222;
        public static final int SERVER_GET_ITEMS = 2001;
        public static final int SERVER_GET_NUMBER_OF_CHANGES = 2002;
        public static final int SERVER_DELETE_ITEMS = 2003;

        /**
         * Maps 200 to 201, 202 to 203 and 204 to 205; any other value comes back unchanged. A mode
         * that is already slow stays as it is, so toSlowSync(toSlowSync(202)) is still 203.
         */
        public static final int toSlowSync(int a_SyncMode) {
            // On passe en mode slow si on peut
            switch (a_SyncMode) {
                case CLIENT_2WAY_SYNC:
                    a_SyncMode = SLOW_SYNC;
                    break;
                case CLIENT_1WAY_SYNC:
                    a_SyncMode = CLIENT_REFRESH_SYNC;
                    break;
                case SERVER_1WAY_SYNC:
                    a_SyncMode = SERVER_REFRESH_SYNC;
                    break;
            }
            return a_SyncMode;
        }

        /**
         * This is true exactly for the three outputs of toSlowSync's mapped cases, so it holds for
         * toSlowSync(m) for every m from 200 to 205; the _BY_SERVER modes 206 to 210 give false.
         */
        public static final boolean isSlowMode(int a_SyncMode) {
            return (a_SyncMode == SLOW_SYNC) || (a_SyncMode == CLIENT_REFRESH_SYNC) || (a_SyncMode == SERVER_REFRESH_SYNC);
        }

        /**
         * Only 204 and 205 count as import. Two-way modes such as 200 and 201 give false here and
         * in isExportMode.
         */
        public static final boolean isImportMode(int a_SyncMode) {
            return (a_SyncMode == SERVER_1WAY_SYNC) || (a_SyncMode == SERVER_REFRESH_SYNC);
        }

        /**
         * Only 202 and 203 count as export.
         */
        public static final boolean isExportMode(int a_SyncMode) {
            return (a_SyncMode == CLIENT_1WAY_SYNC) || (a_SyncMode == CLIENT_REFRESH_SYNC);
        }

        /*
        TESTE SI A_MODE1 ET A_MODE2 ONT LE MEME COMPORTEMENT
        EXEMPLE CLIENT_1WAY_SYNC et CLIENT_REFRESH_SYNC
         */
        public static final boolean isSameMode(int a_SyncMode1, int a_SyncMode2) {
            // This is true only when both values are in {204, 205} or both are in {202, 203}:
            // (202, 203) is true, but (200, 200) is false, because two-way modes belong to neither
            // group even when the two values are equal.
            return (((a_SyncMode1 == SERVER_1WAY_SYNC) || (a_SyncMode1 == SERVER_REFRESH_SYNC))
                    && ((a_SyncMode2 == SERVER_1WAY_SYNC) || (a_SyncMode2 == SERVER_REFRESH_SYNC)))
                    || (((a_SyncMode1 == CLIENT_1WAY_SYNC) || (a_SyncMode1 == CLIENT_REFRESH_SYNC))
                    && ((a_SyncMode2 == CLIENT_1WAY_SYNC) || (a_SyncMode2 == CLIENT_REFRESH_SYNC)));
        }
    }  // end class SyncMode
}
