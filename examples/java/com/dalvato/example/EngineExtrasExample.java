package com.dalvato.example;

import android.content.Context;

import com.dalvato.stubs.SyncServerStub;
import com.dalvato.sync.client.connector.factory.BConnectorFactory;
import com.dalvato.sync.client.engine.encoder.pim.contact.BContactObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.engine.xml.BXmlParser;
import com.dalvato.sync.client.engine.xml.IXmlEvent;
import com.dalvato.sync.client.launcher.BSyncLauncher;
import com.dalvato.sync.client.launcher.SyncProviderHost;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the engine extras against the server stand-in under Robolectric, printing what each does:
 * mvn -B test -Dtest=EngineExtrasExample
 * The server command tasks (2001 get items by id, 2002 number of changes, 2003 delete items) run
 * through BSyncLauncher.startSync; HttpUtils and BHttpUtilsConnection post and get a document;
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
			SyncProviderHost.setUp( context, server, "ann", "secret" );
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
