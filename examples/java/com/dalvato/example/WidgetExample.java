package com.dalvato.example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.stubs.ContactsProviderStub;
import com.dalvato.tools.ContactPhotoTools;
import com.dalvato.widget.AddPhotoActivity;
import com.dalvato.widget.ImageCroppingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs WidgetExampleActivity under Robolectric and walks through the four jobs of the widget
 * library, printing what each does: mvn -B test -Dtest=WidgetExample
 * The static methods below act as the user would; the library's tests use them too.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample
{
	@Test
	public void run() throws IOException
	{
		final Context context = RuntimeEnvironment.getApplication();
		final long contactId = addContact( context, "Ann", "0611111111", "0622222222" );
		addAccount( context, new Account( "ann@example.org", "com.example.contacts" ) );
		final WidgetExampleActivity host = open( contactId );

		System.out.println( "pages: " + host.getPage( 0 ).getClass().getSimpleName() + ", " + host.getPage( 1 ).getClass().getSimpleName() );
		System.out.println( "photo stored on the contact: " + addPhoto( host, picture( context ) ).length + " bytes" );
		final Intent call = call( host, 1 );
		System.out.println( "second number picked: " + call.getAction() + " " + call.getData().getSchemeSpecificPart() );
		swipe( host, -1 );
		System.out.println( "after a swipe: " + host.getCurrentPage().getClass().getSimpleName() );
		System.out.println( "accounts: " + rows( ( (WidgetExampleActivity.AccountsPage) host.getPage( 1 ) ).mList ) );
	}

	/** Registers the contacts provider stand-in and adds a contact with these phone numbers. */
	public static long addContact( Context a_Context, String a_Name, String... a_Phones )
	{
		Robolectric.setupContentProvider( ContactsProviderStub.class, ContactsContract.AUTHORITY );
		final ContentValues core = new ContentValues();
		core.put( "NAME_GIVEN_NAME", a_Name );
		final List<ContentValues> rows = new ArrayList<ContentValues>();
		for ( String phone : a_Phones )
		{
			final ContentValues row = new ContentValues();
			row.put( "KING", 16 );
			row.put( "PHONE_NUMBER", phone );
			row.put( "PHONE_TYPE", 2 );
			rows.add( row );
		}
		return ContactAccessFactory.create( a_Context ).add( core, rows ).ContactId;
	}

	/** Adds a contacts account (Robolectric knows no sync adapters: one is declared for its type). */
	public static void addAccount( Context a_Context, Account a_Account )
	{
		ShadowContentResolver.setSyncAdapterTypes( new SyncAdapterType[] {
				new SyncAdapterType( ContactsContract.AUTHORITY, a_Account.type, true, true ) } );
		shadowOf( AccountManager.get( a_Context ) ).addAccount( a_Account );
	}

	public static WidgetExampleActivity open( long a_ContactId )
	{
		final Intent intent = new Intent( RuntimeEnvironment.getApplication(), WidgetExampleActivity.class )
				.putExtra( WidgetExampleActivity.EXTRA_CONTACT_ID, a_ContactId );
		return Robolectric.buildActivity( WidgetExampleActivity.class, intent ).setup().get();
	}

	/** A 400x300 PNG in the app's files, as a gallery would hand it. */
	public static Uri picture( Context a_Context ) throws IOException
	{
		final File file = new File( a_Context.getFilesDir(), "gallery.png" );
		final Bitmap bitmap = Bitmap.createBitmap( 400, 300, Bitmap.Config.ARGB_8888 );
		bitmap.eraseColor( Color.BLUE );
		try ( FileOutputStream out = new FileOutputStream( file ) )
		{
			bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
		}
		return Uri.fromFile( file );
	}

	/**
	 * "Add a photo", "pick a photo" from a_Picture, crop it with the zone as it is first shown,
	 * OK. Returns the photo stored on the contact.
	 */
	public static byte[] addPhoto( WidgetExampleActivity a_Host, Uri a_Picture )
	{
		final WidgetExampleActivity.ContactPage page = (WidgetExampleActivity.ContactPage) a_Host.getPage( 0 );
		page.mPhotoButton.performClick();
		final AddPhotoActivity addPhoto = next( a_Host, AddPhotoActivity.class );
		click( addPhoto.getListView(), 0 );
		final Intent pick = shadowOf( addPhoto ).getNextStartedActivityForResult().intent;
		shadowOf( addPhoto ).receiveResult( pick, Activity.RESULT_OK, new Intent().setData( a_Picture ) );

		final ImageCroppingActivity cropping = next( addPhoto, ImageCroppingActivity.class );
		cropping.findViewById( com.dalvato.sync.MobileBackup2.R.id.buttonOk ).performClick();
		giveResult( addPhoto, cropping );
		giveResult( a_Host, addPhoto );

		return ContactPhotoTools.getContactPhotoAsByteArray( a_Host, ContactAccessFactory.create( a_Host ),
				ContactAccessFactory.create( a_Host, a_Host.getIntent().getLongExtra( WidgetExampleActivity.EXTRA_CONTACT_ID, -1 ) ) );
	}

	/** "Call", then the a_Index-th number of the chooser. Returns the Intent started. */
	public static Intent call( WidgetExampleActivity a_Host, int a_Index )
	{
		shadowOf( a_Host ).clearNextStartedActivities();
		( (WidgetExampleActivity.ContactPage) a_Host.getPage( 0 ) ).mCallButton.performClick();
		final ListView numbers = (ListView) ShadowDialog.getLatestDialog().findViewById( android.R.id.list );
		shadowOf( Looper.getMainLooper() ).idle();
		click( numbers, a_Index );
		shadowOf( Looper.getMainLooper() ).idle();
		return shadowOf( a_Host ).getNextStartedActivity();
	}

	/** Drags the pages by three quarters of a screen to the left (a_Direction -1) or right (1) and lets go. */
	public static void swipe( Activity a_Activity, int a_Direction )
	{
		final View pages = a_Activity.getWindow().getDecorView().findViewById( android.R.id.content );
		final float from = pages.getWidth() * ( 4 - 3 * a_Direction ) / 8f;
		final float to = pages.getWidth() * ( 4 + 3 * a_Direction ) / 8f;
		final long time = SystemClock.uptimeMillis();
		for ( int i = 0; i <= 4; i++ )
		{
			final int action = i == 0 ? MotionEvent.ACTION_DOWN : ( i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE );
			pages.dispatchTouchEvent( MotionEvent.obtain( time, time + 20 * i, action, from + ( to - from ) * i / 4, 100, 0 ) );
		}
		shadowOf( Looper.getMainLooper() ).idleFor( java.time.Duration.ofSeconds( 2 ) );
	}

	/** The texts the rows of a_List show. */
	public static List<String> rows( ListView a_List )
	{
		final List<String> texts = new ArrayList<String>();
		for ( int i = 0; i < a_List.getChildCount(); i++ )
		{
			texts.add( ( (TextView) a_List.getChildAt( i ).findViewById( com.dalvato.sync.MobileBackup2.R.id.text ) ).getText().toString() );
		}
		return texts;
	}

	private static void click( ListView a_List, int a_Position )
	{
		a_List.performItemClick( a_List.getChildAt( a_Position ), a_Position, a_List.getItemIdAtPosition( a_Position ) );
	}

	/** Starts the activity a_From asked for, as the system would. */
	private static <T extends Activity> T next( Activity a_From, Class<T> a_Class )
	{
		final Intent intent = shadowOf( a_From ).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity( a_Class, intent ).setup().windowFocusChanged( true ).get();
	}

	/** Hands the result a_Finished set back to a_Caller. */
	private static void giveResult( Activity a_Caller, Activity a_Finished )
	{
		shadowOf( a_Caller ).receiveResult( shadowOf( a_Caller ).getNextStartedActivityForResult().intent,
				shadowOf( a_Finished ).getResultCode(), shadowOf( a_Finished ).getResultIntent() );
	}
}
