package com.dalvato.example;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CallLog;

import com.dalvato.service.event.BEventCalls;
import com.dalvato.service.event.BEventSms;
import com.dalvato.service.event.BFeedConnector;
import com.dalvato.service.event.BMessageConnector;
import com.dalvato.stubs.CallLogProviderStub;
import com.dalvato.stubs.DeviceHost;
import com.dalvato.stubs.SmsProviderStub;
import com.dalvato.stubs.SyncServerStub;
import com.dalvato.sync.client.connector.TConnectorParameters;
import com.dalvato.sync.client.connector.factory.BConnectorFactory;
import com.dalvato.sync.client.engine.encoder.pim.contact.BContactObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.engine.xml.BXmlParser;
import com.dalvato.sync.client.engine.xml.IXmlEvent;
import com.dalvato.sync.client.launcher.BSyncLauncher;
import com.dalvato.sync.client.pim.ContactFactory;
import com.dalvato.sync.client.pim20.BContactList;
import com.dalvato.tools.BHttpUtilsConnection;
import com.dalvato.tools.HttpUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the engine extras against the server stand-in under Robolectric, printing what each does:
 * mvn -B test -Dtest=EngineExtrasExample
 * The server command tasks (2001 get items by id, 2002 number of changes, 2003 delete items) run
 * through BSyncLauncher.startSync, and so does a backup of logged call and SMS events by the event
 * connectors (BFeedConnector ./feeds, BMessageConnector ./messages), handed out by a connector
 * factory of the caller's; HttpUtils and BHttpUtilsConnection post and get a document;
 * BXmlParser turns a document into IXmlEvent calls. The static methods below are what a caller
 * writes; the tests use them too.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExtrasExample
{
	@Test
	public void run() throws Exception
	{
		final Context context = RuntimeEnvironment.getApplication();
		final SyncServerStub server = new SyncServerStub( 0 );
		try
		{
			DeviceHost.setUp( context, server, "ann", "secret" );
			final String ann = server.addItem( "ann", "./Address", vcard( "Lee;Ann" ) );
			final String bob = server.addItem( "ann", "./Address", vcard( "Roe;Bob" ) );
			final String cy = server.addItem( "ann", "./Address", vcard( "Day;Cy" ) );

			final long[] changes = numberOfChanges( context );
			System.out.println( "2002 changes on the server: " + changes[0] + " items, " + changes[1] + " bytes" );
			final int error = startTask( context, 2001, new String[] { ann, cy }, null );
			System.out.println( "2001 items " + ann + " and " + cy + " (error " + error + "), the device holds: " + contacts( context ) );
			System.out.println( "2003 item " + bob + " (error " + startTask( context, 2003, new String[] { bob }, null )
					+ "), the server holds: " + server.getItems( "ann", "./Address" ).keySet() );

			final String url = "http://127.0.0.1:" + server.getPort();
			System.out.println( "POST answer: " + post( url + "/notes/1", "Call Bob back" ) );
			System.out.println( "GET of it: " + HttpUtils.get( url + "/notes/1", "EngineExtrasExample" ) );
			System.out.println( "GET of the app status: " + HttpUtils.get( url + "/appstatus", null ) );

			logEvents( context, "0622222222", "0611111111", "See you at 8" );
			System.out.println( "backup of the events (error " + backUpEvents( context ) + "), the server holds "
					+ server.getItems( "ann", "./feeds" ).size() + " feed and " + server.getItems( "ann", "./messages" ).size()
					+ " message items" );

			for ( String event : parse( "<contacts><contact id=\"1\"><name>Ann Lee</name></contact></contacts>" ) )
			{
				System.out.println( "XML " + event );
			}
		}
		finally
		{
			server.stop();
		}
	}

	/** The event connectors by the names of their databases on the server; the ids are the caller's own */
	public static class EventConnectorFactory implements IConnectorFactory
	{
		public static final int FEEDS = 0x10;
		public static final int MESSAGES = 0x20;

		public IDataConnector newConnector( int a_DbId, Object a_Param )
		{
			return a_DbId == FEEDS ? new BFeedConnector() : a_DbId == MESSAGES ? new BMessageConnector() : null;
		}
	}

	/** Backs up the logged events: calls (./feeds) and SMS (./messages); returns the sync error (0: done) */
	public static int backUpEvents( Context a_Context )
	{
		final BSyncLauncher launcher = new BSyncLauncher( a_Context, false, "MobileBackup", "en", 2,
				new EventConnectorFactory(), null, false, 30000, 10000, 1, 500 );
		return launcher.startSync( new int[] { EventConnectorFactory.FEEDS, EventConnectorFactory.MESSAGES }, new int[] { 203, 203 },
				new String[] { "./feeds", "./messages" },
				new Object[] { new TConnectorParameters( a_Context ), new TConnectorParameters( a_Context ) }, null,
				false, false, false, false, true, false, false );
	}

	/**
	 * A missed call and a received SMS on the device (the call log and SMS stand-ins), logged as
	 * events the way the events component imports them
	 */
	public static void logEvents( Context a_Context, String a_Caller, String a_Sender, String a_Text )
	{
		Robolectric.setupContentProvider( CallLogProviderStub.class, CallLog.AUTHORITY );
		Robolectric.setupContentProvider( SmsProviderStub.class, "sms" );
		final ContentValues call = new ContentValues();
		call.put( CallLog.Calls.NUMBER, a_Caller );
		call.put( CallLog.Calls.DATE, System.currentTimeMillis() );
		call.put( CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE );
		a_Context.getContentResolver().insert( CallLog.Calls.CONTENT_URI, call );
		final ContentValues sms = new ContentValues();
		sms.put( "address", a_Sender );
		sms.put( "date", System.currentTimeMillis() );
		sms.put( "body", a_Text );
		a_Context.getContentResolver().insert( Uri.parse( "content://sms/inbox" ), sms );
		new BEventCalls( a_Context ).open( 0, false );
		new BEventSms( a_Context ).open( 0, false );
	}

	/** A vCard with this name (last;first) */
	public static byte[] vcard( String a_Name ) throws Exception
	{
		return ( "BEGIN:VCARD\r\nVERSION:2.1\r\nN:" + a_Name + ";;;\r\nEND:VCARD\r\n" ).getBytes( "UTF-8" );
	}

	/**
	 * Runs a server command task on the contacts, as service BSyncManager starts a sync.
	 *
	 * @param a_Uids the server ids of the items (2001, 2003)
	 * @return the sync error (0: done)
	 */
	public static int startTask( Context a_Context, int a_Task, String[] a_Uids, BSyncLauncher.ISyncLauncherEvent a_Listener )
	{
		final BSyncLauncher launcher = new BSyncLauncher( a_Context, false, "MobileBackup", "en", 2,
				new BConnectorFactory( false ), a_Listener, false, 30000, 10000, 1, 500 );
		return launcher.startSync( new int[] { 2 }, new int[] { a_Task }, new String[] { BConnectorFactory.getDataBaseName( 2 ) },
				new Object[] { BConnectorFactory.newConnectorParameter( 2, a_Context, "", false ) }, new String[][] { a_Uids },
				false, false, false, false, true, false, false );
	}

	/** Task 2002: the number of changes the server holds for the device's contacts, and their size */
	public static long[] numberOfChanges( Context a_Context )
	{
		final long[] changes = { -1, -1 };
		startTask( a_Context, 2002, null, new BSyncLauncher.ISyncLauncherEvent()
		{
			public boolean event( int a_nSyncState, int a_nDbId, String a_Str, long a_nSendedSize, long a_nSize,
					long a_nSendedChanges, long a_nChanges )
			{
				// state 13 carries the count in the sent-size slot
				if ( a_nSyncState == 13 )
				{
					changes[0] = a_nSendedSize;
					changes[1] = a_nSize;
				}
				return true;
			}
		} );
		return changes;
	}

	/** The first names of the device's contacts, in order */
	public static List<String> contacts( Context a_Context ) throws Exception
	{
		final BContactList list = (BContactList) ContactFactory.getContactList( 2, a_Context, null, false );
		final List<String> names = new ArrayList<String>();
		final Enumeration<TSyncId> ids = list.ids( PIMList.MODE_CONTACT, new BContactObjectEncoder( list ).getFields() );
		while ( ids.hasMoreElements() )
		{
			names.add( ( (Contact) ids.nextElement().getParameters() ).getStringArray( 106, 0 )[1] );
		}
		Collections.sort( names );
		return names;
	}

	/** Posts a text; the server stand-in stores it at the url and answers it */
	public static String post( String a_Url, String a_Text ) throws Exception
	{
		return new String( new BHttpUtilsConnection().post( a_Url, a_Text.getBytes( "UTF-8" ), "UTF-8" ), "UTF-8" );
	}

	/** The IXmlEvent calls a document makes, one line each */
	public static List<String> parse( String a_Xml ) throws Exception
	{
		final List<String> events = new ArrayList<String>();
		new BXmlParser( new IXmlEvent()
		{
			public void startElement( String a_Name, Map<String, String> a_Attributes )
			{
				events.add( "start " + a_Name + " " + new TreeMap<String, String>( a_Attributes ) );
			}

			public void endElement( String a_Name )
			{
				events.add( "end " + a_Name );
			}

			public void dataElement( String a_Data )
			{
				events.add( "data " + a_Data );
			}
		} ).parseBuffer( a_Xml.getBytes( "UTF-8" ) );
		return events;
	}
}
