/*
 * Holds one SMS in the shape used by the WBXML encoder and parser, and maps it to and from a row
 * of the Event provider. load fills it from a row, storing the message text as a single text/plain
 * attachment named "body". folderToStatus and getSmsText turn a parsed message back into the
 * status and text columns written by the connector.
 */
package com.dalvato.sync.client.connector.sms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.event.Event;

import java.util.ArrayList;

public class TSMS {
    private static final String TAG = "TSMSAccount - ";

    private static final String FOLDER_RECEIVED = "Inbox";
    private static final String FOLDER_SENT = "Outbox";

    public static class TSMSAttachment {
        String Name;
        String MimeType;
        byte[] Body;
    }
    /**
     * load sets this only for status 1 or 2, so other statuses leave it unchanged.
     */
    public String mFolder; // "Inbox" or "Outbox"
    public long mReceived; // date of delivery
    public String mSender; // phone number
    public String mSubject; // optional
    /**
     * Kept equal to the size of mAttachments by load. Both are set together, or are 0 and null.
     */
    public int mNbAttachments; // attachments are body in message txt
    public ArrayList<TSMSAttachment> mAttachments;
    public long mModificationDate;

    /**
     * Column positions 0 to 4 are read by index in load, so this order must not change.
     */
    private static final String[] SMS_PROJECTION = new String[] {
            "_status", "_begin", "_msisdn", "_data", "_modified"};

    private static final String MIMETYPE_TEXT = "text/plain";
    private static final String BODY_SMS = "body";

    /**
     * Get the event status matching the sms folder
     */
    public int folderToStatus() {
            // The comparison ignores case. A null or unknown folder, including "Inbox", gives 1.
            return (mFolder != null && mFolder.equalsIgnoreCase(FOLDER_SENT)) ? 2 : 1;
    }

    /**
     * Read the body of the sms
     */
    public String getSmsText() {
            // Only the first attachment is used, and only when its type is text/plain and its body
            // is non-empty. Otherwise the result is an empty string. The bytes are decoded with
            // the platform default charset, matching getBytes in load.
            String body = "";
            if (mNbAttachments > 0 && mAttachments != null && !mAttachments.isEmpty()) {
                    TSMSAttachment att = mAttachments.get(0);
                    if (MIMETYPE_TEXT.equalsIgnoreCase(att.MimeType) && att.Body != null && att.Body.length > 0) {
                            body = new String(att.Body);
                    }
            }
            return body;
    }

    /**
     * Load the sms from its mobile id
     */
    public boolean load(Context a_Context, String a_cMobileId) {
            // The row URI is the mobile id appended to Event.CONTENT_URI. load returns false on a
            // null cursor or when no row matches, closing the cursor in the second case.
            Cursor curs = a_Context.getContentResolver().query(Uri.withAppendedPath(Event.CONTENT_URI, a_cMobileId), SMS_PROJECTION, null, null, null);
            if (curs == null) {
                    if (AppConfig.DEBUG)
                            Log.e("MOBILEBACKUP", TAG + "load failed cursor null");
                    return false;
            }

            if (!curs.moveToFirst()) {
                    curs.close();
                    if (AppConfig.DEBUG)
                            Log.e("MOBILEBACKUP", TAG + "load failed moveToFirst");
                    return false;
            }

            switch (curs.getInt(0)) {
            case 1:
                    mFolder = FOLDER_RECEIVED;
                    break;

            case 2:
                    mFolder = FOLDER_SENT;
                    break;
            default:
                    break;
            }
            mReceived = curs.getLong(1);
            mSender = curs.getString(2);
            String s = curs.getString(3);
            // A null or empty body yields no attachments. For example, text "hi" gives one
            // attachment with a count of 1 and body bytes "hi".
            if (s != null && s.length() > 0) {
                    mNbAttachments = 1;
                    mAttachments = new ArrayList<TSMSAttachment>(mNbAttachments);
                    TSMSAttachment att = new TSMSAttachment();
                    att.Name = BODY_SMS;
                    att.MimeType = MIMETYPE_TEXT;
                    att.Body = s.getBytes();
                    mAttachments.add(att);
            } else {
                    mNbAttachments = 0;
                    mAttachments = null;
            }
            mModificationDate = curs.getLong(4);
            curs.close();
            return true;
    }
}
