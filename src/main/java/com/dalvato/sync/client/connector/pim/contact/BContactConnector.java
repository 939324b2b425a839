package com.dalvato.sync.client.connector.pim.contact;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.connector.pim.BPimConnector;
import com.dalvato.sync.client.engine.encoder.pim.contact.BContactObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.ContactList;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.engine.pim.api.UnsupportedFieldException;
import com.dalvato.sync.client.mapping.android.BMapping;

/**
 * The Class BContactConnector. Computes display name
 */
public class BContactConnector extends BPimConnector implements IDataConnector {

	/**
	 * Set through useServerId. When true, added contacts take their Uid as sync id, and confirmed
	 * server ids are also written to the mapping store.
	 */
	private boolean mUseServerId;
	private boolean mSupportFormattedName = false;
	private boolean mSupportName = false;
	
	/**
	 * Instantiates a new BContactConnector.
	 * 
	 * @param a_PimList
	 *            the the Contact list
	 */
	public BContactConnector(PIMList a_PimList) {
		super(a_PimList, "./Address", "text/x-vcard", "2.1", 114);
		
        // Support for fields 105 and 106 is cached once here. getDeterminingFieldsHashCode queries
        // the list on each call instead.
        mSupportFormattedName = _pimList.isSupportedField(105);
        mSupportName = _pimList.isSupportedField(106);
	}

	public void useServerId(boolean a_Use) {
		mUseServerId = a_Use;
	}

	/**
	 * {@link BPimConnector#getDisplayName(PIMItem)}
	 */
	@Override
	protected String getDisplayName(PIMItem a_PimItem) {

		// Field 105 is used whenever it has a value at index 0, even a null one. Otherwise
		// elements 0 and 1 of field 106 are joined with a space, skipping null parts, so {"A","B"}
		// gives "A B". The listed exceptions are only logged and give whatever was built so far,
		// possibly null.
		String oDisplayName = null;

		Contact contact = (Contact) a_PimItem;

		try {
            if (mSupportFormattedName) {
                try {
				    oDisplayName = contact.getString(105, 0);
                    return oDisplayName;
                }
                catch(IndexOutOfBoundsException ioobe) {
                    if (AppConfig.DEBUG)
                        AndroidDBLogger.debug( "getDisplayName() - No Formatted name, we build it" );
                }
            }

            if (mSupportName) {
                String[] names = contact.getStringArray(106, 0);
                // Nothing has been assigned yet at this point, so a null array returns null.
                if (names == null)
                    return oDisplayName;

                if (names.length > 0 && names[0] != null)
                    oDisplayName = names[0];

                if (names.length > 1 && names[1] != null) {
                    if (oDisplayName != null)
                         oDisplayName += " " + names[1];
                    else
                        oDisplayName = names[1];
                }

                if (AppConfig.DEBUG)
                    AndroidDBLogger.debug( "getDisplayName() - " + oDisplayName);
            }
		}
		catch (IllegalArgumentException iae) {
		    if (AppConfig.DEBUG)
				AndroidDBLogger.debug(iae);
		}
		catch (IndexOutOfBoundsException ioobe) {
		    if (AppConfig.DEBUG)
				AndroidDBLogger.debug(ioobe);
		}
		catch (UnsupportedFieldException ufe) {
		    if (AppConfig.DEBUG)
				AndroidDBLogger.debug(ufe);
		}

		return oDisplayName;
	}

    /**
     * Returns the hash code of the determining fields of the a_PimItem
     *
     * @param a_PimItem Item to get the hashcode from
     * @return the HashCode under a string format
     */
    protected String getDeterminingFieldsHashCode(PIMItem a_PimItem)
    {
        // Hashes field 105 when it holds a non-null value. Otherwise elements 3, 0 and 1 of field
        // 106 are joined in that order with spaces, skipping nulls, so {"A","B",null,"D"} hashes
        // "D A B". Returns null when there is nothing to hash. The order differs from
        // getDisplayName, so changing either one does not keep them in step.
        String lDisplayName = null;

        if (_pimList.isSupportedField(105))
        {
            try
            {
                lDisplayName = a_PimItem.getString(105, 0);

                // A null value falls through to field 106 here, whereas getDisplayName returns it
                // as is.
                if (lDisplayName != null)
                    return String.valueOf(lDisplayName.hashCode());
            }
            catch (IndexOutOfBoundsException ioobe)
            {
                if (AppConfig.DEBUG)
                    AndroidDBLogger.debug("getHashCodeOnDeterminingFields() - " +
                        "No Formatted name, we build it");
            }
        }

        if (_pimList.isSupportedField(106))
        {
            String[] lNames = a_PimItem.getStringArray(106, 0);
            if ( lNames != null && lNames.length > 3 && lNames[3] != null )
                lDisplayName = lNames[3];

            if ( lNames != null && lNames.length > 0 && lNames[0] != null )
            {
                if ( lDisplayName != null )
                    lDisplayName += " " + lNames[0];
                else
                    lDisplayName = lNames[0];
            }

            if ( lNames != null && lNames.length > 1 && lNames[1] != null )
            {
                if ( lDisplayName != null )
                    lDisplayName += " " + lNames[1];
                else
                    lDisplayName = lNames[1];
            }
        }

        return (lDisplayName != null ? String.valueOf(lDisplayName.hashCode()) : null);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initEncoder() {
		// Instantiates specific VCard encoder

		if (_pimObjectEncoder == null)
			_pimObjectEncoder = new BContactObjectEncoder(_pimList);
	}

	/**
	 * Creates a new contact
	 * 
	 * @return a new contact
	 */
	@Override
	protected PIMItem createItem() {
		// _pimList must be a ContactList. This cast and those in deleteItem and itemStatus assume
		// it.
		return ((ContactList) _pimList).createContact();
	}

	@Override
	public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_SyncItem)
			throws SyncException {
		// The parent performs the add first. The sync id is replaced by the item's Uid only when
		// server ids are in use and the add returned an id.
		TSyncId sid = super.addEntry(a_ParentId, a_SyncItem);

		// Update Sync Id in SyncItem with Uid of added contact
		if (sid != null && mUseServerId) {
			sid.mUseServerId = true;
			a_SyncItem.SyncId = a_SyncItem.Uid;
		}
		return sid;
	}

	/**
	 * Deletes the specified contact from the contact list
	 * 
	 * @param a_PimItem
	 *            the contact to delete
	 * @throws SyncException
	 *             on PIM error
	 */
	@Override
	protected void deleteItem(PIMItem a_PimItem) throws SyncException {
		try {
			((ContactList) _pimList).removeContact((Contact) a_PimItem);
		} catch (PIMException pe) {
			if (AppConfig.DEBUG) AndroidDBLogger.debug(pe);
			// Any PIM error on removal is reported as SyncException code 12.
			throw new SyncException(12);
		}
	}

	/**
	 * Updates the UID of a PimItem with the server one, or removes its extra
	 * information once the server confirmed its deletion.
	 * 
	 * @param a_SyncId
	 *            the SyncId object of the item
	 * @param a_ServerId
	 *            the new UID on server side
	 * @param a_nError
	 *            the server return code
	 */
	@Override
	public void itemStatus(TSyncId a_SyncId, String a_ServerId, int a_nError) {
	    if (AppConfig.DEBUG)
			AndroidDBLogger.debug("BContactConnector.itemStatus");
		// State 1 with a server id records the id in the mapping store when server ids are used,
		// then always updates the contact UID. State 3 with code 200 drops the contact's extra
		// info. Every other combination is ignored.
		if (a_SyncId._state == 1 && a_ServerId != null) {
			if (mUseServerId) {
				// Update extended Info in database
				BMapping.update(_parameters.mContext, _pimList.getDbId(),
						a_SyncId._id, a_ServerId);
			}
			((ContactList) _pimList).updateContactUID(a_SyncId._id, a_ServerId);
		} else if (a_SyncId._state == 3 && a_nError == 200) {
			((ContactList) _pimList).deleteContactExtraInfo(a_SyncId._id);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getExtendedFieldValue(PIMItem a_PimItem, int a_FieldId) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected PIMItem convertItemAfterDecode(int a_DatabaseType,
			PIMItem a_PIMItem) throws SyncException {
		return a_PIMItem;
	}

	/**
	 * Find supported attributes for a field
	 * 
	 * @param a_PimItem
	 *            the PIMItem to get attributes from
	 * @param a_FieldId
	 *            the id of the field to get attributes from
	 * @param a_nValue
	 *            the id of the value to get attributes from
	 * @return the value's attributes
	 */
	@Override
	public int getAttributes(PIMItem a_PimItem, int a_FieldId, int a_nValue) {
		int oAttrib = super.getAttributes(a_PimItem, a_FieldId, a_nValue);

		// For field 115, drop attribute 0x80 when the encoder supports it for this field
		if (a_FieldId == 115 && ((oAttrib & 0x80) > 0)
				&& _pimObjectEncoder.isSupported(a_FieldId, 128)) {
			// The support check passes 128, which is the same value as the 0x80 bit cleared here.
			oAttrib &= ~0x80;
		}

		return oAttrib;
	}

	@Override
	protected long getHashCode(final PIMItem a_PimItem) {
		// Uses the Contact object's own hashCode, widened to long.
		return ((Contact)a_PimItem).hashCode();
	}
}
