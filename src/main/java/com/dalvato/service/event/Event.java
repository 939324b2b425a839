package com.dalvato.service.event;

import android.net.Uri;
import android.provider.BaseColumns;

import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * This class contains all attributes and URI to access event.
 */
public class Event implements BaseColumns {

    /**
     * The table name offered by this provider.
     */
    public static final String DATABASE_TABLE = "event";

    /**
     * The URI to access the message table.
     */
    public static final Uri CONTENT_FILTER_MESSAGE_URI = BAbstractDatabaseComponent.getContentUri(
            "events", DATABASE_TABLE + Event.CONTENT_FILTER_MESSAGE);

    /**
     * The URI to access the distinct message table.
     */
    public static final Uri CONTENT_FILTER_MESSAGE_DISTINCT_URI = BAbstractDatabaseComponent.getContentUri(
            "events", DATABASE_TABLE + Event.CONTENT_FILTER_MESSAGE_DISTINCT);

    /**
     * The URI to access the conversation table.
     */
    public static final Uri CONTENT_FILTER_CONVERSATION_URI = BAbstractDatabaseComponent.getContentUri(
            "events", DATABASE_TABLE + Event.CONTENT_FILTER_CONVERSATION);

    /**
     * The URI to access the distinct conversation table.
     */
    public static final Uri CONTENT_FILTER_CONVERSATION_DISTINCT_URI = BAbstractDatabaseComponent.getContentUri(
            "events", DATABASE_TABLE + Event.CONTENT_FILTER_CONVERSATION_DISTINCT);
    /**
     * The URI to access the feed table.
     */
    public static final Uri CONTENT_FILTER_FEED_URI = BAbstractDatabaseComponent.getContentUri(
            "events", DATABASE_TABLE + Event.CONTENT_FILTER_FEED);

    /**
     * The URI to access the distinct feed table.
     */
    public static final Uri CONTENT_FILTER_FEED_DISTINCT_URI = BAbstractDatabaseComponent.getContentUri(
            "events", DATABASE_TABLE + Event.CONTENT_FILTER_FEED_DISTINCT);

    /**
     * The URI to access the link table.
     */
    public static final Uri CONTENT_FILTER_LINK_URI = BAbstractDatabaseComponent.getContentUri(
            "events", DATABASE_TABLE + Event.CONTENT_FILTER_LINK);

    /**
     * The URI to access the distinct link table.
     */
    public static final Uri CONTENT_FILTER_LINK_DISTINCT_URI = BAbstractDatabaseComponent.getContentUri(
            "events", DATABASE_TABLE + Event.CONTENT_FILTER_LINK_DISTINCT);

    /**
     * The URI to access the feed and link table.
     */
    public static final Uri CONTENT_FILTER_FEED_AND_LINK_URI = BAbstractDatabaseComponent.getContentUri(
            "events", DATABASE_TABLE + Event.CONTENT_FILTER_FEED_AND_LINK);

    /**
     * Table name and filter suffix are both compile-time constant strings, so this reference to a
     * filter declared further down is inlined and already set when the class initialises. The path
     * part is "event/conversationandfeed".
     */
    public static final Uri CONTENT_FILTER_CONVERSATON_AND_FEED_URI = BAbstractDatabaseComponent.getContentUri(
            "events", DATABASE_TABLE + Event.CONTENT_FILTER_CONVERSATON_AND_FEED);

    /**
     * URI for conversations together with links, with the path part "event/conversationandlink".
     */
    public static final Uri CONTENT_FILTER_CONVERSATION_AND_LINK_URI = BAbstractDatabaseComponent.getContentUri(
            "events", DATABASE_TABLE + Event.CONTENT_FILTER_CONVERSATION_AND_LINK);

    /**
     * Distinct variant of the conversation-and-link URI, with the path part
     * "event/conversationandlink_distinct".
     */
    public static final Uri CONTENT_FILTER_CONVERSATION_AND_LINK_DISTINCT_URI = BAbstractDatabaseComponent.getContentUri(
            "events", DATABASE_TABLE + Event.CONTENT_FILTER_CONVERSATION_AND_LINK_DISTINCT);

    /**
     * The URI to access distinct events.
     */
    public static final Uri CONTENT_DISTINCT_URI = BAbstractDatabaseComponent.getContentUri(
            "events", DATABASE_TABLE + Event.CONTENT_DISTINCT);

    /**
     * The URI to access events grouped by type.
     */
    public static final Uri CONTENT_GROUP_BY_TYPE_URI = BAbstractDatabaseComponent.getContentUri(
            "events", DATABASE_TABLE + Event.CONTENT_GROUP_BY_TYPE);

    /**
     * The URI for sync the event table.
     */
    public static final Uri CONTENT_SYNC_URI = BAbstractDatabaseComponent.getContentUri(
            "events", DATABASE_TABLE + Event.CONTENT_SYNC);

    /**
     * The URI to access the event table.
     */
    public static final Uri CONTENT_URI = BAbstractDatabaseComponent.getContentUri(
            "events", DATABASE_TABLE);

    /**
     * Returns the URI for the specified event.
     * @param id The ID of the event.
     * @return The URI of the event.
     */
    public static Uri getContentUri(long id) {
        // The row URI is built by string concatenation: for id 42 the result is the CONTENT_URI
        // text followed by "/42". The id is not checked, so zero or negative values give URIs like
        // ".../0" or ".../-1".
        return Uri.parse(CONTENT_URI + "/" + id);
    }

    /**
     * The content filter to get messages.
     */
    public static final String CONTENT_FILTER_MESSAGE = "/message";

    /**
     * The content filter to get conversations.
     */
    public static final String CONTENT_FILTER_CONVERSATION = "/conversation";

    /**
     * The content filter to get feeds.
     */
    public static final String CONTENT_FILTER_FEED = "/feed";

    /**
     * The content filter to get feed and link.
     */
    public static final String CONTENT_FILTER_FEED_AND_LINK = "/feedandlink";

    /**
     * The content filter to get links.
     */
    public static final String CONTENT_FILTER_LINK = "/link";

    /**
     * The content filter to get distinct links.
     */
    public static final String CONTENT_FILTER_LINK_DISTINCT = "/link_distinct";

    /**
     * The content filter to get links and conversations.
     */
    public static final String CONTENT_FILTER_CONVERSATION_AND_LINK = "/conversationandlink";

    /**
     * The content filter to get distinct conversations and links.
     */
    public static final String CONTENT_FILTER_CONVERSATION_AND_LINK_DISTINCT = "/conversationandlink_distinct";

    /**
     * The content filter to get distinct feeds.
     */
    public static final String CONTENT_FILTER_FEED_DISTINCT = "/feed_distinct";

    /**
     * The content filter to get distinct conversations.
     */
    public static final String CONTENT_FILTER_CONVERSATION_DISTINCT = "/conversation_distinct";

    /**
     * The content filter to get feed and conversation.
     */
    public static final String CONTENT_FILTER_CONVERSATON_AND_FEED = "/conversationandfeed";

    /**
     * The content filter to get distinct messages.
     */
    public static final String CONTENT_FILTER_MESSAGE_DISTINCT = "/message_distinct";

    /**
     * The content filter to get distinct events.
     */
    public static final String CONTENT_DISTINCT = "/distinct";

    /**
     * The content filter to get events grouped by type.
     */
    public static final String CONTENT_GROUP_BY_TYPE = "/group_by_type";

    /**
     * The content filter to sync feeds
     */
    public static final String CONTENT_SYNC = "/feed_sync";

    // Fields

    /**
     * Contains the merge id.
     */
    public static final String MERGE_ID = "_mergeid";

    /**
     * Contains the Type.
     */
    public static final String TYPE = "_type";

    /**
     * Contains the status read / not read.
     */
    public static final String READ = "_read";

    /**
     * Contains the status.
     */
    public static final String STATUS = "_status";

    /**
     * Contains the priority.
     */
    public static final String PRIORITY = "_priority";

    /**
     * Contains the timestamp when event starts.
     */
    public static final String BEGIN = "_begin";

    /**
     * Contains the timestamp when event ends.
     */
    public static final String END = "_end";

    /**
     * Contains the phone number linked to the event.
     */
    public static final String MSISDN = "_msisdn";

    /**
     * Contains the data of the event.
     */
    public static final String DATA = "_data";

    /**
     * Contains the data size max of the event.
     */
    public static final String DATA_SIZE_MAX = "_datasizemax";

    /**
     * Contains the meta data of the event.
     */
    public static final String LPARAM = "_lparam";

    /**
     * Contains the timestamp of creation.
     */
    public static final String CREATED = "_created";

    /**
     * Contains the timestamp of the last modification.
     */
    public static final String MODIFIED = "_modified";

    /**
     * Contains the contact id.
     */
    public static final String CONTACT_ID = "_contactid";

    /**
     * Contains the profile id.
     */
    public static final String PROFILE_ID = "_profileid";

    /**
     * Contains the external id.
     */
    public static final String EX_ID = "_exid";

    /**
     * Contains the service.
     */
    public static final String SERVICE = "_service";

    /**
     * Contains the source of event (Synchro System or Synchro XMPP).
     */
    public static final String SOURCE = "_source";

    /**
     * Contains the display name.
     */
    public static final String DISPLAY_NAME = "_display_name";

    /**
     * Contains the contact lookup key
     */
    public static final String CONTACT_LOOKUPKEY = "_contactlookupkey";

    /**
     * Contains the id of a raw contact
     */
    public static final String RAWCONTACT_ID = "_rawcontactid";

    /**
     * The XMPP contact identifier.
     */
    public static final String XMPP_ID = "_xmppid";

    /**
     * Contains the default sort order.
     */
    public static final String DEFAULT_SORT_ORDER = "";

    /**
     * The type System.
     */
    public static final int TYPE_SYSTEM = 1;

    /**
     * The type Place.
     */
    public static final int TYPE_PLACE = 2;

    /**
     * The type Activity.
     */
    public static final int TYPE_ACTIVITY = 3;

    /**
     * The type Reminder.
     */
    public static final int TYPE_REMINDER = 4;

    /**
     * The type Introduce.
     */
    public static final int TYPE_INTRODUCE = 5;

    /**
     * The type Comment.
     */
    public static final int TYPE_COMMENT = 6;

    /**
     * The type Discover.
     */
    public static final int TYPE_DISCOVER = 7;

    /**
     * The type Invitation.
     */
    public static final int TYPE_INVITATION = 8;

    /**
     * The type SN Status.
     */
    public static final int TYPE_SN_STATUS = 9;

    /**
     * The type Birthday.
     */
    public static final int TYPE_BIRTHDAY = 10;

    /**
     * The type Call.
     */
    public static final int TYPE_CALL = 100;

    /**
     * The type SMS.
     */
    public static final int TYPE_SMS = 101;

    /**
     * The type Message Applications.
     */
    public static final int TYPE_MESSAGE_APP = 102;

    /**
     * The type IM.
     */
    public static final int TYPE_IM = 103;

    /**
     * The source Synchro.
     */
    public static final int SRC_SYNC = 0;

    /**
     * The source XMPP.
     */
    public static final int SRC_XMPP = 1;

    /**
     * SQL statement creating the event table.
     */
    public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE + " ("
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", " + MERGE_ID
            + " INTEGER" + ", " + TYPE + " INTEGER" + ", " + READ + " INTEGER"
            + ", " + STATUS + " INTEGER" + ", " + PRIORITY + " INTEGER" + ", " + BEGIN
            + " INTEGER" + ", " + END + " INTEGER" + ", " + MSISDN + " TEXT" + ", "
            + DATA + " TEXT" + ", " + DATA_SIZE_MAX + " INTEGER default '4000'" + ", "
            + LPARAM + " INTEGER" + ", " + CREATED + " INTEGER" + ", " + MODIFIED
            + " INTEGER" + ", " + CONTACT_ID + " INTEGER" + ", " + PROFILE_ID
            + " INTEGER" + ", " + EX_ID + " INTEGER" + ", " + SERVICE + " INTEGER"
            + ", " + SOURCE + " INTEGER" + ", " + DISPLAY_NAME + " TEXT" + ", " + RAWCONTACT_ID
            + " INTEGER" + ", " + CONTACT_LOOKUPKEY + " TEXT" + ", " + XMPP_ID + " TEXT" + ");";

}
