package com.dalvato.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.kxml2.wap.Wbxml;
import org.kxml2.wap.WbxmlParser;
import org.kxml2.wap.WbxmlSerializer;
import org.kxml2.wap.syncml.SyncML;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the SyncML backup server, for tests and local runs. A small SyncML 1.2 server over
 * HTTP (the JDK's com.sun.net.httpserver) that reads and writes WBXML with kXML2's codec and SyncML
 * tag tables, so it checks the client independently of the client's own codec.
 * <p>
 * It keeps, in memory, the items of each account (login) per database (./Address, ./Sms, ./Files, and
 * the event feeds and messages ./feeds, ./messages);
 * item data is opaque (chunks sent with MoreData are joined). Per device (SyncHdr Source) and
 * database it keeps the anchor of the last complete sync, the last change it sent and the client
 * ids mapped to its item ids. A session follows the SyncML package flow: basic authentication (SyncHdr
 * status 212, 401 on a wrong password); Alert status 200 (508 for a two-way sync without a known
 * anchor), Put status 200, Get of ./devinf12 answered with Results; the client's Sync with item statuses
 * 201 (Add), 200 (Replace, Delete), 213 (chunk with MoreData); after the client's Final, the server's
 * Sync per database (all items for slow and refresh-from-server syncs, the changes since the device's
 * last sync for two-way and one-way-from-server syncs, empty for backups), split over messages within
 * the client's MaxMsgSize, for each database whose client Sync came (a restore sends none): the client
 * syncs several databases one after the other, each Sync ending with a Final; then the Map, and a last
 * reply of statuses only.
 * Commands outside a Sync, on a database named by their Meta EMI: a Get of items by id answers a
 * Results per item (sent over several messages when they do not fit in one), a Get of the database
 * itself answers its number of changes for the device and their size; a Delete deletes items by id.
 * Each reply carries the request's MsgID. Other HTTP requests: a POST that is not SyncML stores its
 * body at its path and answers it; a GET answers the body stored at its path, else the app status
 * kept for the device (header tmo-imei) as a number.
 * <p>
 * Run: {@code SyncServerStub <port> [login:password ...] [status=N]}.
 */
public class SyncServerStub {

    private static final String DEVINF_TYPE = "application/vnd.syncml-devinf+wbxml";
    private static final String[] DATABASES = { "./Address", "./Sms", "./Files", "./feeds", "./messages" };
    private static final String[] TYPES = { "text/x-vcard", "application/message+wbxml",
            "application/vnd.omads-file+wbxml", "application/dalvato-feed+wbxml", "application/dalvato-feed+wbxml" };
    /** DevInf 1.2 tags, code page 0, from token 0x05 */
    private static final String[] DEVINF_TAGS = ("CTCap CTType DataStore DataType DevID DevInf DevTyp DisplayName"
            + " DSMem Ext FwV HwV Man MaxGUIDSize MaxID MaxMem Mod OEM ParamName PropName Rx Rx-Pref SharedMem"
            + " MaxSize SourceRef SwV SyncCap SyncType Tx Tx-Pref ValEnum VerCT VerDTD XNam XVal UTC"
            + " SupportNumberOfChanges SupportLargeObjs Property PropParam MaxOccur NoTruncate x2F Filter-Rx"
            + " FilterCap FilterKeyword FieldLevel SupportHierarchicalSync").split(" ");
    /** Replies a client may still get once its session is over, before the server stops it */
    private static final int EXTRA_ROUNDS = 3;

    /** An item of a database; a deleted item stays as a mark for the two-way syncs of other devices */
    private static class Item {
        String guid;
        String type;
        byte[] data;
        long seq;
        boolean deleted;
    }

    /** What the server knows of one database of a device */
    private static class DeviceDb {
        String anchor;
        long seq;
        Map<String, String> guidByLuid = new HashMap<String, String>();

        String luidOf(String a_Guid) {
            for (Map.Entry<String, String> e : guidByLuid.entrySet()) {
                if (e.getValue().equals(a_Guid)) {
                    return e.getKey();
                }
            }
            return null;
        }
    }

    /** A database being synced in a session */
    private static class DbSync {
        String db;
        String clientDb;
        int mode;
        String next;
        DeviceDb device;
        Set<String> touched = new HashSet<String>();
        Deque<Out> outs;
        long seq;
        /** The client's Sync came (restores: none comes), so the server's may follow */
        boolean ready;
        boolean sent;
    }

    /** A command of the server's Sync: its item, and how much of its data went already */
    private static class Out {
        String cmd;
        String guid;
        String luid;
        String type;
        byte[] data;
        int sent;
    }

    private static class Session {
        String login;
        String device;
        boolean authenticated;
        int phase;
        int maxMsgSize = 10000;
        Map<String, DbSync> dbs = new LinkedHashMap<String, DbSync>();
        Map<String, ByteArrayOutputStream> chunks = new HashMap<String, ByteArrayOutputStream>();
        /** Results of Gets not sent yet */
        Deque<Node> results = new ArrayDeque<Node>();
    }

    /** A body posted over plain HTTP */
    private static class Document {
        String type;
        byte[] data;
    }

    private static final int ALERTS = 0, CLIENT_SYNC = 1, SERVER_SYNC = 2, MAPS = 3, DONE = 4;

    private final HttpServer _http;
    private final Map<String, String> _passwords = new HashMap<String, String>();
    private final Map<String, Map<String, Map<String, Item>>> _items = new HashMap<String, Map<String, Map<String, Item>>>();
    private final Map<String, DeviceDb> _devices = new HashMap<String, DeviceDb>();
    private final Map<String, Session> _sessions = new HashMap<String, Session>();
    private final Map<String, Integer> _appStatus = new HashMap<String, Integer>();
    private final Map<String, Document> _documents = new HashMap<String, Document>();
    private long _seq;
    private boolean _log;

    /**
     * Starts the server on a loopback port (0: a free one, see getPort).
     */
    public SyncServerStub(int a_Port) throws IOException {
        _http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), a_Port), 0);
        _http.createContext("/", this::exchange);
        _http.start();
    }

    public int getPort() {
        return _http.getAddress().getPort();
    }

    public void stop() {
        _http.stop(0);
    }

    /** Creates the account or changes its password */
    public synchronized void setPassword(String a_Login, String a_Password) {
        _passwords.put(a_Login, a_Password);
    }

    /** The app status answered to a device (its tmo-imei header); a null device: every other device */
    public synchronized void setAppStatus(String a_Device, int a_Status) {
        _appStatus.put(a_Device, a_Status);
    }

    /** The items an account holds in a database: item id -> data */
    public synchronized Map<String, byte[]> getItems(String a_Login, String a_Db) {
        Map<String, byte[]> items = new LinkedHashMap<String, byte[]>();
        for (Item item : items(a_Login, a_Db).values()) {
            if (!item.deleted) {
                items.put(item.guid, item.data);
            }
        }
        return items;
    }

    /** Adds an item on the server side; returns its id */
    public synchronized String addItem(String a_Login, String a_Db, byte[] a_Data) {
        Item item = new Item();
        item.guid = Long.toString(++_seq);
        item.type = TYPES[Arrays.asList(DATABASES).indexOf(a_Db)];
        store(a_Login, a_Db, item, a_Data);
        return item.guid;
    }

    public synchronized void replaceItem(String a_Login, String a_Db, String a_Guid, byte[] a_Data) {
        store(a_Login, a_Db, items(a_Login, a_Db).get(a_Guid), a_Data);
    }

    public synchronized void deleteItem(String a_Login, String a_Db, String a_Guid) {
        store(a_Login, a_Db, items(a_Login, a_Db).get(a_Guid), null);
    }

    private Map<String, Item> items(String a_Login, String a_Db) {
        Map<String, Map<String, Item>> dbs = _items.get(a_Login);
        if (dbs == null) {
            _items.put(a_Login, dbs = new HashMap<String, Map<String, Item>>());
        }
        Map<String, Item> items = dbs.get(a_Db);
        if (items == null) {
            dbs.put(a_Db, items = new LinkedHashMap<String, Item>());
        }
        return items;
    }

    /** Stores new data for an item (null deletes it) and marks it as changed */
    private void store(String a_Login, String a_Db, Item a_Item, byte[] a_Data) {
        a_Item.data = a_Data;
        a_Item.deleted = (a_Data == null);
        a_Item.seq = ++_seq;
        items(a_Login, a_Db).put(a_Item.guid, a_Item);
    }

    private void exchange(HttpExchange a_Exchange) throws IOException {
        byte[] reply = new byte[0];
        int code = 200;
        String type = "application/vnd.syncml+wbxml";
        String method = a_Exchange.getRequestMethod();
        String path = a_Exchange.getRequestURI().getPath();
        try {
            Document document = null;
            if ("POST".equals(method) && type.equals(a_Exchange.getRequestHeaders().getFirst("Content-Type"))) {
                reply = message(readAll(a_Exchange.getRequestBody()));
            } else if ("POST".equals(method)) {
                document = post(path, a_Exchange.getRequestHeaders().getFirst("Content-Type"),
                        readAll(a_Exchange.getRequestBody()));
            } else if ("GET".equals(method) && (document = document(path)) == null) {
                reply = appStatus(a_Exchange.getRequestHeaders().getFirst("tmo-imei"));
                type = "text/plain";
            } else if (!"GET".equals(method)) {
                code = 405;
            }
            if (document != null) {
                reply = document.data;
                type = (document.type != null) ? document.type : "application/octet-stream";
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        a_Exchange.getResponseHeaders().set("Content-Type", type);
        a_Exchange.sendResponseHeaders(code, reply.length > 0 ? reply.length : -1);
        OutputStream out = a_Exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    /** Stores a body posted at a path */
    private synchronized Document post(String a_Path, String a_Type, byte[] a_Data) {
        Document document = new Document();
        document.type = a_Type;
        document.data = a_Data;
        _documents.put(a_Path, document);
        return document;
    }

    private synchronized Document document(String a_Path) {
        return _documents.get(a_Path);
    }

    private synchronized byte[] appStatus(String a_Device) {
        Integer status = _appStatus.get(a_Device);
        if (status == null) {
            status = _appStatus.containsKey(null) ? _appStatus.get(null) : 0;
        }
        return status.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Answers one SyncML message.
     */
    private synchronized byte[] message(byte[] a_Body) throws Exception {
        Node request = Node.parse(a_Body, SyncML.createParser());
        Node header = request.child("SyncHdr");
        Node body = request.child("SyncBody");
        String device = header.text("Source", "LocURI");
        int msgId = Integer.parseInt(header.text("MsgID"));
        Session session = _sessions.get(device);
        if (session == null || msgId == 1) {
            session = new Session();
            session.device = device;
            _sessions.put(device, session);
        }
        if (header.text("Meta", "MaxMsgSize") != null) {
            session.maxMsgSize = Integer.parseInt(header.text("Meta", "MaxMsgSize"));
        }
        Reply reply = new Reply(header, session.maxMsgSize);
        boolean waiting = !session.results.isEmpty();
        int code = 200;
        if (!session.authenticated) {
            code = authenticate(session, header.child("Cred")) ? 212 : 401;
        } else if (session.phase >= DONE && ++session.phase > DONE + EXTRA_ROUNDS) {
            code = 500;
        }
        reply.status(reply.msgRef, 0, "SyncHdr", code, header.text("Target", "LocURI"), device);
        if (code != 200 && code != 212) {
            _sessions.remove(device);
            return reply.encode(true);
        }
        boolean last = (body.child("Final") != null);
        for (Node command : body.kids) {
            switch (command.name) {
                case "Alert": alert(session, reply, command); break;
                case "Put": reply.status(command, 200, null, command.text("Item", "Source", "LocURI")); break;
                case "Get": get(session, reply, command); break;
                case "Delete": delete(session, reply, command); break;
                case "Sync": sync(session, reply, command); break;
                case "Map": map(session, reply, command); break;
                case "Status": case "Results": case "Final": break;
                default: reply.status(command, 406, null, null); break;
            }
        }
        boolean end = true;
        if (session.phase == ALERTS || session.phase == CLIENT_SYNC) {
            end = last;
            if (last && session.phase++ == CLIENT_SYNC) {
                for (DbSync d : session.dbs.values()) {
                    if (d.ready && d.outs == null) {
                        d.outs = changes(session, d);
                    }
                }
            }
        }
        if (session.phase == SERVER_SYNC) {
            end = fill(session, reply);
            if (end) {
                // the client syncs its databases one after the other (BSyncInfos sequential): back
                // to its Syncs while one has not come
                session.phase = MAPS;
                for (DbSync d : session.dbs.values()) {
                    if (!d.ready) {
                        session.phase = CLIENT_SYNC;
                    }
                }
            }
        } else if (session.phase == MAPS && last) {
            for (DbSync d : session.dbs.values()) {
                d.device.anchor = (d.next != null) ? d.next : "";
                d.device.seq = d.seq;
            }
            session.phase = DONE;
        }
        if (waiting || !session.results.isEmpty()) {
            end = (waiting || end) && results(session, reply);
        }
        if (_log) {
            System.out.println("SyncServerStub: " + device + " message " + msgId + " -> phase " + session.phase
                    + ", " + reply.body.kids.size() + " commands" + (end ? ", final" : ""));
        }
        return reply.encode(end);
    }

    private boolean authenticate(Session a_Session, Node a_Cred) {
        if (a_Cred == null || !"syncml:auth-basic".equals(a_Cred.text("Meta", "Type"))) {
            return false;
        }
        String credential = new String(Base64.getDecoder().decode(a_Cred.text("Data").trim()), StandardCharsets.UTF_8);
        int colon = credential.indexOf(':');
        String login = credential.substring(0, Math.max(colon, 0));
        String password = _passwords.get(login);
        if (colon < 0 || password == null || !password.equals(credential.substring(colon + 1))) {
            return false;
        }
        a_Session.login = login;
        a_Session.authenticated = true;
        return true;
    }

    private void alert(Session a_Session, Reply a_Reply, Node a_Alert) {
        int mode = Integer.parseInt(a_Alert.text("Data"));
        String db = a_Alert.text("Item", "Target", "LocURI");
        String clientDb = a_Alert.text("Item", "Source", "LocURI");
        int code = 200;
        if (mode < 200 || mode > 205 && mode != 225) {
            // next message (222), suspend (224): nothing to do
            if (mode == 224) {
                a_Session.phase = DONE;
            }
        } else if (!Arrays.asList(DATABASES).contains(db)) {
            code = 404;
        } else {
            DbSync d = new DbSync();
            d.db = db;
            d.clientDb = clientDb;
            d.next = a_Alert.text("Item", "Meta", "Anchor", "Next");
            d.device = device(a_Session, db);
            String last = a_Alert.text("Item", "Meta", "Anchor", "Last");
            if (mode == 225 || mode == 200 && (d.device.anchor == null || last != null && !last.equals(d.device.anchor))) {
                // no suspended session is kept, nor an unknown anchor: slow sync
                code = 508;
                mode = 201;
            }
            d.mode = mode;
            d.ready = (mode == 204 || mode == 205);
            if (mode == 203) {
                for (Item item : items(a_Session.login, db).values()) {
                    if (!item.deleted) {
                        store(a_Session.login, db, item, null);
                    }
                }
            }
            if (mode == 203 || mode == 205) {
                d.device.guidByLuid.clear();
            }
            a_Session.dbs.put(db, d);
        }
        a_Reply.status(a_Alert, code, db, clientDb);
    }

    private DeviceDb device(Session a_Session, String a_Db) {
        String key = a_Session.login + "\n" + a_Session.device + "\n" + a_Db;
        DeviceDb device = _devices.get(key);
        if (device == null) {
            _devices.put(key, device = new DeviceDb());
        }
        return device;
    }

    private void get(Session a_Session, Reply a_Reply, Node a_Get) throws IOException {
        String target = a_Get.text("Item", "Target", "LocURI");
        boolean devInf = DEVINF_TYPE.equals(a_Get.text("Meta", "Type")) || "./devinf12".equals(target);
        if (!devInf) {
            getItems(a_Session, a_Reply, a_Get);
        } else {
            a_Reply.status(a_Get, 200, target, null);
            Node devInfo = new Node("DevInf").add("VerDTD", "1.2").add("Man", "dalvato").add("Mod", "SyncServerStub")
                    .add("SwV", "1.0").add("HwV", "1.0").add("FwV", "1.0").add("DevID", "SyncServerStub")
                    .add("DevTyp", "server").add(new Node("UTC")).add(new Node("SupportLargeObjs"))
                    .add(new Node("SupportNumberOfChanges"));
            for (int i = 0; i < DATABASES.length; i++) {
                Node syncCap = new Node("SyncCap");
                for (int type = 1; type <= 7; type++) {
                    syncCap.add("SyncType", Integer.toString(type));
                }
                devInfo.add(new Node("DataStore").add("SourceRef", DATABASES[i]).add("MaxGUIDSize", "20")
                        .add(new Node("Rx-Pref").add("CTType", TYPES[i]).add("VerCT", i == 0 ? "2.1" : "1.0"))
                        .add(new Node("Tx-Pref").add("CTType", TYPES[i]).add("VerCT", i == 0 ? "2.1" : "1.0"))
                        .add(syncCap));
            }
            WbxmlSerializer serializer = new WbxmlSerializer();
            serializer.setTagTable(0, DEVINF_TAGS);
            Node results = a_Reply.command("Results").add("MsgRef", Integer.toString(a_Reply.msgRef))
                    .add("CmdRef", a_Get.text("CmdID")).add(new Node("Meta").add("Type", DEVINF_TYPE))
                    .add(new Node("Item").add(Node.loc("Source", "./devinf12"))
                            .add(new Node("Data", devInfo.encode(serializer))));
            a_Reply.body.add(results);
        }
    }

    /** The database a command outside a Sync names in its Meta EMI (the client may append parameters) */
    private static String database(Node a_Command) {
        String emi = a_Command.text("Meta", "EMI");
        for (String db : DATABASES) {
            if (emi != null && emi.startsWith(db)) {
                return db;
            }
        }
        return null;
    }

    /** The item of a database with this id; null if there is none or it is deleted */
    private Item item(Session a_Session, String a_Db, String a_Guid) {
        Item item = (a_Db != null) ? items(a_Session.login, a_Db).get(a_Guid) : null;
        return (item != null && !item.deleted) ? item : null;
    }

    /**
     * A Get of items by id: a Status per item, a Results per item found (its Target is the client id the
     * Get gave); a Get of the database itself: its number of changes for the device and their size.
     */
    private void getItems(Session a_Session, Reply a_Reply, Node a_Get) {
        String db = database(a_Get);
        for (Node wanted : a_Get.all("Item")) {
            String guid = wanted.text("Target", "LocURI");
            Item item = item(a_Session, db, guid);
            Node results = a_Reply.command("Results").add("MsgRef", Integer.toString(a_Reply.msgRef))
                    .add("CmdRef", a_Get.text("CmdID"));
            if (db != null && db.equals(guid)) {
                DeviceDb device = device(a_Session, db);
                long count = 0, size = 0;
                for (Item other : items(a_Session.login, db).values()) {
                    // what a two-way sync would send the device
                    if (other.seq > device.seq && (!other.deleted || device.luidOf(other.guid) != null)) {
                        count++;
                        size += other.deleted ? 0 : other.data.length;
                    }
                }
                results.add(new Node("Item").add("Data", Long.toString(count)))
                        .add(new Node("Item").add("Data", Long.toString(size)));
            } else if (item != null) {
                Node answer = new Node("Item");
                if (wanted.text("Source", "LocURI") != null) {
                    answer.add(Node.loc("Target", wanted.text("Source", "LocURI")));
                }
                results.add(new Node("Meta").add("Type", item.type))
                        .add(answer.add(Node.loc("Source", guid)).add(new Node("Data", item.data)));
            } else {
                a_Reply.status(a_Get, 404, guid, null);
                continue;
            }
            a_Reply.status(a_Get, 200, guid, null);
            a_Session.results.add(results);
        }
    }

    /**
     * Puts the waiting Results of Gets into a reply, as many as fit (the client takes each item whole).
     *
     * @return true when none is left
     */
    private static boolean results(Session a_Session, Reply a_Reply) throws IOException {
        for (boolean placed = false; !a_Session.results.isEmpty(); placed = true) {
            Node results = a_Session.results.peek();
            a_Reply.body.add(results);
            if (!a_Reply.fits()) {
                a_Reply.body.kids.remove(results);
                if (!placed) {
                    throw new IOException("no room for the Results of item " + results.text("Item", "Source", "LocURI"));
                }
                return false;
            }
            a_Session.results.poll();
        }
        return true;
    }

    /** A Delete outside a Sync: deletes items by id (211: not found) */
    private void delete(Session a_Session, Reply a_Reply, Node a_Delete) {
        String db = database(a_Delete);
        for (Node wanted : a_Delete.all("Item")) {
            String guid = wanted.text("Target", "LocURI");
            Item item = item(a_Session, db, guid);
            if (item != null) {
                store(a_Session.login, db, item, null);
            }
            a_Reply.status(a_Delete, item != null ? 200 : 211, guid, wanted.text("Source", "LocURI"));
        }
    }

    /**
     * The client's Sync: stores its items and answers each of them.
     */
    private void sync(Session a_Session, Reply a_Reply, Node a_Sync) {
        String db = a_Sync.text("Target", "LocURI");
        DbSync d = a_Session.dbs.get(db);
        a_Reply.status(a_Sync, d != null ? 200 : 404, db, a_Sync.text("Source", "LocURI"));
        if (d != null) {
            d.ready = true;
        }
        for (Node command : a_Sync.kids) {
            if (!command.name.equals("Add") && !command.name.equals("Replace") && !command.name.equals("Delete")) {
                continue;
            }
            for (Node item : command.all("Item")) {
                String luid = item.text("Source", "LocURI");
                String guid = item.text("Target", "LocURI");
                String type = item.text("Meta", "Type") != null ? item.text("Meta", "Type") : command.text("Meta", "Type");
                int code = 404;
                if (d != null) {
                    Node data = item.child("Data");
                    code = receive(a_Session, d, command.name, luid, guid, type, data != null ? data.data : new byte[0],
                            item.child("MoreData") != null);
                    guid = d.device.guidByLuid.get(luid);
                }
                a_Reply.status(command, code, code != 213 ? guid : null, luid);
            }
        }
    }

    /**
     * Applies one item of the client; a chunk is kept until the last one.
     */
    private int receive(Session a_Session, DbSync a_Db, String a_Cmd, String a_Luid, String a_Guid, String a_Type,
            byte[] a_Data, boolean a_More) {
        String key = a_Db.db + "\n" + a_Luid;
        ByteArrayOutputStream chunks = a_Session.chunks.remove(key);
        if (chunks != null || a_More) {
            if (chunks == null) {
                chunks = new ByteArrayOutputStream();
            }
            chunks.write(a_Data, 0, a_Data.length);
            if (a_More) {
                a_Session.chunks.put(key, chunks);
                return 213;
            }
            a_Data = chunks.toByteArray();
        }
        Map<String, Item> items = items(a_Session.login, a_Db.db);
        String guid = (a_Guid != null && items.containsKey(a_Guid)) ? a_Guid : a_Db.device.guidByLuid.get(a_Luid);
        Item item = (guid != null) ? items.get(guid) : null;
        if (a_Cmd.equals("Delete")) {
            a_Db.device.guidByLuid.remove(a_Luid);
            if (item != null && !item.deleted) {
                store(a_Session.login, a_Db.db, item, null);
                a_Db.touched.add(item.guid);
            }
            return 200;
        }
        boolean found = (item != null && !item.deleted && !a_Cmd.equals("Add"));
        if (!found && a_Db.mode == 201) {
            // slow sync: an item the server holds as it is
            for (Item other : items.values()) {
                if (!other.deleted && !a_Db.touched.contains(other.guid) && Arrays.equals(other.data, a_Data)) {
                    item = other;
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            item = new Item();
            item.guid = Long.toString(++_seq);
        }
        int code = (found && !a_Cmd.equals("Add")) ? 200 : 201;
        item.type = (a_Type != null) ? a_Type : TYPES[Arrays.asList(DATABASES).indexOf(a_Db.db)];
        store(a_Session.login, a_Db.db, item, a_Data);
        a_Db.device.guidByLuid.put(a_Luid, item.guid);
        a_Db.touched.add(item.guid);
        return code;
    }

    private void map(Session a_Session, Reply a_Reply, Node a_Map) {
        String db = a_Map.text("Target", "LocURI");
        DbSync d = a_Session.dbs.get(db);
        // without a sync of the database in the session: the ids of the items the client got by a Get
        DeviceDb device = (d != null) ? d.device : Arrays.asList(DATABASES).contains(db) ? device(a_Session, db) : null;
        a_Reply.status(a_Map, device != null ? 200 : 404, db, a_Map.text("Source", "LocURI"));
        if (device != null) {
            for (Node item : a_Map.all("MapItem")) {
                device.guidByLuid.put(item.text("Source", "LocURI"), item.text("Target", "LocURI"));
            }
        }
    }

    /**
     * What the server sends a database once the client's Sync is over.
     */
    private Deque<Out> changes(Session a_Session, DbSync a_Db) {
        Deque<Out> outs = new ArrayDeque<Out>();
        a_Db.seq = _seq;
        if (a_Db.mode == 202 || a_Db.mode == 203) {
            return outs;
        }
        boolean all = (a_Db.mode == 201 || a_Db.mode == 205);
        for (Item item : items(a_Session.login, a_Db.db).values()) {
            if (a_Db.touched.contains(item.guid) || !all && item.seq <= a_Db.device.seq || all && item.deleted) {
                continue;
            }
            Out out = new Out();
            out.guid = item.guid;
            out.type = item.type;
            out.data = item.data;
            out.luid = all ? null : a_Db.device.luidOf(item.guid);
            if (item.deleted) {
                if (out.luid == null) {
                    continue;
                }
                out.cmd = "Delete";
                a_Db.device.guidByLuid.remove(out.luid);
            } else {
                out.cmd = (out.luid != null) ? "Replace" : "Add";
            }
            outs.add(out);
        }
        return outs;
    }

    /**
     * Puts the server's Syncs into a reply, as far as they fit; a large item goes in chunks.
     *
     * @return true when everything is sent
     */
    private boolean fill(Session a_Session, Reply a_Reply) throws IOException {
        int placed = 0;
        for (DbSync d : a_Session.dbs.values()) {
            if (d.sent || d.outs == null) {
                continue;
            }
            Node sync = a_Reply.command("Sync").add(Node.loc("Target", d.clientDb)).add(Node.loc("Source", d.db));
            a_Reply.body.add(sync);
            if (!a_Reply.fits()) {
                a_Reply.body.kids.remove(sync);
                return false;
            }
            while (!d.outs.isEmpty()) {
                Out out = d.outs.peek();
                int length = (out.data != null) ? out.data.length - out.sent : 0;
                Node command = itemCommand(a_Reply, out, length);
                sync.add(command);
                int over = a_Reply.size() - a_Reply.maxSize;
                if (over > 0 && placed > 0) {
                    sync.kids.remove(command);
                    break;
                }
                while (over > 0) {
                    // alone in its message and too big: send a chunk of it
                    sync.kids.remove(command);
                    length -= over + 8;
                    if (length <= 0) {
                        throw new IOException("statuses leave no room for item " + out.guid);
                    }
                    command = itemCommand(a_Reply, out, length);
                    sync.add(command);
                    over = a_Reply.size() - a_Reply.maxSize;
                }
                placed++;
                out.sent += length;
                if (out.data != null && out.sent < out.data.length) {
                    break;
                }
                d.outs.poll();
            }
            if (!d.outs.isEmpty()) {
                if (sync.all("Add").isEmpty() && sync.all("Replace").isEmpty() && sync.all("Delete").isEmpty()) {
                    a_Reply.body.kids.remove(sync);
                }
                return false;
            }
            d.sent = true;
        }
        return true;
    }

    /** The command of an item: a_Length bytes of its data from what went already (MoreData if some remain) */
    private static Node itemCommand(Reply a_Reply, Out a_Out, int a_Length) {
        Node command = a_Reply.command(a_Out.cmd);
        Node item = new Node("Item");
        if (a_Out.luid != null) {
            item.add(Node.loc("Target", a_Out.luid));
        }
        item.add(Node.loc("Source", a_Out.guid));
        if (!a_Out.cmd.equals("Delete")) {
            Node meta = new Node("Meta").add("Type", a_Out.type);
            boolean more = a_Out.sent + a_Length < a_Out.data.length;
            if (more && a_Out.sent == 0) {
                meta.add("Size", Integer.toString(a_Out.data.length));
            }
            command.add(meta);
            item.add(new Node("Data", Arrays.copyOfRange(a_Out.data, a_Out.sent, a_Out.sent + a_Length)));
            if (more) {
                item.add(new Node("MoreData"));
            }
        }
        return command.add(item);
    }

    private static byte[] readAll(InputStream a_In) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = a_In.read(buffer); n > 0; n = a_In.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * A reply: its SyncHdr answers the request's, its body takes statuses and commands; the CmdIDs
     * are numbered when it is encoded.
     */
    private static class Reply {
        final Node header;
        final Node body = new Node("SyncBody");
        final int msgRef;
        final int maxSize;

        Reply(Node a_Request, int a_MaxSize) {
            msgRef = Integer.parseInt(a_Request.text("MsgID"));
            maxSize = a_MaxSize;
            header = new Node("SyncHdr").add("VerDTD", "1.2").add("VerProto", "SyncML/1.2")
                    .add("SessionID", a_Request.text("SessionID")).add("MsgID", Integer.toString(msgRef))
                    .add(Node.loc("Target", a_Request.text("Source", "LocURI")))
                    .add(Node.loc("Source", a_Request.text("Target", "LocURI")));
        }

        Node command(String a_Name) {
            return new Node(a_Name).add(new Node("CmdID"));
        }

        /** Status of a command of the request, unless it asks for none */
        void status(Node a_Command, int a_Code, String a_TargetRef, String a_SourceRef) {
            if (a_Command.child("NoResp") == null) {
                status(msgRef, Integer.parseInt(a_Command.text("CmdID")), a_Command.name, a_Code, a_TargetRef, a_SourceRef);
            }
        }

        void status(int a_MsgRef, int a_CmdRef, String a_Cmd, int a_Code, String a_TargetRef, String a_SourceRef) {
            body.add(command("Status").add("MsgRef", Integer.toString(a_MsgRef)).add("CmdRef", Integer.toString(a_CmdRef))
                    .add("Cmd", a_Cmd).add("TargetRef", a_TargetRef).add("SourceRef", a_SourceRef)
                    .add("Data", Integer.toString(a_Code)));
        }

        int size() throws IOException {
            return encode(false).length + 1;
        }

        boolean fits() throws IOException {
            return size() <= maxSize;
        }

        byte[] encode(boolean a_Final) throws IOException {
            number(body, new int[] { 1 });
            Node message = new Node("SyncML").add(header).add(body);
            if (a_Final) {
                body.add(new Node("Final"));
            }
            byte[] data = message.encode(SyncML.createSerializer());
            if (a_Final) {
                body.kids.remove(body.kids.size() - 1);
            }
            return data;
        }

        private static void number(Node a_Node, int[] a_Next) {
            for (Node kid : a_Node.kids) {
                if (kid.name.equals("CmdID")) {
                    kid.data = Integer.toString(a_Next[0]++).getBytes(StandardCharsets.UTF_8);
                }
                number(kid, a_Next);
            }
        }
    }

    /**
     * An element: its name, its text or opaque data, its children.
     */
    private static class Node {
        final String name;
        byte[] data;
        boolean opaque;
        final List<Node> kids = new ArrayList<Node>();

        Node(String a_Name) {
            name = a_Name;
        }

        Node(String a_Name, byte[] a_Data) {
            name = a_Name;
            data = a_Data;
            opaque = true;
        }

        static Node loc(String a_Name, String a_LocUri) {
            return new Node(a_Name).add("LocURI", a_LocUri);
        }

        Node add(Node a_Kid) {
            kids.add(a_Kid);
            return this;
        }

        /** Adds a text element; none for a null text */
        Node add(String a_Name, String a_Text) {
            if (a_Text != null) {
                Node kid = new Node(a_Name);
                kid.data = a_Text.getBytes(StandardCharsets.UTF_8);
                kids.add(kid);
            }
            return this;
        }

        Node child(String... a_Path) {
            Node node = this;
            for (String name : a_Path) {
                Node next = null;
                for (Node kid : node.kids) {
                    if (kid.name.equals(name)) {
                        next = kid;
                        break;
                    }
                }
                if (next == null) {
                    return null;
                }
                node = next;
            }
            return node;
        }

        String text(String... a_Path) {
            Node node = child(a_Path);
            return (node != null && node.data != null) ? new String(node.data, StandardCharsets.UTF_8) : null;
        }

        List<Node> all(String a_Name) {
            List<Node> all = new ArrayList<Node>();
            for (Node kid : kids) {
                if (kid.name.equals(a_Name)) {
                    all.add(kid);
                }
            }
            return all;
        }

        /** Reads a document: strings and opaque data of an element are joined */
        static Node parse(byte[] a_Document, WbxmlParser a_Parser) throws Exception {
            a_Parser.setInput(new ByteArrayInputStream(a_Document), null);
            Deque<Node> open = new ArrayDeque<Node>();
            Node root = null;
            for (int event = a_Parser.nextToken(); event != XmlPullParser.END_DOCUMENT; event = a_Parser.nextToken()) {
                if (event == XmlPullParser.START_TAG) {
                    Node node = new Node(a_Parser.getName());
                    if (open.isEmpty()) {
                        root = node;
                    } else {
                        open.peek().kids.add(node);
                    }
                    open.push(node);
                } else if (event == XmlPullParser.END_TAG) {
                    open.pop();
                } else if (event == XmlPullParser.TEXT) {
                    open.peek().append(a_Parser.getText().getBytes(StandardCharsets.UTF_8));
                } else if (event == WbxmlParser.WAP_EXTENSION && a_Parser.getWapCode() == Wbxml.OPAQUE) {
                    open.peek().append((byte[]) a_Parser.getWapExtensionData());
                }
            }
            return root;
        }

        private void append(byte[] a_Data) {
            if (data == null) {
                data = a_Data;
            } else {
                byte[] joined = Arrays.copyOf(data, data.length + a_Data.length);
                System.arraycopy(a_Data, 0, joined, data.length, a_Data.length);
                data = joined;
            }
        }

        byte[] encode(WbxmlSerializer a_Serializer) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            a_Serializer.setOutput(out, "UTF-8");
            a_Serializer.startDocument("UTF-8", null);
            write(a_Serializer);
            a_Serializer.endDocument();
            return out.toByteArray();
        }

        private void write(WbxmlSerializer a_Serializer) throws IOException {
            a_Serializer.startTag(null, name);
            if (data != null && opaque) {
                a_Serializer.writeWapExtension(Wbxml.OPAQUE, data);
            } else if (data != null) {
                a_Serializer.text(new String(data, StandardCharsets.UTF_8));
            }
            for (Node kid : kids) {
                kid.write(a_Serializer);
            }
            a_Serializer.endTag(null, name);
        }
    }

    /**
     * Starts the server: {@code SyncServerStub <port> [login:password ...] [status=N]} (N: the app status).
     */
    public static void main(String[] a_Args) throws IOException {
        SyncServerStub server = new SyncServerStub(a_Args.length > 0 ? Integer.parseInt(a_Args[0]) : 18080);
        server._log = true;
        for (int i = 1; i < a_Args.length; i++) {
            if (a_Args[i].startsWith("status=")) {
                server.setAppStatus(null, Integer.parseInt(a_Args[i].substring(7)));
            } else {
                int colon = a_Args[i].indexOf(':');
                server.setPassword(a_Args[i].substring(0, colon), a_Args[i].substring(colon + 1));
            }
        }
        System.out.println("SyncServerStub: SyncML on http://127.0.0.1:" + server.getPort() + "/sync, app status on /appstatus");
    }
}
