/*
 * Encodes contact items as vCard 2.1 text by building, once, the table of field ids, property
 * names, attribute masks and sub-component layouts that the shared PIM encoder consults. getFields
 * builds that table lazily, and each lookup method here calls it first, so the table is ready
 * whichever method runs first. Attribute masks may carry the 0x80 bit: lookups strip it, it is
 * written as a trailing ",PREF", and it is read back from that suffix. Field 105, the single
 * formatted name, is written as an "N" value split at its first space. It is joined into one
 * string when set from parts, and it is emitted as field 106 when the field list lacks a compound
 * name.
 */
package com.dalvato.sync.client.engine.encoder.pim.contact;

import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.utils.BUtils;

import java.io.OutputStream;

/**
 * Manages VCARD contact field encoding.
 * 
 */
public class BContactObjectEncoder extends BPimObjectEncoder {
    /**
     * Contacts database identification id.
     */
    private static final String DB_ID = "contactinfos";
    /**
     * Name sub-component identifiers.
     */
    private static final String[] NAME_COMPONENTS = { "LASTNAME", "FIRSTNAME", "MIDDLENAME", "PREFIX", "SUFFIX" };
    
    /**
     * Address sub-component identifiers.
     */
    private static final String[] ADDRESS_COMPONENTS = { "POBOX", "EXTENDED", "STREET", "CITY", "STATE", "POSTAL", "COUNTRY" };
    
    /**
     * X-Address sub-component identifiers.
     */
    private static final String[] X_ADDRESS_COMPONENTS = { "POBOX", "LABEL", "STREET", "TOWN", "STATE", "COUNTRY", "ZIPCODE" };
    
    /**
     * Tags sub-component identifiers.
     */
    private static final String[] TAGS_COMPONENTS = { "LABEL", "PATH", "VALUE" };
    
    /**
     * Linked contact points sub-component identifiers.
     */
    private static final String[] LINKED_CP_COMPONENTS = { "LABEL", "VALUE", "OLD" };
    
    /**
     * Standard contact points sub-component identifiers.
     */
    private static final String[] CONTACT_POINT_COMPONENTS = { "LABEL", "VALUE" };
    
    /**
     * Organization sub-component identifiers.
     */
    private static final String[] ORG_COMPONENTS = { "NAME" };
    
    /**
     * Social network friend sub-component identifiers.
     */
    private static final String[] SN_FRIEND_COMPONENTS = { "ACCOUNT_ID", "FRIEND_ID" };
    
    /**
     * Profile friend sub-component identifiers.
     */
    private static final String[] PROFILE_FRIEND_COMPONENTS = { "ACCOUNT_ID", "USER_ID" };
    
    /**
     * Creates a new BContactObjectEncoder instance.
     * 
     * @param a_PimList The PIM list.
     */
    public BContactObjectEncoder(PIMList a_PimList) {
        // Frames every encoded item with the vCard 2.1 BEGIN and VERSION lines and the END line,
        // each ended by CRLF; the four numeric arguments go to the superclass unchanged.
        super(a_PimList, 
                "BEGIN:VCARD\r\n" + "VERSION:2.1\r\n", 
                "END:VCARD\r\n", 
                102,
                201,
                202,
                200);
    }
    
    /**
     * @see com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder#getFields()
     */
    public BFields getFields() {
        // Builds the table once and caches it in the inherited _fields, so later calls, including
        // those from isSupported and the attribute lookups, get the same instance.
        if (_fields == null) {
            // The table is given the PIM list as it stands, which may be null, as the check below
            // allows.
            _fields = new BFields(_pimList);
            
            _fields.setObjectId(DB_ID);
            
            // A null list is treated as supporting the compound name, so 106 is registered with
            // its five name parts; a list without 106 gets the single field 105 under the same "N"
            // property instead.
            if (_pimList == null || _pimList.isSupportedField(106)) {
                _fields.addField(106, "N");
                _fields.setComponents(106, NAME_COMPONENTS);
            } else {
                // Does not support compound name field.
                _fields.addField(105, "N");
            }
            
            // These simple properties are registered with no attributes or components.
            _fields.addField(117, "UID");
            _fields.addField(107, "X-NICKNAME");
            _fields.addField(101, "BDAY");
            _fields.addField(119, "X-ANNIVERSARY");
            _fields.addField(116, "TITLE");
            
            _fields.addField(1215, "X-ON-USER_ID");
            _fields.addField(1216, "X-ON-LINKING_STATUS");
            
            // Favorite fields
            _fields.addField(1315, "X-FAVORITE");
            _fields.addField(1235, "X-ON-FAVORITE");
            
            // Tags
            _fields.addField(1210, "X-ON-TAG");
            // Both tag fields share the same three-part layout of label, path and value.
            _fields.setComponents(1210, TAGS_COMPONENTS);
            _fields.addField(1211, "X-ON-LINKED-TAG");
            _fields.setComponents(1211, TAGS_COMPONENTS);
            
            // Linked telephone
            _fields.addField(1201, "X-ON-LINKED-TEL");
            // Each linked contact point has only the untyped attribute, mask 0, and a three-part
            // layout whose last part is named OLD.
            _fields.addAttributes(1201, 0x0, "X-UNTYPED");
            _fields.setComponents(1201, LINKED_CP_COMPONENTS);
            
            // Linked e-mail
            _fields.addField(1202, "X-ON-LINKED-EMAIL");
            _fields.addAttributes(1202, 0x0, "X-UNTYPED");
            _fields.setComponents(1202, LINKED_CP_COMPONENTS);
            
            // Linked IMPP
            _fields.addField(1203, "X-ON-LINKED-IMPP");
            _fields.addAttributes(1203, 0x0, "X-UNTYPED");
            _fields.setComponents(1203, LINKED_CP_COMPONENTS);
            
            // Contact points fields
            
            // Telephone
            _fields.addField(1225, "X-TEL");
            _fields.setComponents(1225, CONTACT_POINT_COMPONENTS);
            // Marked preferred, as are the other contact point, address, telephone, e-mail and URL
            // fields below.
            _fields.setPreferred(1225, true);

            // E-mail
            _fields.addField(1226, "X-EMAIL");
            _fields.setComponents(1226, CONTACT_POINT_COMPONENTS);
            _fields.setPreferred(1226, true);

            // IMPP
            _fields.addField(1227, "IMPP");
            // Each IMPP mask pairs one service bit with the untyped label; the mask 0 entry covers
            // an address with no service bit.
            _fields.addAttributes(1227, 0x0, "X-UNTYPED");
            _fields.addAttributes(1227, 0x00010000, "X-UNTYPED,AIM");
            _fields.addAttributes(1227, 0x01000000, "X-UNTYPED,GTALK");
            _fields.addAttributes(1227, 0x00020000, "X-UNTYPED,ICQ");
            _fields.addAttributes(1227, 0x00040000, "X-UNTYPED,JABBER");
            _fields.addAttributes(1227, 0x00080000, "X-UNTYPED,MSN");
            _fields.addAttributes(1227, 0x00800000, "X-UNTYPED,OTHER");
            _fields.addAttributes(1227, 0x02000000, "X-UNTYPED,QQ");
            _fields.addAttributes(1227, 0x04000000, "X-UNTYPED,SKYPE");
            _fields.addAttributes(1227, 0x00100000, "X-UNTYPED,SSIP");
            _fields.addAttributes(1227, 0x00200000, "X-UNTYPED,WVILLAGE");
            _fields.addAttributes(1227, 0x00400000, "X-UNTYPED,YAHOO");
            _fields.setPreferred(1227, true);

            // Extended address
            _fields.addField(1220, "X-ADDR");
            _fields.setComponents(1220, X_ADDRESS_COMPONENTS);
            _fields.setPreferred(1220, true);
            
            // ORG has a single NAME part, yet it is still registered with components and listed in
            // isCompound.
            _fields.addField(109, "ORG");
            _fields.setComponents(109, ORG_COMPONENTS);
            _fields.addField(100, "ADR");
            _fields.setComponents(100, ADDRESS_COMPONENTS);
            // Address masks use the same location bits as TEL, EMAIL and URL: 0x08 HOME, 0x200
            // WORK, 0x20 X-OTHER and 0 untyped.
            _fields.addAttributes(100, 0x00000008, "HOME");
            _fields.addAttributes(100, 0x00000200, "WORK");
            _fields.addAttributes(100, 0x00000020, "X-OTHER");
            _fields.addAttributes(100, 0x00000000, "X-UNTYPED");
            _fields.setPreferred(100, true);

            // Each TEL mask is a location bit combined with a kind bit; for example 0x08 HOME plus
            // 0x10 gives 0x18, mapped to "HOME,CELL", and 0x200 plus 0x04 gives 0x204, "WORK,FAX".
            _fields.addField(115, "TEL");
            _fields.addAttributes(115, 0x00000008, "HOME,VOICE");
            _fields.addAttributes(115, 0x00000009, "HOME,ASSISTANT");
            _fields.addAttributes(115, 0x0000000a, "HOME,CAR");
            _fields.addAttributes(115, 0x0000000c, "HOME,FAX");
            _fields.addAttributes(115, 0x00000018, "HOME,CELL");
            _fields.addAttributes(115, 0x00000048, "HOME,PAGER");
            _fields.addAttributes(115, 0x00000108, "HOME,MSG");
            _fields.addAttributes(115, 0x00000200, "WORK,VOICE");
            _fields.addAttributes(115, 0x00000201, "WORK,ASSISTANT");
            _fields.addAttributes(115, 0x00000202, "WORK,CAR");
            _fields.addAttributes(115, 0x00000204, "WORK,FAX");
            _fields.addAttributes(115, 0x00000210, "WORK,CELL");
            _fields.addAttributes(115, 0x00000240, "WORK,PAGER");
            _fields.addAttributes(115, 0x00000300, "WORK,MSG");
            _fields.addAttributes(115, 0x00001200, "WORK,X-MAIN");
            _fields.addAttributes(115, 0x00000020, "X-OTHER,VOICE");
            _fields.addAttributes(115, 0x00000021, "X-OTHER,ASSISTANT");
            _fields.addAttributes(115, 0x00000022, "X-OTHER,CAR");
            _fields.addAttributes(115, 0x00000024, "X-OTHER,FAX");
            _fields.addAttributes(115, 0x00000030, "X-OTHER,CELL");
            _fields.addAttributes(115, 0x00000060, "X-OTHER,PAGER");
            _fields.addAttributes(115, 0x00000120, "X-OTHER,MSG");
            // With no location bit, the same kind bits map to X-UNTYPED names, so mask 0 alone is
            // an untyped voice number.
            _fields.addAttributes(115, 0x00000000, "X-UNTYPED,VOICE");
            _fields.addAttributes(115, 0x00000001, "X-UNTYPED,X-ASSISTANT");
            _fields.addAttributes(115, 0x00000002, "X-UNTYPED,CAR");
            _fields.addAttributes(115, 0x00000004, "X-UNTYPED,FAX");
            _fields.addAttributes(115, 0x00000010, "X-UNTYPED,CELL");
            _fields.addAttributes(115, 0x00000040, "X-UNTYPED,PAGER");
            _fields.addAttributes(115, 0x00000100, "X-UNTYPED,MSG");
            _fields.addAttributes(115, 0x00000400, "X-UNTYPED,ISDN");
            _fields.addAttributes(115, 0x00000800, "X-UNTYPED,X-CALLBACK");
            _fields.addAttributes(115, 0x00001000, "X-UNTYPED,X-MAIN");
            _fields.addAttributes(115, 0x00002000, "X-UNTYPED,X-RADIO");
            _fields.addAttributes(115, 0x00004000, "X-UNTYPED,X-TELEX");
            _fields.addAttributes(115, 0x00008000, "X-UNTYPED,X-TTYTDD");
            _fields.addAttributes(115, 0x00010000, "X-UNTYPED,X-MMS");
            _fields.setPreferred(115, true);

            // On EMAIL, mask 0x10 maps to an untyped CELL label, the same kind bit TEL uses for
            // CELL.
            _fields.addField(103, "EMAIL");
            _fields.addAttributes(103, 0x00000008, "HOME");
            _fields.addAttributes(103, 0x00000200, "WORK");
            _fields.addAttributes(103, 0x00000020, "X-OTHER");
            _fields.addAttributes(103, 0x00000010, "X-UNTYPED,CELL");
            _fields.addAttributes(103, 0x00000000, "X-UNTYPED");
            _fields.setPreferred(103, true);
            _fields.addField(118, "URL");
            _fields.addAttributes(118, 0x00000008, "HOME");
            _fields.addAttributes(118, 0x00000200, "WORK");
            _fields.addAttributes(118, 0x00000020, "X-OTHER");
            _fields.addAttributes(118, 0x00000000, "X-UNTYPED");
            _fields.setPreferred(118, true);
            _fields.addField(108, "NOTE");
            _fields.addField(102, "CLASS");
            // Photo and the icon field below tell image formats apart with masks 1 and 2 rather
            // than location bits.
            _fields.addField(110, "PHOTO");
            _fields.addAttributes(110, 0x00000001, "JPEG");
            _fields.addAttributes(110, 0x00000002, "PNG");
            _fields.addField(114, "REV");
            
            // These extension fields are registered with no attributes or components.
            _fields.addField(1230, "X-SERVER-REV");
            _fields.addField(1001, "X-TMO-MYFAVESID");
            _fields.addField(1002, "X-TMO-MYFAVESUIPOSITION");
            _fields.addField(1004, "X-TMO-MYFAVESNUMBER");
            _fields.addField(1005, "X-TMO-MYFAVESLOCALICON");
            _fields.addAttributes(1005, 0x00000001, "JPEG");
            _fields.addField(1008, "X-TMO-MYFAVESNAME");
            _fields.addField(1009, "X-TMO-MYFAVESLOCALICON-FILENAME");
            
            // Field 1100 uses the same IMPP property name as 1227, but its masks add a location
            // bit to a service bit; for example 0x00010000 plus 0x200 gives 0x00010200,
            // "WORK,AIM".
            _fields.addField(1100, "IMPP");
            _fields.addAttributes(1100, 0x00010000, "X-UNTYPED,AIM");
            _fields.addAttributes(1100, 0x00020000, "X-UNTYPED,ICQ");
            _fields.addAttributes(1100, 0x00040000, "X-UNTYPED,JABBER");
            _fields.addAttributes(1100, 0x00080000, "X-UNTYPED,MSN");
            _fields.addAttributes(1100, 0x00100000, "X-UNTYPED,SSIP");
            _fields.addAttributes(1100, 0x00200000, "X-UNTYPED,WVILLAGE");
            _fields.addAttributes(1100, 0x00400000, "X-UNTYPED,YAHOO");
            _fields.addAttributes(1100, 0x00800000, "X-UNTYPED,OTHER");
            _fields.addAttributes(1100, 0x04000000, "X-UNTYPED,SKYPE");
            _fields.addAttributes(1100, 0x01000000, "X-UNTYPED,GTALK");
            _fields.addAttributes(1100, 0x00010008, "HOME,AIM");
            _fields.addAttributes(1100, 0x00020008, "HOME,ICQ");
            _fields.addAttributes(1100, 0x00040008, "HOME,JABBER");
            _fields.addAttributes(1100, 0x00080008, "HOME,MSN");
            _fields.addAttributes(1100, 0x00100008, "HOME,SSIP");
            _fields.addAttributes(1100, 0x00200008, "HOME,WVILLAGE");
            _fields.addAttributes(1100, 0x00400008, "HOME,YAHOO");
            _fields.addAttributes(1100, 0x00800008, "HOME,OTHER");
            _fields.addAttributes(1100, 0x04000008, "HOME,SKYPE");
            _fields.addAttributes(1100, 0x01000008, "HOME,GTALK");
            _fields.addAttributes(1100, 0x00010200, "WORK,AIM");
            _fields.addAttributes(1100, 0x00020200, "WORK,ICQ");
            _fields.addAttributes(1100, 0x00040200, "WORK,JABBER");
            _fields.addAttributes(1100, 0x00080200, "WORK,MSN");
            _fields.addAttributes(1100, 0x00100200, "WORK,SSIP");
            _fields.addAttributes(1100, 0x00200200, "WORK,WVILLAGE");
            _fields.addAttributes(1100, 0x00400200, "WORK,YAHOO");
            _fields.addAttributes(1100, 0x00800200, "WORK,OTHER");
            _fields.addAttributes(1100, 0x04000200, "WORK,SKYPE");
            _fields.addAttributes(1100, 0x01000200, "WORK,GTALK");
            _fields.addAttributes(1100, 0x00010020, "X-OTHER,AIM");
            _fields.addAttributes(1100, 0x00020020, "X-OTHER,ICQ");
            _fields.addAttributes(1100, 0x00040020, "X-OTHER,JABBER");
            _fields.addAttributes(1100, 0x00080020, "X-OTHER,MSN");
            _fields.addAttributes(1100, 0x00100020, "X-OTHER,SSIP");
            _fields.addAttributes(1100, 0x00200020, "X-OTHER,WVILLAGE");
            _fields.addAttributes(1100, 0x00400020, "X-OTHER,YAHOO");
            _fields.addAttributes(1100, 0x00800020, "X-OTHER,OTHER");
            _fields.addAttributes(1100, 0x04000020, "X-OTHER,SKYPE");
            _fields.addAttributes(1100, 0x01000020, "X-OTHER,GTALK");
            
            // Social network friend field
            _fields.addField(1300, "X-VOX-SN-FRIEND");
            // Both social network fields have a two-part layout: an account id followed by a
            // friend or user id.
            _fields.setComponents(1300, SN_FRIEND_COMPONENTS);           
            // Profile field
            _fields.addField(1310, "X-VOX-SN-PROFILE");
            _fields.setComponents(1310, PROFILE_FRIEND_COMPONENTS);
        }
        
        // Returns the cached table; after the first call the building branch above is skipped.
        return _fields;
    }
    
    protected int getItemType() {
        // Constant item type that the shared encoder receives for contacts.
        return 5;
    }
    
    /**
     * Answers from the field table after removing the preferred bit, so 0x88 is checked as 0x08,
     * which TEL lists as "HOME,VOICE".
     */
    public boolean isSupported(int a_FieldId, int a_AttributesId) {
        boolean result;
        
        // Calling getFields rather than reading _fields ensures the table is built before the
        // lookup.
        if (getFields() != null) {
            // Ignore the preferred flag.
            int attributesId = (a_AttributesId & 0x80) != 0 ?
                               (a_AttributesId & ~0x80) :
                               a_AttributesId;
            
            result = _fields.isSupported(a_FieldId, attributesId);
        } else {
            result = false;
        }
        
        return result;
    }
    
    /**
     * @see com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder#getFieldType(int)
     */
    protected int getFieldType(int a_FieldId) {
        int result;
        
        // Only field 105 overrides the superclass type; every other id falls through unchanged.
        if (a_FieldId == 105) {
            result = 5;
        } else {
            result = super.getFieldType(a_FieldId);
        }   
        
        return result;
    }
    
    /**
     * @see com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder#getAttributesName(int, int)
     */
    protected String getAttributesName(int a_FieldId, int a_AttributesId) {
        String result;
        
        if (getFields() != null) {
            // For a preferred mask the name is looked up without the 0x80 bit and ",PREF" is
            // appended, so TEL mask 0x88 gives "HOME,VOICE,PREF"; a null lookup stays null and
            // gets no suffix.
            if ((a_AttributesId & 0x80) != 0) {
                result = _fields.getAttributesName(a_FieldId, a_AttributesId & ~0x80);
                
                if (result != null) {
                    result += ",PREF";
                }
            } else {
                result = _fields.getAttributesName(a_FieldId, a_AttributesId);
            }
        } else {
            result = null;
        }
        
        return result;
    }

    /**
     * @see com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder#getAttributesId(java.lang.String, java.lang.String)
     */
    protected int getAttributesId(String a_FieldName, String a_AttributesName) {
        int result;
        
        if (getFields() != null) {
            // Reverses getAttributesName: "HOME,VOICE,PREF" loses its last five characters,
            // "HOME,VOICE" is looked up as 0x08, and the OR gives 0x88. If the lookup yields -1,
            // the OR leaves it -1, since -1 already has every bit set.
            if (a_AttributesName.endsWith(",PREF")) {
                String name = a_AttributesName.substring(0, a_AttributesName.length() - 5);
                
                result = _fields.getAttributesId(a_FieldName, name);
                result |= 0x80;
            } else {
                result = _fields.getAttributesId(a_FieldName, a_AttributesName);
            }
        } else {
            result = -1;
        }
        
        return result;
    }

    /**
     * @see com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder#getRevisionId()
     */
    protected int getRevisionId() {
        // Revision field id, the same 114 registered as REV in getFields.
        return 114;
    }

    /**
     * @see com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder#get(int, int, int)
     */
    protected String get(int a_FieldType,
                         int a_FieldId,
                         int a_Index) throws SyncException {
        String result = null;
        
        // The formatted name is produced only for index 0 and only when an item is loaded;
        // otherwise the result stays null.
        if (a_FieldId == 105) {
            if (a_Index == 0 && _pimItem != null) {
                result = getFormattedName();
            }
        } else if (a_FieldId != 101 && a_FieldId != 119) {
            // Every field except the formatted name and the two date fields, BDAY 101 and
            // X-ANNIVERSARY 119, is read by the superclass.
            result = super.get(a_FieldType, a_FieldId, a_Index);
        }
        else{ // a_FieldId == 101 || a_FieldId == 119
            // Keep only the date part.
            long date = _pimItem.getDate(a_FieldId, a_Index);
	        // The UTC string is cut to its first eight characters, and whether only GMT time is
	        // used depends on the device.
	        result = BUtils.dateToUTC(date, DeviceFactory.getInstance().supportsOnlyGmtTime()).substring(0, 8);
        }
        
        return result;
    }

    /**
     * @see com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder#setStringArray(int, int, java.lang.String[])
     */
    protected void setStringArray(int a_FieldId, int a_AttributesId, String[] a_Values) {
        // Setting field 105 from parts joins them into one string in the reverse of the array
        // order; for example {"Smith", "John"} becomes "John Smith".
        if (a_FieldId != 105) {
            super.setStringArray(a_FieldId, a_AttributesId, a_Values);
        } else if (a_Values.length == 1 || a_Values[1] == null || a_Values[1].length() == 0) {
            // A one-element array, or a second part that is null or empty, sets just the trimmed
            // first part; for example {" Smith "} gives "Smith".
            super.setString(a_FieldId, a_AttributesId, a_Values[0].trim());
        } else if (a_Values[0] == null || a_Values[0].length() == 0) {
            // With only the second part present the result keeps a leading space, so {"", "John"}
            // gives " John".
            super.setString(a_FieldId, a_AttributesId, " "+a_Values[1].trim());
        } else {
            super.setString(a_FieldId, a_AttributesId, a_Values[1].trim() + " " + a_Values[0].trim());
        }
    }

    /**
     * Check if the name id is contained in an array of identifiers.
     * 
     * @param a_FieldIds Field identifiers array. 
     * @return True if the name id is contained in the array.
     */
    private boolean hasNameId(int[] a_FieldIds) {
        int i;
        boolean result = false;

        
        // Linear scan that stops at the first 106; an empty array gives false.
        for (i = 0; i < a_FieldIds.length; ++i) {
            if (a_FieldIds[i] == 106) {
                result = true;
                break;
            }
        }
                
        return result;
    }

    /**
     * Splits the formatted name at its first space into two escaped parts
     * separated by ";", swapped unless the list keeps the original order.
     */
    private String getFormattedName() throws SyncException {
    	// Reads the first value of field 105 from the current item.
    	String formattedName = _pimItem.getString(105, 0);
    	String result;

        if (formattedName == null || formattedName.length() < 1){
        	result = null; 
        } else {
	    	// Only the first space splits the name; any later spaces stay in the remainder, and
	    	// only that remainder is trimmed.
	    	int pos = formattedName.indexOf(' ');

            // A name with no space is returned escaped, without a ";" separator.
            if (pos == -1) {
                result = escape(formattedName);
            } else if (_pimList.getDontReverseFormattedName()) {
                // Keeps the original order, so "John Smith" becomes escaped "John", then ";", then
                // escaped "Smith".
                result = escape(formattedName.substring(0, pos)) + ';' + escape(formattedName.substring(pos + 1).trim());
            } else {
                // The default order puts the part after the first space first: "John Smith" gives
                // "Smith;John", and "Mary Ann Lee" gives "Ann Lee;Mary", each part escaped.
                result = escape(formattedName.substring(pos + 1).trim()) + ';' + escape(formattedName.substring(0, pos));
            }
        }
        
        return result;
    }
    
    /**
     * @see com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder#checkUnsupported(int[], java.io.OutputStream, int, int)
     */
    protected void checkUnsupported(int [] a_FieldIds, 
                                    OutputStream a_Out,
                                    int a_FieldId, 
                                    int a_AttributesId) throws SyncException {
        // Only field 105 is handled; calls for any other field do nothing.
        if (a_FieldId == 105) {
            // Encode the formatted name as a compound name when none is present.
            if (!hasNameId(a_FieldIds)) {
                    // Writes the formatted-name string as field 106, index 0, with no attributes
                    // name, so the output still carries a compound name.
                    super.encode(a_Out, 106, 0, getFormattedName(), null);
            }
        }
    }
    
    /**
     * @see com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder#isCompound(int)
     */
    protected boolean isCompound(int a_FieldId) {
        // Lists every field registered with components in getFields, plus 105 and 1227, which have
        // no components set there.
        return a_FieldId == 106 || 
               a_FieldId == 105 ||
               a_FieldId == 100 ||
               a_FieldId == 1220 ||
               a_FieldId == 1225 ||
               a_FieldId == 1226 ||
               a_FieldId == 1227 ||
               a_FieldId == 109 ||
               a_FieldId == 1210 ||
               a_FieldId == 1211 ||
               a_FieldId == 1202 ||
               a_FieldId == 1201 ||
               a_FieldId == 1203 ||
               a_FieldId == 1300 ||
               a_FieldId == 1310;
    }
    
    /**
     * Plain holder pairing a field id and an attribute mask with one string value; its public
     * fields are set in the constructor.
     */
    public static class TStringField {
        public int Field;
        
        public int Attribute;
        
        public String Value;
        
        public TStringField(int a_Field, int a_Attribute, String a_Value) {
            Field = a_Field;
            Attribute = a_Attribute;
            Value = a_Value;
        }
    }
}
