/*
 * Serialises one TSMS into a WBXML document for the sync engine. The document has a header element
 * holding the optional folder, UTC date, sender and subject, and a content element nested inside
 * it that lists the attachments. BSMSObjectParser reads the same tag ids back.
 */
package com.dalvato.sync.client.connector.sms;

import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.WbXmlWriter;
import com.dalvato.utils.BUtils;

public class BSMSObjectEncoder {
	public static final String CONTENT_TYPE = "application/message+wbxml";
	public static final String CONTENT_VERSION = "1.0";

	private TSMS mItem;

	public BSMSObjectEncoder(TSMS a_Item) {
		mItem = a_Item;
	}

	public byte[] encode(boolean a_Partial) throws SyncException {
		// The writer's argument is passed through unchanged.
		WbXmlWriter writer = new WbXmlWriter(100);

		writer.startDocument(6, 4613, false);

		// message header
		writer.startElement(212);

		// Null fields and a zero date are left out, not written as empty elements.
		if (mItem.mFolder != null)
			writer.element(137, mItem.mFolder);
		if (mItem.mReceived != 0)
			writer.element(213, BUtils.dateToUTC(mItem.mReceived));
		if (mItem.mSender != null)
			writer.element(214, mItem.mSender);
		if (mItem.mSubject != null)
			writer.element(215, mItem.mSubject);

		// message content
		writer.startElement(216);

		// A nonzero count requires a non-null mAttachments list. TSMS.load always sets the two
		// together.
		if (mItem.mNbAttachments != 0) {
			writer.element(217, Integer.toString(mItem.mNbAttachments));

			// Each attachment's element 218 comes before its own name, type and body elements. The
			// parser relies on this to move to the next attachment.
			for (TSMS.TSMSAttachment oAtt : mItem.mAttachments) {
				writer.element(218);
				if (oAtt.Name != null) {
					writer.element(219, oAtt.Name);
				}
				if (oAtt.MimeType != null) {
					writer.element(220, oAtt.MimeType);
				}
				if (oAtt.Body != null) {
					writer.element(221, oAtt.Body);
				}
			}
		}
		writer.endElement(216);

		writer.endElement(212);

		writer.endDocument();

		return writer.getData();
	}

}
