package com.dalvato.sync.client.engine.pim.api;

/**
 * Define Attributes ID for PIM Item that are no standard
 * 
 */
public class ContactEx {
	/** Extension space used to store the Contact "My faves" category (local field) */
	public static final int CATEGORY = 1300;

	/** Extension space used to store the Contact "Sociale Friend" flag (local field) */
	public static final int X_SN_FRIEND = 1300;

	/** Extension space used to store the Contact "Profile Friend" flag (local field) */
	public static final int X_PROFILE_FRIEND = 1310;

	/** Extension space used to store the Contact "Favorite" flag (local field) */
	public static final int X_FAVORITE = 1315;

	/** Extension space used to store a Contact property "on Favorite" flag (local field) */
	public static final int X_ON_FAVORITE = 1235;

	/** Extension space used to store the contact's attributes for "TelePhone" types (local field) */
	public static final int X_TEL = 1225;

	/** Extension space used for the contact's attributes for "Email Address" types (local field) */
	public static final int X_EMAIL = 1226;

	/** Extension space used for the contact's attributes for "Internet Messenger Address" types (local field) */
	public static final int X_IM = 1227;

	/** Extension space used for the contact's server revision (local field) */
	public static final int X_SERVER_REV = 1230;

	/** Extension space used for the contact's attributes for "Address" types (local field) */
	public static final int X_ADDR = 1220;

	/** Extension space used to store the contact's tags (local field) */
	public static final int TAGS = 1210;

	/** Extension space used to store the contact's tags is linked (local field) */
	public static final int TAGS_LINKED = 1211;

	/** Extension space used to group fields set in Number group. It groups NUMBER_GRP_ID, NUMBER_MYF_ID, NUMBER_VALUE (local field)*/
	public static final int TMO_GROUP_NUMBER = 1205;

	/** Extension space used to index fields set in number group (Tmo field)*/
	public static final int NUMBER_GRP_ID = 1206;

	/** Extension space used to index fields set in number group (Tmo field)*/
	public static final int NUMBER_MYF_ID = 1207;

	/** Extension space used to index fields set in number group (Tmo field)*/
	public static final int NUMBER_VALUE = 1208;

	/** Extension space used to group fields set in Status group. It groups STATUS_GRP_ID, STATUS_MYF_ID, STATUS_VALUE (Tmo field)*/
	public static final int TMO_GROUP_STATUS = 1209;

	/** Extension space used to index fields set in status group (Tmo field) */
	public static final int STATUS_GRP_ID = 1210;

	/** Extension space used to index fields set in status group (Tmo field) */
	public static final int STATUS_MYF_ID = 1211;

	/** Extension space used to index fields set in status group (Tmo field) */
	public static final int STATUS_VALUE = 1212;

	/** Extension space used to group fields set in Change group. It groups CHANGE_GRP_ID, CHANGE_MYF_ID, CHANGE_VALUE (Tmo field) */
	public static final int TMO_GROUP_CHANGE = 1213;

	/** Extension space used to index fields set in change group (Tmo field) */
	public static final int CHANGE_GRP_ID = 1214;

	/** Extension space used to index fields set in change group (Tmo field) */
	public static final int CHANGE_MYF_ID = 1215;

	/** Extension space used to index fields set in change group (Tmo field) */
	public static final int CHANGE_VALUE = 1216;

	/** The Linking Status Extension space  */
	public static final int LINKING_STATUS = 1216;

	/** Extension space used to store the user id */
	public static final int USER_ID = 1215;
	
	/** Extension space used to group fields set in UI position group. It groups UIPOS_GRP_ID, UIPOS_MYF_ID, UIPOS_VALUE (Tmo field)*/
	public static final int TMO_GROUP_UIPOS = 1217;
	
	/** Extension space used to index fields set in UI position group (Tmo field)*/
	public static final int UIPOS_GRP_ID = 1218;
	
	/** Extension space used to index fields set in UI position group (Tmo field)*/
	public static final int UIPOS_MYF_ID = 1219;
	
	/** Extension space used to index fields set in UI position group (Tmo field)*/
	public static final int UIPOS_VALUE = 1220;

	//==========================================================================
	/** Extension space used to group fields set in contact point group. It groups CONTACT_POINT_TEL, CONTACT_POINT_EMAIL, CONTACT_POINT_IM */
	public static final int CONTACT_POINT = 1200;

	/** Extension space used to index fields set in contact point group (Number) */
	public static final int CONTACT_POINT_TEL = 1201;

	/** Extension space used to index fields set in contact point group (Email) */
	public static final int CONTACT_POINT_EMAIL = 1202;

	/** Extension space used to index fields set in contact point group (IM) */
	public static final int CONTACT_POINT_IM = 1203;
	
	//==========================================================================
	/* TAGS DATA LOCATION (local field) */
	
	/** Extension space used to store the contact's tag string value (local field) */
	public static final int TAG_VALUE = 1201;
	
	/** Extension space used to store the contact's tag date (local field) */
	public static final int TAG_DATE = 1202;
	
	/** Extension space used to store the contact's tag provider (local field) */
	public static final int TAG_PROVIDER = 1203;
	
	//==========================================================================
	/** Extension space used to group fields set in my faves group */
	public static final int MYFAVES_ID = 1001;

	/** Extension space used to index fields set in my faves group */
	public static final int MYFAVES_UI_POSITION = 1002;

	/** Extension space used to index fields set in my faves group */
	public static final int MYFAVES_UI_POSITION_DATE = 1003;

	/** Extension space used to index fields set in my faves group */
	public static final int MYFAVES_PHONE_NUMBER = 1004;

	/** Extension space used to index fields set in my faves group */
	public static final int MYFAVES_LOCAL_ICON = 1005;

	/** Extension space used to index fields set in my faves group */
	public static final int MYFAVES_LOCAL_ICON_DATE = 1006;

	/** Extension space used to index fields set in my faves group */
	public static final int MYFAVES_BILL_ID = 1007;

	/** Extension space used to index fields set in my faves group */
	public static final int MYFAVES_NAME = 1008;

	/** Extension space used to index fields set in my faves group */
	public static final int MYFAVES_LOCAL_ICON_FILENAME = 1009;

	//==========================================================================
	/** Extension space used for the contact's "Internet Messenger" field */
	public static final int IM = 1100;

	/** Extension space used for the contact's attributes for "Internet Messenger Address" types (local field)*/
	public static final int IM_ATTR_AIM = (1 << 16);

	/** Extension space used for the contact's attributes for "Internet Messenger Address" types (local field) */
	public static final int IM_ATTR_ICQ = (2 << 16);

	/** Extension space used for the contact's attributes for "Internet Messenger Address" types (local field) */
	public static final int IM_ATTR_JABBER = (4 << 16);

	/** Extension space used for the contact's attributes for "Internet Messenger Address" types (local field) */
	public static final int IM_ATTR_SSIP = (16 << 16);

	/** Extension space used for the contact's attributes for "Internet Messenger Address" types (local field) */
	public static final int IM_ATTR_MSN = (8 << 16);

	/** Extension space used for the contact's attributes for "Internet Messenger Address" types (local field) */
	public static final int IM_ATTR_WVILLAGE = (32 << 16);

	/** Extension space used for the contact's attributes for "Internet Messenger Address" types (local field)*/
	public static final int IM_ATTR_YAHOO = (64 << 16);

	/** Extension space used for the contact's attributes for "Internet Messenger Address" types (local field) */
	public static final int IM_ATTR_GOOGLE_TALK = (256 << 16);

	/** Extension space used for the contact's attributes for "Internet Messenger Address" types (local field) */
	public static final int IM_ATTR_SKYPE = (1024 << 16);

	/** Extension space used for the contact's attributes for "Internet Messenger Address" types (local field) */
	public static final int IM_ATTR_QQ = (512 << 16);

	/** Extension space used for the contact's attributes for "Internet Messenger Address" types (local field)*/
	public static final int IM_ATTR_NETMEETING = (2048 << 16);

	/** Extension space used for the contact's attributes for "Internet Messenger Address" types (local field)*/
	public static final int IM_ATTR_OTHER = (128 << 16);
}
