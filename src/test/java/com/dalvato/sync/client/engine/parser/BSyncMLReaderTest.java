package com.dalvato.sync.client.engine.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dalvato.sync.client.engine.encoder.file.BFileObjectEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.junit.Test;

public class BSyncMLReaderTest {

  /** Logs what the reader hands over, one line per call */
  static class Recorder implements ISyncHandler {
    final List<String> log = new ArrayList<String>();

    static String st(TSourceTarget a) {
      return a == null ? "-" : a.LocUri;
    }

    public void startMessage(TSyncHeader h) {
      log.add("hdr " + h.VersionDtd + " " + h.MsgId + " " + st(h.Source) + " " + st(h.Target) + " " + h.MaxMsgSize
          + " " + h.Credential.Type + " " + h.Credential.Format + " " + h.Credential.Data);
    }
    public void status(TStatus s) {
      log.add("status " + s.CmdId + " " + s.MsgRef + " " + s.CmdRef + " " + s.Cmd + " " + s.RetCode + " "
          + s.TargetRef + " " + s.SourceRef + " " + s.Chal.NextNonce);
    }
    public void alert(TAlert a) {
      log.add("alert " + a.CmdId + " " + a.SyncMode + " " + st(a.Items[0].Target) + " " + st(a.Items[0].Source)
          + " " + a.Items[0].Meta.Next);
    }
    public void startSync(TStartSync s) {
      log.add("sync " + s.CmdId + " " + st(s.Target) + " " + st(s.Source));
    }
    public void listSyncCmd(TSyncCmd c) throws IOException {
      TItem i = c.Items[0];
      log.add("cmd " + c.Cmd + " " + c.CmdId + " " + c.EncodingType + " " + st(i.Source)
          + " " + (i.Data == null ? "-" : new String(i.Data, "UTF-8")));
    }
    public void endSync() {
      log.add("endsync");
    }
    public void map(TMap m) {
      log.add("map " + m.CmdId + " " + st(m.Target) + " " + st(m.Items[0].Source) + ">" + st(m.Items[0].Target));
    }
    public void put(TPut p) {
      TDataStore d = p.DevInf.DataStores[0];
      log.add("put " + p.CmdId + " " + p.Type + " " + st(p.Source) + " " + p.DevInf.DeviceId + " " + d.SourceRef
          + " " + d.DecodingPref.ContentType + " " + Arrays.toString(d.SyncModes) + " "
          + d.SyncCapabilities[0].Properties[0].Name + " " + d.SyncCapabilities[0].Properties[0].PropParams[0].ValEnums[1]);
    }
    public void get(TGet g) {
      log.add("get");
    }
    public void results(TResults r) {
      log.add("results");
    }
    public void endMessage(boolean f) {
      log.add("end " + f);
    }
  }

  static TSourceTarget st(String a_LocUri) {
    TSourceTarget st = new TSourceTarget();
    st.LocUri = a_LocUri;
    return st;
  }

  static TSyncHeader header(int a_MsgId) {
    TSyncHeader h = new TSyncHeader();
    h.VersionDtd = "1.2";
    h.VersionProto = "SyncML/1.2";
    h.SessionId = "1";
    h.MsgId = a_MsgId;
    h.Source = st("IMEI:3512");
    h.Target = st("http://127.0.0.1/sync");
    h.MaxMsgSize = 10000;
    return h;
  }

  static TSyncCmd command(int a_Cmd, int a_CmdId, String a_Source) {
    TSyncCmd c = new TSyncCmd(a_Cmd);
    c.CmdId = a_CmdId;
    c.Items = new TItem[] {new TItem()};
    c.Items[0].Source = st(a_Source);
    return c;
  }

  @Test
  public void writtenMessageIsReadBack() throws Exception {
    BSyncMLWriter writer = new BSyncMLWriter(10000);
    TSyncHeader h = header(2);
    h.Credential = new TCredential();
    h.Credential.Type = "syncml:auth-basic";
    h.Credential.Format = "b64";
    h.Credential.Data = "Ym9iOnB3";
    writer.startMessage(h, false);

    TStatus status = new TStatus();
    status.CmdId = 1;
    status.MsgRef = 1;
    status.Cmd = 10;
    status.RetCode = 401;
    status.TargetRef = "http://127.0.0.1/sync";
    status.SourceRef = "IMEI:3512";
    status.Chal = new TMetaInf();
    status.Chal.NextNonce = "bm9uY2U=";
    writer.status(status);

    TAlert alert = new TAlert();
    alert.CmdId = 2;
    alert.SyncMode = 200;
    alert.Items = new TItem[] {new TItem()};
    alert.Items[0].Target = st("./Address");
    alert.Items[0].Source = st("./Contacts");
    alert.Items[0].Meta = new TMetaInf();
    alert.Items[0].Meta.Next = "1614834367";
    writer.alert(alert);

    TPut put = new TPut();
    put.CmdId = 3;
    put.Type = "application/vnd.syncml-devinf+wbxml";
    put.Source.LocUri = "./devinf12";
    put.DevInf.DeviceId = "IMEI:3512";
    TDataStore store = new TDataStore();
    store.SourceRef = "./Address";
    store.DecodingPref = new TEncodingInf();
    store.DecodingPref.ContentType = "text/x-vcard";
    store.SyncModes = new int[] {1, 2};
    TProperty tel = new TProperty();
    tel.Name = "TEL";
    tel.PropParams = new TPropParam[] {new TPropParam()};
    tel.PropParams[0].Name = "TYPE";
    tel.PropParams[0].ValEnums = new String[] {"HOME", "CELL"};
    store.SyncCapabilities = new TSyncCapabilities[] {new TSyncCapabilities()};
    store.SyncCapabilities[0].ContentType = "text/x-vcard";
    store.SyncCapabilities[0].Properties = new TProperty[] {tel};
    put.DevInf.DataStores = new TDataStore[] {store};
    writer.put(put);

    TStartSync sync = new TStartSync();
    sync.CmdId = 4;
    sync.Target = st("./Address");
    sync.Source = st("./Contacts");
    writer.startSync(sync);
    TSyncCmd add = command(8, 5, "12");
    add.EncodingType = "text/x-vcard";
    add.Items[0].Data = "BEGIN:VCARD\r\nN:Doe;John\r\nEND:VCARD\r\n".getBytes("UTF-8");
    writer.add(add);
    writer.delete(command(3, 6, "13"));
    writer.endSync();

    TMap map = new TMap();
    map.CmdId = 7;
    map.Target = st("./Address");
    map.Source = st("./Contacts");
    map.Items = new TMapItem[] {new TMapItem()};
    map.Items[0].Source = st("12");
    map.Items[0].Target = st("guid-12");
    writer.map(map);
    writer.endMessage(true);

    Recorder recorder = new Recorder();
    BSyncMLReader reader = new BSyncMLReader(recorder);
    byte[] data = writer.getData();
    reader.setData(data, data.length);
    reader.processData();

    assertEquals(Arrays.asList(
        "hdr 1.2 2 IMEI:3512 http://127.0.0.1/sync 10000 syncml:auth-basic b64 Ym9iOnB3",
        "status 1 1 0 10 401 http://127.0.0.1/sync IMEI:3512 bm9uY2U=",
        "alert 2 200 ./Address ./Contacts 1614834367",
        "put 3 application/vnd.syncml-devinf+wbxml ./devinf12 IMEI:3512 ./Address text/x-vcard [1, 2] TEL CELL",
        "sync 4 ./Address ./Contacts",
        "cmd 8 5 text/x-vcard 12 BEGIN:VCARD\r\nN:Doe;John\r\nEND:VCARD\r\n",
        "cmd 3 6 null 13 -",
        "endsync",
        "map 7 ./Address 12>guid-12",
        "end true"), recorder.log);
  }

  @Test
  public void textSplitOverStringTableAndInlineStringIsJoined() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // WBXML 1.2, SyncML 1.2, UTF-8, string table "application"
    out.write(new byte[] {0x02, (byte) 0xA4, 0x01, 0x6A, 12});
    out.write("application\0".getBytes("UTF-8"));
    // SyncML, SyncBody, Sync, Add, CmdID "5", Meta, Type (MetInf page) = STR_T 0 + STR_I "/message+wbxml"
    out.write(new byte[] {0x6D, 0x6B, 0x6A, 0x45, 0x4B, 0x03, '5', 0, 0x01, 0x5A, 0x00, 0x01, 0x53, (byte) 0x83, 0, 0x03});
    out.write("/message+wbxml\0".getBytes("UTF-8"));
    // END Type, page 0, END Meta, Item, Source, LocURI "12", then END of everything open
    out.write(new byte[] {0x01, 0x00, 0x00, 0x01, 0x54, 0x67, 0x57, 0x03, '1', '2', 0, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01});

    Recorder recorder = new Recorder();
    BSyncMLReader reader = new BSyncMLReader(recorder);
    reader.setData(out.toByteArray(), out.size());
    reader.processData();

    assertEquals(Arrays.asList("sync 0 - -", "cmd 8 5 application/message+wbxml 12 -", "endsync", "end false"),
        recorder.log);
  }

  @Test
  public void largeFileGoesOverSeveralMessagesUnchanged() throws Exception {
    final byte[] body = new byte[2500];
    new Random(7).nextBytes(body);
    BFileObjectEncoder sender = new BFileObjectEncoder();
    sender.setName("photo.jpg");
    sender.setModificationDate(1614834367000L);
    sender.setSize(body.length);
    sender.setBody(new ByteArrayInputStream(body), 0);

    // the receiving side as the file connector does it: the first chunk names the file and
    // opens the output, the reader streams the next ones into it
    final ByteArrayOutputStream received = new ByteArrayOutputStream();
    final BFileObjectEncoder receiver = new BFileObjectEncoder();
    final BSyncMLReader[] reader = new BSyncMLReader[1];
    final List<String> chunks = new ArrayList<String>();
    reader[0] = new BSyncMLReader(new Recorder() {
      @Override
      public void startMessage(TSyncHeader h) {
      }

      @Override
      public void listSyncCmd(TSyncCmd c) {
        TItem item = c.Items[0];
        chunks.add(item.Truncated + " " + (item.Data != null));
        if (item.Data != null) {
          try {
            receiver.decode(item.Data, false);
            receiver.setOutput(received);
            receiver.decode();
          } catch (Exception e) {
            throw new AssertionError(e);
          }
          receiver.getOutput().id = item.Source.LocUri;
          reader[0].setOutputStream(receiver.getOutput());
        }
        if (!item.Truncated) {
          reader[0].setOutputStream(null);
        }
      }
    });

    int msgId = 1;
    boolean more;
    do {
      BSyncMLWriter writer = new BSyncMLWriter(1000);
      writer.startMessage(header(msgId++), false);
      TStartSync sync = new TStartSync();
      sync.Target = st("./Files");
      writer.startSync(sync);
      TSyncCmd add = command(8, 1, "F7");
      sender.setAvailableSize(writer.getFreeSize() - 100);
      add.Items[0].Writer = sender;
      add.Items[0].Truncated = more = sender.moreData();
      writer.add(add);
      writer.endSync();
      writer.endMessage(!more);
      byte[] data = writer.getData();
      reader[0].setData(data, data.length);
      reader[0].processData();
    } while (more);

    // the first chunk carries the header, the next ones are streamed: none has Data
    assertEquals(Arrays.asList("true true", "true false", "true false", "false false"), chunks);
    assertEquals("photo.jpg", receiver.getFileName());
    assertArrayEquals(body, received.toByteArray());
  }
}
