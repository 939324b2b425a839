package com.dalvato.widget;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * One page of a ListMyActivity. It is built by reflection (public no-argument constructor), then
 * init() hands it the host and calls onCreate, which must set mRootView to a ViewGroup. The host
 * forwards the Activity callbacks to it; every callback does nothing by default.
 */
public class MyActivity
{
	/** Root of the page, added to the host's HorizontalViewSwitcher. */
	protected View			mRootView;
	/** True while the page is the one on display and resumed. */
	protected boolean		mActive;
	/** Menu group of the page's items: the tag's hashCode. */
	protected int			mActivityId;
	protected String		mActivityTag;

	protected ListMyActivity	mParent;
	/** Carries the item's param as the "param" extra, or null. */
	protected Intent		mIntent;

	public void init( String a_Tag, int a_Id, ListMyActivity a_Parent, Bundle a_SavedInstanceState )
	{
		init( a_Tag, a_Id, a_Parent, null, a_SavedInstanceState );
	}

	public void init( String a_Tag, int a_Id, ListMyActivity a_Parent, Intent a_Intent, Bundle a_SavedInstanceState )
	{
		mActivityTag = a_Tag;
		mActivityId = a_Id;
		mParent = a_Parent;
		mIntent = a_Intent;
		onCreate( a_SavedInstanceState );
	}

	/**
	 * Builds mRootView.
	 */
	protected void onCreate( Bundle a_SavedInstanceState )
	{
	}

	public void onStart() {}
	public void onResume() {}
	public void onPause() {}
	public void onStop() {}
	public void onDestroy() {}

	public void onPostCreate( Bundle a_SavedInstanceState ) {}
	public void onWindowFocusChanged( boolean a_HasFocus ) {}
	public void onSaveInstanceState( Bundle a_OutState ) {}
	public void onRestoreInstanceState( Bundle a_InState ) {}
	public void onActivityResult( int a_RequestCode, int a_ResultCode, Intent a_Data ) {}

	public boolean onKeyDown( int a_KeyCode, KeyEvent a_Event )
	{
		return false;
	}

	public boolean dispatchKeyEvent( KeyEvent a_Event )
	{
		return false;
	}

	public Dialog onCreateDialog( int a_Id )
	{
		return null;
	}

	/**
	 * Items added to a_Menu go into this page's group (mActivityId).
	 */
	public boolean onCreateOptionsMenu( MyMenu a_Menu )
	{
		return true;
	}

	public boolean onPrepareOptionsMenu( Menu a_Menu )
	{
		return true;
	}

	public boolean onOptionsItemSelected( MenuItem a_Item )
	{
		return false;
	}

	public boolean onContextItemSelected( MenuItem a_Item )
	{
		return false;
	}
}
