/*
 * Serves the SQLite table "event" through content URIs under events/event. A static UriMatcher
 * turns each URI into an integer code, and most methods switch on that code. Queries pick a _type
 * range (up to 6, 7 to 99, 100 and above, or 101 and above, or unions of these), may collapse rows
 * per _mergeid, and register the cursor for change notification; an id segment adds an _id=
 * condition. insert and update stamp _modified through setModifiedValue unless the URI carries
 * modified=false, and writes call sendNotify afterwards. onCreate and onUpgrade build the table
 * with three indexes, and drop and rebuild it when it exists or the version rises.
 */
package com.dalvato.service.event;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * Content provider for the event table
 * 
 */
public class EventProvider extends BAbstractDatabaseComponent
{
   /**
    * Log Tag
    */
   private static final String TAG = "eventprovider - ";

   /**
    * Equal to the first path segment of every URI registered in the static block; getProviderId
    * returns it.
    */
   public static final String PROVIDER_ID = "events";

   /**
    * Codes returned by URL_MATCHER.match and switched on throughout; each must stay distinct, and
    * a URI that matches no pattern yields UriMatcher.NO_MATCH, which falls to the default
    * branches.
    */
   protected static final int EVENT_FILTER_FEED = 100;

   protected static final int EVENT_FILTER_FEED_ID = 101;

   protected static final int EVENT_FILTER_CONVERSATION = 102;

   protected static final int EVENT_FILTER_CONVERSATION_ID = 103;

   protected static final int EVENT_FILTER_FEED_DISTINCT = 104;

   protected static final int EVENT_FILTER_CONVERSATION_DISTINCT = 105;

   protected static final int EVENT_FILTER_FEED_DISTINCT_ID = 106;

   protected static final int EVENT_FILTER_CONVERSATION_DISTINCT_ID = 107;

   protected static final int EVENT = 108;

   protected static final int EVENT_ID = 109;

   protected static final int EVENT_DISTINCT = 110;

   protected static final int EVENT_DISTINCT_ID = 111;

   protected static final int EVENT_FILTER_LINK = 112;

   protected static final int EVENT_FILTER_LINK_ID = 113;

   protected static final int EVENT_FILTER_LINK_DISTINCT = 114;

   protected static final int EVENT_FILTER_LINK_DISTINCT_ID = 115;

   protected static final int EVENT_GROUP_BY_TYPE = 117;

   protected static final int EVENT_FILTER_MESSAGE = 130;

   protected static final int EVENT_FILTER_MESSAGE_ID = 131;

   protected static final int EVENT_FILTER_MESSAGE_DISTINCT = 132;

   protected static final int EVENT_FILTER_MESSAGE_DISTINCT_ID = 133;

   protected static final int EVENT_FILTER_CONVERSATION_AND_FEED = 134;

   protected static final int EVENT_FILTER_CONVERSATION_AND_LINK = 135;
   
   protected static final int EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT = 136;

   protected static final int EVENT_FILTER_FEED_AND_LINK = 126;

   protected static final int EVENT_FILTER_FEED_SYNC = 127;

   protected static final int EVENT_FILTER_FEED_SYNC_ID = 128;

   /**
    * Filled once in the static block and only read afterwards, so every instance routes URIs the
    * same way.
    */
   protected static final UriMatcher URL_MATCHER;

   /**
    * Stays 0 until onUpgrade stores the new version; no other code in this class writes it.
    */
   public static int EVENT_DATABASE_VERSION = 0;

   /**
    * Read by setModifiedValue: absent or "true" stamps _modified, and any other value skips the
    * stamp; appendModified writes it.
    */
   public static final String MODIFIED_QUERY_PARAMETER = "modified";

   static
   {
      // NO_MATCH is the code of the root node, so a URI that reaches no registered path returns
      // it.
      URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

      // Events
      URL_MATCHER.addURI("com.dalvato.mobilebackup.provider", "events/event", EVENT);
      // "#" matches only a numeric segment, so events/event/feed reaches its own entry below
      // instead of EVENT_ID, and the last segment of an id URI is made of digits.
      URL_MATCHER.addURI("com.dalvato.mobilebackup.provider", "events/event/#",
            EVENT_ID);

      // Filtered events
      URL_MATCHER.addURI("com.dalvato.mobilebackup.provider",
            "events/event/feed", EVENT_FILTER_FEED);
      URL_MATCHER.addURI("com.dalvato.mobilebackup.provider",
            "events/event/feed/#", EVENT_FILTER_FEED_ID);
      // Filtered events joined with sync ids
      URL_MATCHER.addURI("com.dalvato.mobilebackup.provider",
            "events/event/feed_sync", EVENT_FILTER_FEED_SYNC);
      URL_MATCHER.addURI("com.dalvato.mobilebackup.provider",
            "events/event/feed_sync/#", EVENT_FILTER_FEED_SYNC_ID);
      
      // Links
      URL_MATCHER.addURI("com.dalvato.mobilebackup.provider", "events/event/link",
            EVENT_FILTER_LINK);
      URL_MATCHER.addURI("com.dalvato.mobilebackup.provider", "events/event/link/#",
            EVENT_FILTER_LINK_ID);
      // The combined ranges (feedandlink, conversationandfeed, conversationandlink) are registered
      // in list form only, with no numeric id variant.
      URL_MATCHER
            .addURI("com.dalvato.mobilebackup.provider",
                  "events/event/feedandlink",
                  EVENT_FILTER_FEED_AND_LINK);
      
      URL_MATCHER
      .addURI("com.dalvato.mobilebackup.provider",
            "events/event/conversationandfeed",
            EVENT_FILTER_CONVERSATION_AND_FEED);
      URL_MATCHER
      .addURI("com.dalvato.mobilebackup.provider",
            "events/event/conversationandlink",
            EVENT_FILTER_CONVERSATION_AND_LINK);

      // Messages
      URL_MATCHER.addURI("com.dalvato.mobilebackup.provider",
            "events/event/message", EVENT_FILTER_MESSAGE);
      URL_MATCHER.addURI("com.dalvato.mobilebackup.provider",
            "events/event/message/#", EVENT_FILTER_MESSAGE_ID);

      // Conversation events
      URL_MATCHER.addURI("com.dalvato.mobilebackup.provider",
            "events/event/conversation", EVENT_FILTER_CONVERSATION);
      URL_MATCHER.addURI("com.dalvato.mobilebackup.provider",
            "events/event/conversation/#", EVENT_FILTER_CONVERSATION_ID);

      // Distinct events
      URL_MATCHER.addURI("com.dalvato.mobilebackup.provider",
            "events/event/distinct", EVENT_DISTINCT);
      URL_MATCHER.addURI("com.dalvato.mobilebackup.provider",
            "events/event/distinct/#", EVENT_DISTINCT_ID);
      URL_MATCHER
            .addURI("com.dalvato.mobilebackup.provider",
                  "events/event/feed_distinct",
                  EVENT_FILTER_FEED_DISTINCT);
      URL_MATCHER.addURI("com.dalvato.mobilebackup.provider",
            "events/event/feed_distinct/#",
            EVENT_FILTER_FEED_DISTINCT_ID);
      URL_MATCHER.addURI("com.dalvato.mobilebackup.provider",
            "events/event/link_distinct", EVENT_FILTER_LINK_DISTINCT);
      URL_MATCHER.addURI("com.dalvato.mobilebackup.provider",
            "events/event/link_distinct/#",
            EVENT_FILTER_LINK_DISTINCT_ID);

      URL_MATCHER.addURI("com.dalvato.mobilebackup.provider",
            "events/event/message_distinct",
            EVENT_FILTER_MESSAGE_DISTINCT);
      URL_MATCHER.addURI("com.dalvato.mobilebackup.provider",
            "events/event/message_distinct/#",
            EVENT_FILTER_MESSAGE_DISTINCT_ID);

      URL_MATCHER.addURI("com.dalvato.mobilebackup.provider",
            "events/event/conversation_distinct",
            EVENT_FILTER_CONVERSATION_DISTINCT);
      URL_MATCHER.addURI("com.dalvato.mobilebackup.provider",
            "events/event/conversation_distinct/#",
            EVENT_FILTER_CONVERSATION_DISTINCT_ID);
      URL_MATCHER.addURI(
      		"com.dalvato.mobilebackup.provider",
            "events/event/conversationandlink_distinct",
            EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT);

      // Group by
      URL_MATCHER.addURI("com.dalvato.mobilebackup.provider",
            "events/event/group_by_type", EVENT_GROUP_BY_TYPE);

   }

   @Override
   public String getProviderId()
   {
      return PROVIDER_ID;
   }

   /**
    * Utility function to append a Uri parameter to a Uri
    * 
    * @param aUri
    * @param aStrParam
    * @param aBNotificationEnabled
    * @return the Uri with the parameter set to "true" or "false", or null if aUri is null
    */
   protected static Uri appendUriParameter(Uri aUri, String aStrParam,
         boolean aBNotificationEnabled)
   {
      // Builds a new Uri with the pair added. Uri.Builder appends rather than replaces, and
      // getQueryParameter reads the first value, so appendModified(appendModified(u, true), false)
      // still reads as "true" in setModifiedValue.
      Uri ret = null;
      if (aUri != null)
      {
         Uri.Builder oBuilder = aUri.buildUpon();
         if (aBNotificationEnabled)
         {
            oBuilder.appendQueryParameter(aStrParam, "true");
         }
         else
         {
            oBuilder.appendQueryParameter(aStrParam, "false");
         }
         ret = oBuilder.build();
      }
      return ret;
   }

   /**
    * Adds notify=true or notify=false, for example turning events/event into
    * events/event?notify=false; a null Uri gives null.
    */
   public static Uri appendNotification(Uri aUri, boolean aBNotificationEnabled)
   {
      return appendUriParameter(aUri,
            "notify",
            aBNotificationEnabled);
   }

   /**
    * The value reaches setModifiedValue on insert and update; passing false leaves _modified as
    * the caller set it, or unset.
    */
   public static Uri appendModified(Uri aUri, boolean aBModifiedEnabled)
   {
      return appendUriParameter(aUri, MODIFIED_QUERY_PARAMETER,
            aBModifiedEnabled);
   }

   /**
    * Perform the database query
    */
   public Cursor dbQuery(Uri aUrl, String[] aProjection, String aSelection,
         String[] aSelectionArgs, String aSortOrder)
   {
      // Stays null unless a distinct or grouping case sets it, so the default branch runs
      // ungrouped.
      String sGroupBy = null;
      SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
      Uri oContentUri = null; // null means don't notify
      // Queries use a readable handle from _openHelper; delete, update and insert ask it for a
      // writable one.
      SQLiteDatabase oDB = _openHelper.getReadableDatabase();

      // Each case sets the table, a _type range and possibly an _id and a grouping. The ranges
      // are: feed _type<=6, link 7 to 99, conversation >=100, message >=101.
      switch (URL_MATCHER.match(aUrl))
      {
         // List cases watch Event.CONTENT_URI, so a change notified on that base URI refreshes the
         // cursor; most id cases watch aUrl itself.
         case EVENT_FILTER_FEED:
            qb.setTables(getTableName(aUrl));
            qb.appendWhere("event._type<=6");
            oContentUri = Event.CONTENT_URI;
            break;
         case EVENT_FILTER_FEED_ID:
            qb.setTables(getTableName(aUrl));
            // appendWhere concatenates text as given, so the leading space in " AND" keeps the id
            // and the next term apart: events/event/feed/12 gives "_id=12 AND event._type<=6".
            // SQLiteQueryBuilder puts this text in parentheses and ANDs the caller's selection
            // after it.
            qb.appendWhere("_id="
                  + aUrl.getLastPathSegment());
            qb.appendWhere(" AND event._type<=6");
            oContentUri = aUrl;
            break;
         case EVENT_FILTER_CONVERSATION:
            qb.setTables(getTableName(aUrl));
            qb.appendWhere("event._type>=100");
            oContentUri = Event.CONTENT_URI;
            break;
         case EVENT_FILTER_CONVERSATION_ID:
            qb.setTables(getTableName(aUrl));
            qb.appendWhere("_id="
                  + aUrl.getLastPathSegment());
            qb.appendWhere(" AND event._type>=100");
            oContentUri = aUrl;
            break;

         case EVENT_FILTER_FEED_DISTINCT:
            qb.setTables(getTableName(aUrl));
            qb.appendWhere("event._type<=6");
            // Grouping on _mergeid returns one row per merge id; with no aggregate in the query,
            // SQLite takes the other columns of each group from one of its rows.
            sGroupBy = "event._mergeid";
            oContentUri = Event.CONTENT_URI;
            break;
         case EVENT_FILTER_CONVERSATION_DISTINCT:
            qb.setTables(getTableName(aUrl));
            qb.appendWhere("event._type>=100");
            sGroupBy = "event._mergeid";
            oContentUri = aUrl;
            break;
         case EVENT_FILTER_FEED_DISTINCT_ID:
            qb.setTables(getTableName(aUrl));
            qb.appendWhere("_id="
                  + aUrl.getLastPathSegment());
            qb.appendWhere(" AND event._type<=6");
            oContentUri = aUrl;
            sGroupBy = "event._mergeid";
            break;
         case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
            qb.setTables(getTableName(aUrl));
            qb.appendWhere("_id="
                  + aUrl.getLastPathSegment());
            qb.appendWhere(" AND event._type>=100");
            oContentUri = aUrl;
            sGroupBy = "event._mergeid";
            break;
         case EVENT_ID:
            qb.setTables(getTableName(aUrl));
            // The id is the last segment unless the path has two segments only
            if (aUrl.getPathSegments().size() > 2)
            {
               qb.appendWhere("_id="
                     + aUrl.getLastPathSegment());
            }
            else
            {
               qb.appendWhere("_id="
                     + aUrl.getPathSegments().get(1));
            }
            oContentUri = aUrl;
            break;
         case EVENT_DISTINCT:
            qb.setTables(getTableName(aUrl));
            sGroupBy = "event._mergeid";
            oContentUri = Event.CONTENT_URI;
            break;
         case EVENT_DISTINCT_ID:
            qb.setTables(getTableName(aUrl));
            qb
                  .appendWhere("_id="
                        + aUrl.getLastPathSegment());
            sGroupBy = "event._mergeid";
            oContentUri = aUrl;
            break;
         case EVENT_FILTER_LINK:
            qb.setTables(getTableName(aUrl));
            // The two appends give "event._type>6 AND event._type<100", so link rows are _type 7
            // to 99, outside both the feed and the conversation ranges.
            qb.appendWhere("event._type>6");
            qb.appendWhere(" AND event._type<100");
            oContentUri = Event.CONTENT_URI;
            break;
         case EVENT_FILTER_LINK_ID:
            qb.setTables(getTableName(aUrl));
            qb.appendWhere("_id="
                  + aUrl.getLastPathSegment());
            qb.appendWhere(" AND event._type>6");
            qb.appendWhere(" AND event._type<100");
            oContentUri = aUrl;
            break;
         case EVENT_FILTER_LINK_DISTINCT:
            qb.setTables(getTableName(aUrl));
            qb.appendWhere("event._type>6");
            qb.appendWhere(" AND event._type<100");
            sGroupBy = "event._mergeid";
            oContentUri = Event.CONTENT_URI;
            break;
         case EVENT_FILTER_LINK_DISTINCT_ID:
            qb.setTables(getTableName(aUrl));
            qb.appendWhere("_id="
                  + aUrl.getLastPathSegment());
            qb.appendWhere(" AND event._type>6");
            qb.appendWhere(" AND event._type<100");
            sGroupBy = "event._mergeid";
            oContentUri = aUrl;
            break;
         // The caller's filter runs in an inner query sorted by _begin, and the outer query groups
         // its rows. Example: three rows sharing _type, _service, _contactid and _msisdn come back
         // as one row.
         case EVENT_GROUP_BY_TYPE:
            // Build the subquery in order to fix group by statement
            SQLiteQueryBuilder qbLocal = new SQLiteQueryBuilder();
            // The raw table name is used because getTableName is not consulted for this case.
            qbLocal.setTables("event");
            sGroupBy = null;
            // The caller's selection filters this inner query, which is ordered by _begin with no
            // grouping. sGroupBy is null here, so the last argument, the limit, is null too. This
            // form of buildQuery leaves the arguments unbound.
            String subquery = qbLocal.buildQuery(new String[] { "*" }, aSelection, aSelectionArgs,
                  null, null, "_begin",
                  sGroupBy);

            // One outer row per distinct combination of these four columns; without an aggregate,
            // the remaining columns come from one row of each group.
            sGroupBy = "_type, _service, _contactid, _msisdn";
            // The subquery text becomes the FROM clause, wrapped in parentheses so SQLite reads it
            // as a derived table; the outer query has no appended WHERE.
            qb.setTables(new StringBuilder().append(" ( ").append(subquery).append(" ) ").toString());
            // Cleared so the outer query does not apply the selection a second time, since the
            // subquery already carries it. The arguments stay: the outer query binds them to the
            // subquery's placeholders, the only ones in its SQL.
            aSelection = null;
            oContentUri = Event.CONTENT_URI;
            break;
            
         case EVENT_FILTER_FEED_AND_LINK:
            qb.setTables(getTableName(aUrl));
            // _type<100 unites the feed and link ranges: every type below the conversation range.
            qb.appendWhere("event._type<100");
            oContentUri = Event.CONTENT_URI;
            break;
            // Sync items
         case EVENT_FILTER_FEED_SYNC:
             // The left join keeps every event row and fills the syncids columns with null when no
             // syncids.itemId equals the row's _contactid; no _type range applies here.
             qb.setTables("event LEFT OUTER JOIN syncids ON (event._contactid = syncids.itemId)");
            oContentUri = Event.CONTENT_URI;
            break;
            // Sync items
         case EVENT_FILTER_FEED_SYNC_ID:
             qb.setTables("event LEFT OUTER JOIN syncids ON (event._contactid = syncids.itemId)");  
            // Qualified with the table name so the condition refers to the event row inside the
            // join; unlike the other id cases, this one watches Event.CONTENT_URI.
            qb.appendWhere("event._id=" + aUrl.getLastPathSegment());
            oContentUri = Event.CONTENT_URI;
            break;
            
         case EVENT_FILTER_CONVERSATION_AND_FEED:
            qb.setTables(getTableName(aUrl));
            // SQLiteQueryBuilder encloses the appended clause in parentheses before adding the
            // caller's selection, so the OR cannot absorb it: with selection "_read=0" the WHERE
            // becomes "(event._type>=100 OR event._type<=6) AND (_read=0)".
            qb.appendWhere("event._type>=100 OR event._type<=6");
            oContentUri = Event.CONTENT_URI;
            break;
         case EVENT_FILTER_CONVERSATION_AND_LINK:
            qb.setTables(getTableName(aUrl));
            // _type>=7 covers the link and conversation ranges together.
            qb.appendWhere("event._type>=7");
            oContentUri = Event.CONTENT_URI;
            break;

            // MESSAGES
         case EVENT_FILTER_MESSAGE:
            qb.setTables(getTableName(aUrl));
            // Starts one above the conversation range, so _type 100 shows up in conversation
            // results but not in message results.
            qb.appendWhere("event._type>=101");
            oContentUri = Event.CONTENT_URI;
            break;
         case EVENT_FILTER_MESSAGE_ID:
            qb.setTables(getTableName(aUrl));
            qb.appendWhere("_id="
                  + aUrl.getLastPathSegment());
            qb.appendWhere(" AND event._type>=101");
            oContentUri = aUrl;
            break;
            // Request to return only the last event inside a conversation
         case EVENT_FILTER_MESSAGE_DISTINCT:
            // The inner select finds, per _mergeid among rows with _type>=101, the largest _begin,
            // and the join keeps event rows whose _begin equals it. Example: merge id 5 with
            // messages at _begin 10 and 20 keeps only the row at 20. The trailing GROUP BY inside
            // the table text reduces ties on the same _begin to one row, which is why sGroupBy
            // stays null.
            qb
                  .setTables("event JOIN (SELECT event._mergeid as mergeid, MAX(event._begin) as maxdate "
                        + " FROM event WHERE event._type>=101 GROUP BY event._mergeid ) "
                        + "groupevent ON (event._mergeid = groupevent.mergeid AND "
                        + "event._begin = groupevent.maxdate) GROUP BY event._mergeid");

            oContentUri = aUrl;
            break;
         case EVENT_FILTER_MESSAGE_DISTINCT_ID:
            sGroupBy = "event._mergeid";
            qb.setTables(getTableName(aUrl));
            qb.appendWhere("_id="
                  + aUrl.getLastPathSegment());
            qb.appendWhere(" AND event._type>=101");
            oContentUri = aUrl;
            break;
            
         case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
            qb.setTables(getTableName(aUrl));
            qb.appendWhere("event._type>=7");
            sGroupBy = "event._mergeid";
            oContentUri = aUrl;
            break;
         default:
            // For an unmatched URI getTableName throws IllegalArgumentException here, so no query
            // runs.
            qb.setTables(getTableName(aUrl));
            oContentUri = aUrl;
            break;
      }

      // A caller's order wins; otherwise getDefaultSortOrder yields "" for known codes, which
      // SQLiteQueryBuilder leaves out, so the SQL has no ORDER BY.
      if (TextUtils.isEmpty(aSortOrder))
      {
         aSortOrder = getDefaultSortOrder(aUrl);
      }
      // The caller's selection is ANDed after the where text set above, and aSelectionArgs bind to
      // its placeholders.
      Cursor c = qb
            .query(oDB, aProjection, aSelection, aSelectionArgs, sGroupBy, null, aSortOrder);
      // Every case assigns oContentUri, so the debug log below fires only for a null cursor.
      if (c != null && oContentUri != null)
      {
         // Tell the cursor what uri to watch, so it knows when its source data changes
         c.setNotificationUri(getContext().getContentResolver(), oContentUri);
      }
      else if (AppConfig.DEBUG)
      {
         Log.e("ERROR", "InfoProvider dbQuery cursor NULL");
      }
      return c;
   }

   /**
    * Deletes from the event table and then notifies, returning the number of rows removed;
    * EVENT_GROUP_BY_TYPE has no branch and throws, and no exception from the delete is caught
    * here.
    */
   @Override
   public int delete(Uri aUrl, String aWhere, String[] aWhereArgs)
   {
      int count;
      Uri oContentUri = null;
      SQLiteDatabase oDB = _openHelper.getWritableDatabase();
      if (AppConfig.VERBOSE)
      {
         Log.v("MOBILEBACKUP", TAG + "delete " + aUrl.toString());
      }

      switch (URL_MATCHER.match(aUrl))
      {
         // Deletes only the row with that id, with extra conditions wrapped and ANDed:
         // events/event/7 with aWhere "_read=0" runs "_id=7 AND (_read=0)". This case notifies
         // Event.CONTENT_URI; the id cases below notify aUrl.
         case EVENT_ID:
            String idEvent = aUrl.getLastPathSegment();
            oContentUri = Event.CONTENT_URI;

            count = oDB.delete(
                  getTableName(aUrl),
                  "_id"
                        + "="
                        + idEvent
                        + (!TextUtils.isEmpty(aWhere) ? " AND (" + aWhere + ")" : ""),
                  aWhereArgs);
            break;
         // The id comes from the last segment alone, and the _type range that dbQuery adds for
         // these URIs is not added, so the row goes whatever its type.
         case EVENT_FILTER_FEED_ID:
         case EVENT_FILTER_CONVERSATION_ID:
         case EVENT_FILTER_FEED_DISTINCT_ID:
         case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
         case EVENT_DISTINCT_ID:
         case EVENT_FILTER_LINK_ID:
         case EVENT_FILTER_LINK_DISTINCT_ID:
         case EVENT_FILTER_FEED_SYNC_ID:
         case EVENT_FILTER_MESSAGE_ID:
         case EVENT_FILTER_MESSAGE_DISTINCT_ID:
            oContentUri = aUrl;
            String segment = aUrl.getLastPathSegment();
            count = oDB.delete(
                  getTableName(aUrl),
                  "_id"
                        + "="
                        + segment
                        + (!TextUtils.isEmpty(aWhere) ? " AND (" + aWhere + ")" : ""),
                  aWhereArgs);
            break;
         // List URIs delete by aWhere only; a null or empty aWhere removes every row of the table,
         // whatever range the URI names in dbQuery.
         case EVENT:
         case EVENT_FILTER_FEED:
         case EVENT_FILTER_CONVERSATION:
         case EVENT_FILTER_FEED_DISTINCT:
         case EVENT_FILTER_CONVERSATION_DISTINCT:
         case EVENT_DISTINCT:
         case EVENT_FILTER_LINK:
         case EVENT_FILTER_LINK_DISTINCT:
         case EVENT_FILTER_FEED_AND_LINK:
         case EVENT_FILTER_FEED_SYNC:
         case EVENT_FILTER_MESSAGE:
         case EVENT_FILTER_CONVERSATION_AND_FEED:
         case EVENT_FILTER_CONVERSATION_AND_LINK:
         case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
            oContentUri = aUrl;
            count = oDB.delete(getTableName(aUrl), aWhere, aWhereArgs);
            break;
         default:
            throw new IllegalArgumentException("Unknown URL " + aUrl);
      }
      // Reached only after a matched branch, because unknown URIs throw before this point.
      sendNotify(oContentUri);
      return count;
   }

   @Override
   public String getType(Uri aUrl)
   {
      // One directory MIME type covers every listed code, id forms included; EVENT and EVENT_ID
      // are not listed and, like unmatched URIs, return null.
      switch (URL_MATCHER.match(aUrl))
      {
         case EVENT_FILTER_FEED:
         case EVENT_FILTER_FEED_ID:
         case EVENT_FILTER_CONVERSATION:
         case EVENT_FILTER_CONVERSATION_ID:
         case EVENT_FILTER_FEED_DISTINCT:
         case EVENT_FILTER_CONVERSATION_DISTINCT:
         case EVENT_FILTER_FEED_DISTINCT_ID:
         case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
         case EVENT_DISTINCT:
         case EVENT_DISTINCT_ID:
         case EVENT_FILTER_LINK:
         case EVENT_FILTER_LINK_ID:
         case EVENT_FILTER_LINK_DISTINCT:
         case EVENT_FILTER_LINK_DISTINCT_ID:
         case EVENT_GROUP_BY_TYPE:
         case EVENT_FILTER_FEED_AND_LINK:
         case EVENT_FILTER_FEED_SYNC:
         case EVENT_FILTER_FEED_SYNC_ID:
         case EVENT_FILTER_MESSAGE:
         case EVENT_FILTER_MESSAGE_ID:
         case EVENT_FILTER_MESSAGE_DISTINCT:
         case EVENT_FILTER_MESSAGE_DISTINCT_ID:
         case EVENT_FILTER_CONVERSATION_AND_FEED:
         case EVENT_FILTER_CONVERSATION_AND_LINK:
         case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
            return "vnd.info.cursor.dir/vnd.EVENT";

         default:
            return null;
      }
   }

   /**
    * Set the modified column with appropriate date
    * 
    * @param aUrl
    * @param aValues
    */
   protected void setModifiedValue(Uri aUrl, ContentValues aValues)
   {
      // getQueryParameter returns null when the parameter is absent, so stamping is on by default.
      String notifyModified = aUrl.getQueryParameter(MODIFIED_QUERY_PARAMETER);
      if (notifyModified == null || "true".equals(notifyModified))
      {
        if (AppConfig.VERBOSE)
           Log.v("MOBILEBACKUP", TAG + "setModifiedValue true"+ aUrl.toString());
         // The stamp is the current time in milliseconds since the epoch. The feed_sync codes and
         // group_by_type are not in the list, so those URIs never get it; with no default branch
         // they pass through unchanged.
         switch (URL_MATCHER.match(aUrl))
         {
            case EVENT_FILTER_FEED:
            case EVENT_FILTER_FEED_ID:
            case EVENT_FILTER_CONVERSATION:
            case EVENT_FILTER_CONVERSATION_ID:
            case EVENT_FILTER_FEED_DISTINCT:
            case EVENT_FILTER_CONVERSATION_DISTINCT:
            case EVENT_FILTER_FEED_DISTINCT_ID:
            case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
            case EVENT:
            case EVENT_ID:
            case EVENT_DISTINCT:
            case EVENT_DISTINCT_ID:
            case EVENT_FILTER_LINK:
            case EVENT_FILTER_LINK_ID:
            case EVENT_FILTER_LINK_DISTINCT:
            case EVENT_FILTER_LINK_DISTINCT_ID:
            case EVENT_FILTER_FEED_AND_LINK:
            case EVENT_FILTER_MESSAGE:
            case EVENT_FILTER_MESSAGE_ID:
            case EVENT_FILTER_MESSAGE_DISTINCT:
            case EVENT_FILTER_MESSAGE_DISTINCT_ID:
            case EVENT_FILTER_CONVERSATION_AND_FEED:
            case EVENT_FILTER_CONVERSATION_AND_LINK:
            case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
               aValues.put("_modified", System.currentTimeMillis());
               break;
         }
      }else{
        if (AppConfig.VERBOSE)
           Log.v("MOBILEBACKUP", TAG + "setModifiedValue false "+ aUrl.toString());
      }
   }

   @Override
   public Cursor query(Uri aUrl, String[] aProjection, String aSelection,
         String[] aSelectionArgs, String aSortOrder)
   {
      // Queries go straight to dbQuery with the caller's arguments unchanged.
      return dbQuery(aUrl, aProjection, aSelection, aSelectionArgs, aSortOrder);
   }

   @Override
   public int update(Uri aUrl, ContentValues aValues, String aWhere,
         String[] aWhereArgs)
   {
      // Stays 0 when the update throws, because the exception is caught and only logged.
      int count = 0;
      Uri oNotify = null;
      SQLiteDatabase db = _openHelper.getWritableDatabase();

      if (AppConfig.VERBOSE)
      {
         Log.v("MOBILEBACKUP", TAG + "update" + aUrl.toString());
      }
      // Message URIs and group_by_type appear in neither list and throw IllegalArgumentException.
      switch (URL_MATCHER.match(aUrl))
      {
         case EVENT:
         case EVENT_FILTER_FEED:
         case EVENT_FILTER_CONVERSATION:
         case EVENT_FILTER_FEED_DISTINCT:
         case EVENT_FILTER_CONVERSATION_DISTINCT:
         case EVENT_DISTINCT:
         case EVENT_FILTER_LINK:
         case EVENT_FILTER_LINK_DISTINCT:
         case EVENT_FILTER_FEED_SYNC:
         case EVENT_FILTER_FEED_AND_LINK:
         case EVENT_FILTER_CONVERSATION_AND_FEED:
         case EVENT_FILTER_CONVERSATION_AND_LINK:
         case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
            // Stamped before the update so _modified is written with the other values; the
            // caller's ContentValues object is changed in place. No _type range applies: only
            // aWhere limits the rows, and a null aWhere updates every row.
            setModifiedValue(aUrl, aValues);
            oNotify = aUrl;
            try
            {
               count = db.update(getTableName(aUrl), aValues, aWhere, aWhereArgs);
            }
            catch (Exception err)
            {
               Log.e(TAG, err.getMessage());
            }
            // Notification goes out even when the update failed and count is 0.
            sendNotify(oNotify);
            break;
         case EVENT_FILTER_FEED_ID:
         case EVENT_FILTER_CONVERSATION_ID:
         case EVENT_FILTER_FEED_DISTINCT_ID:
         case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
         case EVENT_ID:
         case EVENT_DISTINCT_ID:
         case EVENT_FILTER_LINK_ID:
         case EVENT_FILTER_LINK_DISTINCT_ID:
         case EVENT_FILTER_FEED_SYNC_ID:
            setModifiedValue(aUrl, aValues);
            // Same id rule as delete: events/event/feed/12 with aWhere "_status=1" updates where
            // "_id=12 AND (_status=1)".
            String segment = aUrl.getLastPathSegment();
            try
            {
               count = db
                     .update(
                           getTableName(aUrl),
                           aValues,
                           "_id"
                                 + "="
                                 + segment
                                 + (!TextUtils.isEmpty(aWhere) ? " AND ("
                                       + aWhere + ")" : ""), aWhereArgs);
            }
            catch (Exception err)
            {
               Log.e(TAG, err.getMessage());
            }
            oNotify = aUrl;
            sendNotify(oNotify);
            break;
         default:
            throw new IllegalArgumentException("Unknown URL " + aUrl);
      }
      return count;
   }

   public String getTableName(Uri url)
   {
      // Every registered code maps to "event"; unknown URIs throw, which is how dbQuery's default
      // branch, delete, update and insert reject them.
      final int aMatch = URL_MATCHER.match(url);
      String sTableName = null;

      switch (aMatch)
      {
         case EVENT_FILTER_FEED:
         case EVENT_FILTER_FEED_ID:
         case EVENT_FILTER_CONVERSATION:
         case EVENT_FILTER_CONVERSATION_ID:
         case EVENT_FILTER_FEED_DISTINCT:
         case EVENT_FILTER_CONVERSATION_DISTINCT:
         case EVENT_FILTER_FEED_DISTINCT_ID:
         case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
         case EVENT:
         case EVENT_ID:
         case EVENT_DISTINCT:
         case EVENT_DISTINCT_ID:
         case EVENT_FILTER_LINK:
         case EVENT_FILTER_LINK_ID:
         case EVENT_FILTER_LINK_DISTINCT:
         case EVENT_FILTER_LINK_DISTINCT_ID:
         case EVENT_GROUP_BY_TYPE:
         case EVENT_FILTER_FEED_AND_LINK:
         case EVENT_FILTER_FEED_SYNC:
         case EVENT_FILTER_FEED_SYNC_ID:
         case EVENT_FILTER_MESSAGE:
         case EVENT_FILTER_MESSAGE_ID:
         case EVENT_FILTER_MESSAGE_DISTINCT:
         case EVENT_FILTER_MESSAGE_DISTINCT_ID:
         case EVENT_FILTER_CONVERSATION_AND_FEED:
         case EVENT_FILTER_CONVERSATION_AND_LINK:
         case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
            sTableName = "event";
            break;
         default:
            throw new IllegalArgumentException("Unknown URL " + url);
      }
      return sTableName;
   }

   public String getDefaultSortOrder(Uri url)
   {
      // Returns "" for every listed code, which dbQuery turns into no ordering; group_by_type and
      // unmatched URIs get null. dbQuery only calls this when the caller gave no order.
      final int aMatch = URL_MATCHER.match(url);
      String sSortOrder = null;

      switch (aMatch)
      {
         case EVENT_FILTER_FEED:
         case EVENT_FILTER_FEED_ID:
         case EVENT_FILTER_CONVERSATION:
         case EVENT_FILTER_CONVERSATION_ID:
         case EVENT_FILTER_FEED_DISTINCT:
         case EVENT_FILTER_CONVERSATION_DISTINCT:
         case EVENT_FILTER_FEED_DISTINCT_ID:
         case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
         case EVENT:
         case EVENT_ID:
         case EVENT_DISTINCT:
         case EVENT_DISTINCT_ID:
         case EVENT_FILTER_LINK:
         case EVENT_FILTER_LINK_ID:
         case EVENT_FILTER_LINK_DISTINCT:
         case EVENT_FILTER_LINK_DISTINCT_ID:
         case EVENT_FILTER_FEED_AND_LINK:
         case EVENT_FILTER_FEED_SYNC:
         case EVENT_FILTER_FEED_SYNC_ID:
         case EVENT_FILTER_MESSAGE:
         case EVENT_FILTER_MESSAGE_ID:
         case EVENT_FILTER_MESSAGE_DISTINCT:
         case EVENT_FILTER_MESSAGE_DISTINCT_ID:
         case EVENT_FILTER_CONVERSATION_AND_FEED:
         case EVENT_FILTER_CONVERSATION_AND_LINK:
         case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
            sSortOrder = "";
            break;
         default:
            sSortOrder = null;
      }
      return sSortOrder;
   }

   public Uri getContentUri(Uri url)
   {
      // Maps a code to the Event base URI of the same kind, id forms to their list form, so insert
      // can append the new row id; group_by_type and unmatched URIs throw.
      final int aMatch = URL_MATCHER.match(url);
      Uri oUri = null;

      switch (aMatch)
      {
         case EVENT_FILTER_FEED:
         case EVENT_FILTER_FEED_ID:
            oUri = Event.CONTENT_FILTER_FEED_URI;
            break;
         case EVENT_FILTER_CONVERSATION:
         case EVENT_FILTER_CONVERSATION_ID:
            oUri = Event.CONTENT_FILTER_CONVERSATION_URI;
            break;
         case EVENT_FILTER_FEED_DISTINCT:
         case EVENT_FILTER_FEED_DISTINCT_ID:
            oUri = Event.CONTENT_FILTER_FEED_DISTINCT_URI;
            break;
         case EVENT_FILTER_CONVERSATION_DISTINCT:
         case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
            oUri = Event.CONTENT_FILTER_CONVERSATION_DISTINCT_URI;
            break;
         case EVENT:
         case EVENT_ID:
            oUri = Event.CONTENT_URI;
            break;
         case EVENT_DISTINCT:
         case EVENT_DISTINCT_ID:
            oUri = Event.CONTENT_DISTINCT_URI;
            break;
         case EVENT_FILTER_LINK:
         case EVENT_FILTER_LINK_ID:
            oUri = Event.CONTENT_FILTER_LINK_URI;
            break;
         case EVENT_FILTER_LINK_DISTINCT:
         case EVENT_FILTER_LINK_DISTINCT_ID:
            oUri = Event.CONTENT_FILTER_LINK_DISTINCT_URI;
            break;
         case EVENT_FILTER_FEED_AND_LINK:
            oUri = Event.CONTENT_FILTER_FEED_AND_LINK_URI;
            break;
         case EVENT_FILTER_FEED_SYNC:
         case EVENT_FILTER_FEED_SYNC_ID:
            oUri = Event.CONTENT_SYNC_URI;
            break;
         case EVENT_FILTER_MESSAGE:
         case EVENT_FILTER_MESSAGE_ID:
            oUri = Event.CONTENT_FILTER_MESSAGE_URI;
            break;
         case EVENT_FILTER_MESSAGE_DISTINCT:
         case EVENT_FILTER_MESSAGE_DISTINCT_ID:
            oUri = Event.CONTENT_FILTER_MESSAGE_DISTINCT_URI;
            break;
         case EVENT_FILTER_CONVERSATION_AND_FEED:
            oUri = Event.CONTENT_FILTER_CONVERSATON_AND_FEED_URI;
            break;
         case EVENT_FILTER_CONVERSATION_AND_LINK:
            oUri = Event.CONTENT_FILTER_CONVERSATION_AND_LINK_URI;
            break;
         case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
            oUri = Event.CONTENT_FILTER_CONVERSATION_AND_LINK_DISTINCT_URI;
            break;

         default:
            throw new IllegalArgumentException("Unknown URL " + url);
      }
      return oUri;
   }

   @Override
   public void onCreate(SQLiteDatabase db, boolean databaseAlreadyExist)
   {
      // With databaseAlreadyExist false, creates the table and three indexes; with true, drops
      // them and calls itself with false, so existing rows are lost. An SQLException is logged and
      // swallowed, leaving the schema as far as the failing statement got.
      try
      {
         if (!databaseAlreadyExist)
         {
            if (AppConfig.DEBUG)
            {
               Log.d("MOBILEBACKUP", TAG + "Create event table");
            }
            // _id is AUTOINCREMENT, so ids of deleted rows are not handed out again; _datasizemax
            // defaults to 4000 when an insert leaves it out.
            db
                  .execSQL("create table IF NOT EXISTS "
                        + "event" + " ("
                        + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "_mergeid" + " INTEGER, "
                        + "_type" + " INTEGER, "
                        + "_read" + " INTEGER, "
                        + "_status" + " INTEGER, "
                        + "_priority" + " INTEGER, "
                        + "_begin" + " INTEGER, "
                        + "_end" + " INTEGER, "
                        + "_msisdn" + " TEXT, "
                        + "_data" + " TEXT, "
                        + "_datasizemax" + " INTEGER default '4000'"
                        + ", "
                        + "_lparam" + " INTEGER, "
                        + "_created" + " INTEGER, "
                        + "_modified" + " INTEGER, "
                        + "_contactid" + " INTEGER, "
                        + "_profileid" + " INTEGER, "
                        + "_exid" + " INTEGER, "
                        + "_service" + " INTEGER, "
                        + "_source" + " INTEGER, "
                        + "_display_name" + " TEXT, "
                        + "_rawcontactid" + " INTEGER, "
                        + "_contactlookupkey" + " TEXT, "
                        + "_xmppid"
                        + " TEXT);");

            // Indexes on _mergeid, _type and _contactid, the columns dbQuery groups on, filters by
            // range and joins to syncids.
            db.execSQL("CREATE INDEX eventIndex ON event (_mergeid);");

            db.execSQL("CREATE INDEX eventIndexType ON event (_type);");
            db.execSQL("CREATE INDEX eventIndexContactId ON event (_contactid);");
         }
         else
         {
            // SQLite drops a table's indexes along with it, so the IF EXISTS clauses keep the
            // following statements from failing.
            db.execSQL("DROP TABLE IF EXISTS event");
            db.execSQL("DROP INDEX IF EXISTS eventIndexType");
            db.execSQL("DROP INDEX IF EXISTS eventIndexContactId");
            db.execSQL("DROP INDEX IF EXISTS eventIndex");
            onCreate(db, false);
         }
      }
      catch (SQLException e)
      {
         Log.e("ERROR", e.toString());
      }
   }

   @Override
   public void onUpgrade(SQLiteDatabase a_Db, int a_oldVersion, int a_newVersion)
   {
      if (AppConfig.DEBUG)
         Log.d("MOBILEBACKUP", TAG + "Upgrading database from version "
               + a_oldVersion + " to " + a_newVersion
               + ", which will destroy all old data");
      // Stored even when no rebuild happens, so it holds the last new version passed in.
      EVENT_DATABASE_VERSION = a_newVersion;

      // Any rise in version drops and recreates the table, losing all event rows; an equal or
      // lower new version leaves the table as it is.
      if (a_oldVersion < a_newVersion)
      {
         a_Db.execSQL("DROP TABLE IF EXISTS event");
         a_Db.execSQL("DROP INDEX IF EXISTS eventIndexType");
         a_Db.execSQL("DROP INDEX IF EXISTS eventIndexContactId");
         a_Db.execSQL("DROP INDEX IF EXISTS eventIndex");
         onCreate(a_Db, false);
      }
   }

   @Override
   public Uri insert(Uri aUrl, ContentValues aInitialValues)
   {

      Uri oInsertUri = null;
      if (AppConfig.VERBOSE)
      {
         Log.v("MOBILEBACKUP", TAG + "insert " + aUrl.toString());
      }
      
      ContentValues values = null;
      // When the caller passes values, the same object is used, so the _modified stamp is visible
      // to the caller afterwards.
      if (aInitialValues != null)
      {
         values = aInitialValues;
      }
      else
      {
         values = new ContentValues();
      }

      SQLiteDatabase db = _openHelper.getWritableDatabase();

      // Set modified value
      setModifiedValue(aUrl, values);
      
      // SQLiteDatabase.insert returns -1 on failure instead of throwing, which the check below
      // treats as failure.
      long rowID = db.insert(
            getTableName(aUrl),
            getTableName(aUrl),
            values);

      // Only a positive row id leads to a URI; anything else ends in the SQLException below.
      if (rowID > 0)
      {
         oInsertUri = getContentUri(aUrl);
      }

      if (oInsertUri == null)
      {
         throw new SQLException("Failed to insert row into " + aUrl);
      }
      else
      {
         // Example: row 42 inserted through events/event/feed returns
         // Event.CONTENT_FILTER_FEED_URI with /42 appended. Notification goes to aUrl as passed
         // in, not to the returned URI.
         oInsertUri = Uri.withAppendedPath(oInsertUri, Long
               .toString(rowID));
         sendNotify(aUrl);
      }

      return oInsertUri;
   }
}
