/*
 * Decodes a WBXML message body into the TSMS passed to the constructor. WbXmlParser drives the
 * callbacks: startElement and endElement map each raw tag through SYNCMLENUM.TagTable and call
 * start and end, which record the current tag. Text and binary callbacks then route data into TSMS
 * fields according to that tag. Attachments are filled in order, using an index that advances at
 * each attachment element.
 */
package com.dalvato.sync.client.connector.sms;

import android.util.Log;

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
import java.util.ArrayList;
import java.util.Hashtable;

public class BSMSObjectParser extends BSyncMLCommonReader implements IWbXmlEvent {
    /** The class tag */
    private static final String TAG = "BSMSObjectParser - ";

    private TSMS mItem;

    /**Wbxml parser*/
    private WbXmlParser mWbxmlParser;

    /**
     * Index of the attachment being filled. The count element resets it to -1, so the first
     * attachment element moves it to 0.
     */
    private int mCurrentAttachment;

    public BSMSObjectParser(TSMS a_Item) {
        mWbxmlParser = new WbXmlParser(this, SYNCMLENUM.MessageExtension);
        mItem = a_Item;
    }

    /**
    *Gets the item
    */
    public TSMS getItem() { return mItem; }

    public void close() {
    }

    /**
     * Parse a messagebody buffer
     * @param a_Data The buffer to analyse
    */
   public void parse(byte[] a_Data) throws SyncException {
        try
        {
            mWbxmlParser.parseBuffer(a_Data, a_Data.length);
        }
        catch (IOException ex)
        {
            BSyncDBLogger.error(ex);
            throw new SyncException(10);
        }
    }

    /**
     * Handle a starting tag.
     * @param a_tagId The MessageExtension tag ID.
     */
    public void start(int a_tagId)
    {
        // The current tag is the inherited _currentTag, which the data callbacks read to decide
        // where incoming text goes.
        _currentTag = a_tagId;
        if (_currentTag == 218 && mItem.mAttachments != null) {
            ++mCurrentAttachment;
            // Attachments beyond the declared count are only logged. For example, with a count of
            // 1, a second attachment element gives index 1 and nothing is added. The index checks
            // in data and dataElement then drop its fields.
            if (mCurrentAttachment >= 0 && mCurrentAttachment < mItem.mNbAttachments) {
                mItem.mAttachments.add(new TSMS.TSMSAttachment());
            } else {
                if (AppConfig.DEBUG)
                    Log.e("MOBILEBACKUP_SRV", TAG + "Too many attachements! NbAtt=" + mItem.mNbAttachments + " and index=" + mCurrentAttachment);
            }
        }
    }

    public void end(int a_tagId)
    {
        // Clearing the tag means text between elements matches no case and is ignored.
        _currentTag = 0;
    }

    public boolean data(String a_Data)
    {
        boolean a_terminate = false;

        switch (_currentTag) {
        case 213: {
            mItem.mReceived = BUtils.toLong(a_Data);
            break;
        }
        case 137: {
            mItem.mFolder = a_Data;
            break;
        }
        case 214: {
            mItem.mSender = a_Data;
            break;
        }
        case 215: {
            mItem.mSubject = a_Data;
            break;
        }
        // A count of zero or less leaves mAttachments null, so later attachment elements and their
        // fields are ignored.
        case 217: {
            mItem.mNbAttachments = Integer.parseInt(a_Data);
            if (mItem.mNbAttachments > 0) {
                mCurrentAttachment = -1;
                mItem.mAttachments = new ArrayList<TSMS.TSMSAttachment>();
            }
            break;
        }
            case 220: {
                if (mItem.mAttachments != null && mCurrentAttachment >= 0 && mCurrentAttachment < mItem.mAttachments.size()) {
                    TSMS.TSMSAttachment att = mItem.mAttachments.get(mCurrentAttachment);
                    att.MimeType = a_Data;
                }
                break;
            }
        case 219: {
            if (mItem.mAttachments != null && mCurrentAttachment >= 0 && mCurrentAttachment < mItem.mAttachments.size()) {
                TSMS.TSMSAttachment att = mItem.mAttachments.get(mCurrentAttachment);
                att.Name = a_Data;
            }
            break;
        }
        }
        return a_terminate;
    }

    /**
     * Tags that map to 0 in the tag table are not forwarded, so they neither change the current
     * tag nor collect data.
     */
    public TOutputStream startElement(int a_Ext, boolean a_rootExt, int a_Id, Hashtable a_Attributes) throws IOException
    {
        int nId = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
        if (nId != 0)
            start(nId);
        return null;
    }

    public void endElement(int a_Ext, int a_Id) throws IOException
    {
        int nId = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
        if (nId != 0)
            end(nId);
    }

    public boolean dataElement(String a_Data) throws IOException
    {
        boolean a_terminate = false;
        // Empty text never reaches data, so it cannot overwrite a field with an empty string.
        if (a_Data != null && a_Data.length() > 0)
            a_terminate = data(a_Data);
        return a_terminate;
    }

    public void dataElement(byte[] a_Data) throws IOException
    {
        if (a_Data != null && a_Data.length > 0)
            dataElement(a_Data, a_Data.length);
    }

    /**
     * Only the attachment body (tag 221) is binary. Just the first a_Size bytes are copied, since
     * the buffer may be longer than the payload.
     */
    public void dataElement(byte[] a_Data, int a_Size) throws IOException
    {
        if (a_Data != null && a_Size > 0) {
            switch (_currentTag) {
            case 221: {
                if (mItem.mAttachments != null && mCurrentAttachment >= 0 && mCurrentAttachment < mItem.mAttachments.size()) {
                    TSMS.TSMSAttachment att = mItem.mAttachments.get(mCurrentAttachment);
                    att.Body = java.util.Arrays.copyOf(a_Data, a_Size);
                }
                break;
            }
            }
        }
    }
}
