package com.dalvato.example;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.sync.MobileBackup2.R;
import com.dalvato.tools.ContactCallTools;
import com.dalvato.tools.ContactPhotoTools;
import com.dalvato.widget.AddPhotoActivity;
import com.dalvato.widget.BContactAccountChooserActivity;
import com.dalvato.widget.ListMyActivity;
import com.dalvato.widget.MyActivity;
import com.dalvato.widget.MyListView;

import java.io.ByteArrayOutputStream;

/**
 * Example of the widget library: one screen with two pages. The "contact" page adds a photo to
 * the contact named by EXTRA_CONTACT_ID and crops it, or calls one of its numbers; a swipe shows
 * the "accounts" page, the contacts account chooser.
 */
public class WidgetExampleActivity extends ListMyActivity
{
	public static final String EXTRA_CONTACT_ID = "contactId";

	@Override
	protected void onCreate( Bundle a_SavedInstanceState )
	{
		super.onCreate( a_SavedInstanceState );
		setup( 0 );
	}

	@Override
	protected void addItems()
	{
		addItem( new Item( "contact", ContactPage.class.getName(), String.valueOf( getIntent().getLongExtra( EXTRA_CONTACT_ID, -1 ) ) ) );
		addItem( new Item( "accounts", AccountsPage.class.getName(), null ) );
	}

	public MyActivity getPage( int a_Index )
	{
		return mListActivity.get( a_Index );
	}

	public MyActivity getCurrentPage()
	{
		return mCurrentActivity;
	}

	public static class ContactPage extends MyActivity
	{
		private static final int	REQUEST_PHOTO = 1;

		private long				mContactId;
		private ContactCallTools	mCallTools;
		public Button				mPhotoButton;
		public Button				mCallButton;

		@Override
		protected void onCreate( Bundle a_SavedInstanceState )
		{
			mContactId = Long.parseLong( mIntent.getStringExtra( "param" ) );
			mCallTools = new ContactCallTools( mParent );
			mCallTools.setContactHandle( ContactAccessFactory.create( mParent, mContactId ) );

			mPhotoButton = new Button( mParent );
			mPhotoButton.setText( "Add a photo" );
			mPhotoButton.setOnClickListener( v -> mParent.startActivityForResult( new Intent( mParent, AddPhotoActivity.class ), REQUEST_PHOTO ) );
			mCallButton = new Button( mParent );
			mCallButton.setText( "Call" );
			mCallButton.setOnClickListener( v -> mCallTools.call() );

			final LinearLayout root = new LinearLayout( mParent );
			root.setOrientation( LinearLayout.VERTICAL );
			root.addView( mPhotoButton );
			root.addView( mCallButton );
			mRootView = root;
		}

		@Override
		public Dialog onCreateDialog( int a_Id )
		{
			return mCallTools.onCreateDialog( a_Id, "Call" );
		}

		@Override
		public void onActivityResult( int a_RequestCode, int a_ResultCode, Intent a_Data )
		{
			if ( a_RequestCode == REQUEST_PHOTO && a_ResultCode == AddPhotoActivity.SELECT_PHOTO_LOCAL )
			{
				final Bitmap photo = a_Data.getParcelableExtra( AddPhotoActivity.EXTRA_BITMAP );
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				photo.compress( Bitmap.CompressFormat.JPEG, 90, out );
				ContactPhotoTools.setContactPhoto( mParent, ContactAccessFactory.create( mParent ), mContactId, out.toByteArray() );
			}
		}
	}

	public static class AccountsPage extends MyActivity implements BContactAccountChooserActivity.IActionClick
	{
		public ListView				mList;
		public ContactAccount[]		mChosen = new ContactAccount[0];

		@Override
		protected void onCreate( Bundle a_SavedInstanceState )
		{
			final BContactAccountChooserActivity chooser = new BContactAccountChooserActivity();
			final ContactAccountParserConfig config = new ContactAccountParserConfig();
			config.loadAndParse( mParent );

			mList = new MyListView( mParent, null );
			mList.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
			if ( chooser.onCreate( a_SavedInstanceState, mParent, this, config ) )
			{
				mList.setAdapter( chooser.createAdapter( mParent, R.layout.methods_list_item ) );
				mList.setOnItemClickListener( ( parent, view, position, id ) -> chooser.managedCheckedItem( mList.getCheckedItemPositions() ) );
			}
			mRootView = mList;
		}

		public void saveSelectedData( ContactAccount[] a_SelectedData )
		{
			mChosen = a_SelectedData;
		}

		public ContactAccount[] loadSelectedData()
		{
			return mChosen;
		}
	}
}
