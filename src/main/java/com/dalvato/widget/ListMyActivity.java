/*
 * Hosts several MyActivity pages inside one Activity, placed side by side in a
 * HorizontalViewSwitcher, and forwards lifecycle, key, menu, dialog and result callbacks to them.
 * setup creates the switcher, calls addItems (where subclasses call addItem once per page) and
 * then either restores the switcher state or selects a start page. Each addItem builds a
 * MyActivity by reflection from the Item's class name, appends it to mListActivity and adds its
 * root view to the switcher, so mTabSpecs and mListActivity stay at matching indexes.
 * setCurrentTab tracks the visible page in mCurrentTab and mCurrentActivity, pausing the old page
 * and resuming the new one, and the switcher's scroll callbacks drive it.
 */
package com.dalvato.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ScrollNotifier so the switcher can report the start and end of a swipe; endScroll
 * makes the page it lands on current.
 */
public class ListMyActivity extends Activity implements HorizontalViewSwitcher.ScrollNotifier
{
	// Constant
	private static final String TAG = "ListMyActivity - ";

	// Member
	protected Bundle mSavedInstanceState;

	/**
	 * One child view per page; null until setup runs, and set back to null in onDestroy.
	 */
	protected HorizontalViewSwitcher 	mTabContent = null;
	protected List<TabSpec>				mTabSpecs = new ArrayList<TabSpec>(5);
	/**
	 * -1 means no page is selected; setCurrentTab ignores a request for the page already selected.
	 */
	protected int						mCurrentTab = -1;
	protected View 						mCurrentView = null;
	
	/**
	 * One entry per page whose activity was built, in the order of addItem calls; index i here
	 * matches index i of mTabSpecs.
	 */
	protected List<MyActivity>			mListActivity = new ArrayList<MyActivity>(5);
	/**
	 * Null until the first setCurrentTab; while null, most callbacks skip forwarding to a page.
	 */
	protected MyActivity				mCurrentActivity = null;
	
	/////////////////////////////////////////////////////////////////////////
	//   		CLASS 	                                               	   //
	/////////////////////////////////////////////////////////////////////////
	public class Item
	{
		public boolean mSelected;
		
		public String mTag;
		/**
		 * Fully qualified class name, loaded with Class.forName; the class must have a no-argument
		 * constructor and be a MyActivity.
		 */
		public String mActivity;
		/**
		 * When non-empty, it is handed to the page as the "param" extra of an Intent; when null or
		 * empty, the page is initialised without an Intent.
		 */
		public String mParam;
		
		public Item( String a_tag, String a_activity, String a_param )
		{
			mTag = a_tag;
			mActivity = a_activity;
			mParam 	= a_param;
		}
	}
	
	/**
	 * Builds one page's MyActivity as soon as it is constructed, then hands out that page's root
	 * view and resumes or pauses it.
	 */
	private class IntentContentStrategy 
	{
		private final Item  	mItem;
		private View 			mLaunchedView;
		private MyActivity 		mActivity;
		
		private IntentContentStrategy( Item a_item )
		{
			mItem = a_item;
			// Building happens here rather than on first display, so a failed build leaves
			// mActivity null, and addToContent checks for that.
			mActivity = newInstance();
		}
		
		public void clear()
		{
			mLaunchedView = null;
		}
		
		/**
		 * The first call caches the activity's mRootView, and later calls return the cache until
		 * clear(). With a_CallResume true, each call marks the page active and resumes it, so a
		 * page can be resumed more than once.
		 */
		public View getContentView( boolean a_CallResume )
		{
			if ( AppConfig.DEBUG ) Log.v( "MOBILEBACKUP", TAG + "getContentView" );
			
			if (mLaunchedView == null && mActivity != null)
			{
				if ( AppConfig.DEBUG ) Log.v( "MOBILEBACKUP", TAG + "getContentView, init" );

				mLaunchedView = mActivity.mRootView;
				if (mLaunchedView != null)
				{
					mLaunchedView.setFocusableInTouchMode(true);
					((ViewGroup) mLaunchedView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
				}
			}

			if (a_CallResume && (mActivity != null))
			{
				mActivity.mActive = true;
				mActivity.onResume();
			}
			
			return mLaunchedView;
		}

		/**
		 * When the tab is closed, pause the containing activity.
		 */
		public void tabClosed()
		{
			// mLaunchedView is only set when mActivity is non-null, so this check also covers
			// mActivity; a page whose view was never fetched is not paused.
			if (mLaunchedView != null)
			{
				mActivity.mActive = false;
				mActivity.onPause();
			}
		}

		private MyActivity newInstance()
		{
			MyActivity lActivity = null;
			try
			{
				// IllegalAccessException, InstantiationException and ClassNotFoundException are
				// logged and leave lActivity null, which the caller treats as a page to leave out.
				lActivity = (MyActivity) Class.forName( mItem.mActivity ).newInstance();
				
				if ( mItem.mParam == null || mItem.mParam.length() == 0)
				{
					// The page id is the tag's hashCode, so pages with equal tags share an id and
					// therefore a menu group; for example, the tag "a" gives id 97.
					lActivity.init( mItem.mTag, mItem.mTag.hashCode(), ListMyActivity.this, mSavedInstanceState );
				}
				else
				{
					final Intent lIntent = new Intent().putExtra( "param", mItem.mParam  );
					lActivity.init( mItem.mTag, mItem.mTag.hashCode(), ListMyActivity.this, lIntent, mSavedInstanceState);
				}
				
				// The page is registered here, during construction, which is why addToContent must
				// drop a spec whose activity is null, so that the two lists stay aligned.
				mListActivity.add( lActivity );
			}
			catch (IllegalAccessException e)
			{
				if ( AppConfig.DEBUG ) Log.v( "MOBILEBACKUP", "IllegalAccessException : ", e );
			}
			catch (InstantiationException e)
			{
				if ( AppConfig.DEBUG ) Log.v( "MOBILEBACKUP", "InstantiationException : ", e );
			}
			catch ( ClassNotFoundException e)
			{
				if ( AppConfig.DEBUG ) Log.v( "MOBILEBACKUP", "ClassNotFoundException : ", e );
			}
			
			return lActivity;
		}
	}

	
	public class TabSpec 
	{
		private IntentContentStrategy	mContentStrategy;
		private Item					mItem;

		private TabSpec( Context a_Context, Item a_Item ) throws ClassNotFoundException
		{
			mItem 				= a_Item;
			mContentStrategy 	= new IntentContentStrategy( mItem );
		}
		
		String getTag()
		{
			return mItem.mTag;
		}
	}
	
	public interface IGlobalEvent
	{
        /**
         * Pages that implement this interface are told when a swipe starts and ends; the other
         * pages receive nothing.
         */
        public boolean focusOnSearch();

        /**
         * Warn that a scroll transition has started.
         */
        public void startScroll();

        /**
         *  Warn that the scroll transition was canceled or finished.
         */
        public void endScroll();
	}


	/////////////////////////////////////////////////////////////////////////
	//   		ADD FUNCTION                                               //
	/////////////////////////////////////////////////////////////////////////
	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate( Bundle a_SavedInstanceState )
	{
		if ( AppConfig.DEBUG ) Log.d("MOBILEBACKUP", TAG + "onCreate");
		
		super.onCreate( a_SavedInstanceState );

		// newInstance passes this bundle to every page and setup uses it to choose between
		// restoring and selecting a tab, so it must be stored before setup runs.
		mSavedInstanceState = a_SavedInstanceState;
	}
	
	@Override
	protected void onPostCreate(Bundle icicle) 
	{
		super.onPostCreate(icicle);

		// Every built page receives this call, not only the selected one.
		for ( MyActivity activity : mListActivity )
		{
			activity.onPostCreate(icicle);
		}
	}

	@Override
	protected void onResume()
	{
		if ( AppConfig.DEBUG ) Log.d("MOBILEBACKUP", TAG + "onResume");

		super.onResume();
		if ( mCurrentActivity != null )
		{
			mCurrentActivity.mActive = true;
			mCurrentActivity.onResume();
		}
		else
		{
			// No page has been selected yet, so the first page is selected and resumed; with no
			// pages, setCurrentTab returns without doing anything.
			setCurrentTab(0, true);
		}
	}

	@Override
    protected void onPause()
	{
		if ( AppConfig.DEBUG ) Log.v("MOBILEBACKUP", TAG + "onPause");

		// The current page is paused before the host's own onPause runs.
		if ( mCurrentActivity != null )
		{
			mCurrentActivity.mActive = false;
			mCurrentActivity.onPause();
		}
		
		super.onPause();
	}
	
	@Override
	protected void onStart()
	{
		if ( AppConfig.DEBUG ) Log.v("MOBILEBACKUP", TAG + "onStart");
		
		if ( mCurrentActivity != null )
		{
			// Starting does not make a page active; mActive is only set to true by resume paths.
			mCurrentActivity.mActive = false;
			mCurrentActivity.onStart();
		}

		super.onStart();
	}

	@Override
	protected void onStop()
	{
		if ( AppConfig.DEBUG ) Log.v("MOBILEBACKUP", TAG + "onStop");

		if ( mCurrentActivity != null )
		{
			mCurrentActivity.mActive = false;
			mCurrentActivity.onStop();
		}

		super.onStop();
	}

	
	@Override
    protected void onDestroy()
    {
		if ( AppConfig.DEBUG ) Log.v("MOBILEBACKUP", TAG + "onDestroy");

		// Every built page is destroyed, not only the current one, and then all selection state is
		// reset so nothing points at a destroyed page.
		for ( MyActivity activity : mListActivity )
		{
			activity.mActive = false;
			activity.onDestroy();
		}

		mTabContent 	= null;
		mCurrentTab 	= -1;
		mCurrentView 	= null;
		mCurrentActivity= null;

		mTabSpecs.clear();
		mListActivity.clear();
	
		super.onDestroy();
    }

    public void onContentChanged()
    {
    	if ( AppConfig.DEBUG ) Log.v("MOBILEBACKUP", TAG + "onContentChanged");
    	super.onContentChanged();
    }

	public void onWindowFocusChanged( boolean a_HasFocus )
	{
		super.onWindowFocusChanged( a_HasFocus );
		
		if ( mCurrentActivity != null )
		{
			mCurrentActivity.onWindowFocusChanged( a_HasFocus );
		}
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		if ( AppConfig.DEBUG ) Log.v("MOBILEBACKUP", TAG + "onConfigurationChanged, orientation = " + getWindowManager().getDefaultDisplay().getOrientation());
		
		super.onConfigurationChanged(newConfig); 
	}


	/**
     * Called after onCreate has finished for the ListMyActivity.
     * 
     * @see #onSaveInstanceState
     */
	@Override
    protected void onRestoreInstanceState(Bundle a_InState)
	{
		if ( AppConfig.DEBUG ) Log.v("MOBILEBACKUP", TAG + "onRestoreInstanceState");
		
		// Any exception from the base restore is logged and swallowed so that the pages and the
		// switcher still get their state back.
		try { super.onRestoreInstanceState( a_InState ); } catch ( Exception e ) { Log.e( TAG, e.getMessage() ); }
		for ( MyActivity activity : mListActivity )
		{
			activity.onRestoreInstanceState( a_InState );
		}
		// The key "tabContentL" must match the one written in onSaveInstanceState and read in
		// setup.
		mTabContent.onRestoreInstanceState( a_InState.getParcelable("tabContentL") );			
	}
	
	/**
     * Called after onCreate has finished for the ListMyActivity.
     * 
     * @see #onRestoreInstanceState
     */
    @Override
    protected void onSaveInstanceState( Bundle a_OutState )
    {
		if ( AppConfig.DEBUG ) Log.v("MOBILEBACKUP", TAG + "onSaveInstanceState");

		super.onSaveInstanceState( a_OutState );

		// Stores the switcher state under the same key that onRestoreInstanceState and setup read.
		a_OutState.putParcelable("tabContentL", mTabContent.onSaveInstanceState());

		for ( MyActivity activity : mListActivity )
		{
			activity.onSaveInstanceState( a_OutState );
		}
    }

    @Override
    protected void onActivityResult( int a_RequestCode, int a_ResultCode, Intent a_Data )
    {
    	// After a restore the result comes before onResume, so the tab that onResume shows first
    	// is selected here.
    	if ( mCurrentActivity == null )
    	{
    		setCurrentTab( 0, false );
    	}
    	// Checked again because setCurrentTab leaves mCurrentActivity null when there are no
    	// pages.
    	if ( mCurrentActivity != null )
    	{
    		mCurrentActivity.onActivityResult( a_RequestCode, a_ResultCode, a_Data );
    	}
    }

    
    /**
     * {@inheritDoc} 
     */
    @Override
    public boolean onKeyDown( int a_KeyCode, KeyEvent a_Event )
    {
        // The current page gets the first chance at the key, and the default handling runs only if
        // the page does not consume it.
        if ( mCurrentActivity != null && mCurrentActivity.onKeyDown( a_KeyCode, a_Event ) )
        {
        	return true;
        }

        return super.onKeyDown( a_KeyCode, a_Event );
    }

    @Override
    public boolean dispatchKeyEvent( KeyEvent a_Event )
    {
        if ( mCurrentActivity != null && mCurrentActivity.dispatchKeyEvent( a_Event ) )
        {
        	return true;
        }

        return super.dispatchKeyEvent( a_Event );
    }

    @Override
	protected Dialog onCreateDialog( int a_Id )
	{
    	// mCurrentActivity is used here without a null check, so a page must already be selected.
    	return mCurrentActivity.onCreateDialog( a_Id );
    }

    public boolean onOptionsItemSelected( MenuItem a_Item )
	{
		return mCurrentActivity.onOptionsItemSelected( a_Item );
  	}

  	public boolean onContextItemSelected( MenuItem a_Item )
  	{
  		return mCurrentActivity.onContextItemSelected( a_Item );
  	}

    @Override
    public boolean onCreateOptionsMenu(Menu a_Menu)
    {
		if ( AppConfig.DEBUG ) Log.d("MOBILEBACKUP", TAG + "onCreateOptionsMenu");

		MyMenu lMenu = new MyMenu( a_Menu );
		
		for ( MyActivity activity : mListActivity )
		{
			// The page's mActivityId is set as the group id before the page adds its items, and
			// onPrepareOptionsMenu later shows or hides groups by that same id.
			lMenu.setGroupId( activity.mActivityId );
			activity.onCreateOptionsMenu( lMenu );
		}

		return super.onCreateOptionsMenu( a_Menu );
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu a_Menu)
	{
		if ( AppConfig.DEBUG ) Log.d("MOBILEBACKUP", TAG + "onPrepareOptionsMenu");

		for ( MyActivity activity : mListActivity )
		{
			// Only active pages have their group shown. An inactive page's group is hidden, but a
			// ToolbarMyActivity is still asked to prepare the menu.
			if ( activity.mActive )
			{
				if ( AppConfig.DEBUG ) Log.d("MOBILEBACKUP", TAG + "onPrepareOptionsMenu, activity = " + activity.mActivityTag );

				a_Menu.setGroupVisible( activity.mActivityId, true );
				activity.onPrepareOptionsMenu( a_Menu );
			}
			else
			{
				a_Menu.setGroupVisible( activity.mActivityId, false );
				if ( activity instanceof ToolbarMyActivity )
				{
					activity.onPrepareOptionsMenu( a_Menu );
				}
			}
		}
		
		return super.onPrepareOptionsMenu( a_Menu );
	}

    
	/////////////////////////////////////////////////////////////////////////
	//   		Class function                                             //
	/////////////////////////////////////////////////////////////////////////
    /**
     * Adds the screens; overridden by subclasses.
     */
    protected void addItems()
    {
    }
    
    /**
     * The order matters: the switcher must exist and be the content view before addItems adds
     * pages to it. With saved state, no tab is chosen here and onResume later selects tab 0.
     */
    public void setup( int a_Pos )
    {
    	mTabContent = new HorizontalViewSwitcher( this );
    	mCurrentTab = -1;
    	mCurrentView = null;

    	setContentView( mTabContent, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
    	mTabContent.setScrollNotifier( this );
    	
    	addItems();

    	if (mSavedInstanceState != null)
    	{
    		if ( AppConfig.DEBUG ) Log.v( "MOBILEBACKUP", TAG + "setup with RestoreInstanceState" );
    		mTabContent.onRestoreInstanceState( mSavedInstanceState.getParcelable("tabContentL"));
    	}
    	else
    	{
    		// a_Pos is ignored when it is out of range; false means the page is shown but not
    		// resumed yet.
    		setCurrentTab( a_Pos, false );
    	}
    }
    

    public MyActivity addItem( Item a_Item )
    {
    	TabSpec lTabSpec;
    	
    	try 
    	{
    		lTabSpec = new TabSpec( this, a_Item );
    	}
    	catch ( ClassNotFoundException e )
    	{
    		if ( AppConfig.DEBUG ) Log.v( "MOBILEBACKUP", "ClassNotFoundException : ", e );
    		return null;
    	}
    	
        if ( lTabSpec.mItem == null )
        {
            throw new IllegalArgumentException( "you must specify a way to create the tab indicator." );
        }

        if ( lTabSpec.mContentStrategy == null )
        {
            throw new IllegalArgumentException( "you must specify a way to create the tab content" );
        }
        
        // Returns null when the page's activity could not be built, and that page is then not
        // added.
        return addToContent( lTabSpec);
    }

   
    /**
     * ScrollNotifier
     */
    public void startScroll(int a_Pos) 
    {
		if ( AppConfig.DEBUG ) Log.d("MOBILEBACKUP", TAG + "startScroll = " + a_Pos );

		// Reaches the page that is current before the swipe, because the current page only changes
		// in endScroll.
		if ( mCurrentActivity instanceof IGlobalEvent )
		{
			((IGlobalEvent) mCurrentActivity).startScroll();
		}
    }
    
    
    /**
     * ScrollNotifier
     */
    public void endScroll(int a_Pos)
    {
		if ( AppConfig.DEBUG ) Log.d("MOBILEBACKUP", TAG + "endScroll");

		// The page landed on becomes current and is resumed first, so the endScroll notice below
		// goes to the new page, not the old one.
		setCurrentTab(a_Pos, true);

		if ( mCurrentActivity instanceof IGlobalEvent )
		{
			((IGlobalEvent) mCurrentActivity).endScroll();
		}
	}
    
    public MyActivity addToContent( TabSpec a_TabSpec )
    {
    	// A page whose activity could not be built is left out, so mTabSpecs keeps the indexes of
    	// mListActivity.
    	if ( a_TabSpec.mContentStrategy.mActivity == null )
    	{
    		return null;
    	}
    	mTabSpecs.add( a_TabSpec );
        View lView = a_TabSpec.mContentStrategy.getContentView( false );
        mTabContent.addView( lView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
        
        return a_TabSpec.mContentStrategy.mActivity;
    }
    
    public void reloadChildrensView()
    {
        // The old switcher is emptied and replaced, and each page's view is then re-read and added
        // to the new one in mTabSpecs order.
        mTabContent.clear();
        mTabContent = new HorizontalViewSwitcher( this );
    	mTabContent.setScrollNotifier( this );
    	
    	setContentView( mTabContent, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );

        for ( TabSpec tabSpec : mTabSpecs )
        {
        	// Clearing the cache makes getContentView read mRootView again, so a page that rebuilt
        	// its root view shows the new one.
        	tabSpec.mContentStrategy.clear();
            final View view = tabSpec.mContentStrategy.getContentView( false );
            mTabContent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
        }
    }
    
    public void setCurrentScreen(int a_Index)
    {
    	setCurrentTab(a_Index, false);
    	// The switcher is moved to the page after the tab state has been updated; the new page is
    	// not resumed here.
    	mTabContent.showCurrentScreen( a_Index );
    }

    protected void setCurrentTab(int a_Index, boolean a_OnResume) 
    {
		if ( AppConfig.DEBUG ) Log.d("MOBILEBACKUP", TAG + "setCurrentTab - a_Index = " + a_Index + ", mCurrentTab = " + mCurrentTab);

		// Out-of-range or repeated indexes are ignored; with 3 pages, index 3 or -1 does nothing.
		if (a_Index < 0 || a_Index >= mTabSpecs.size() || a_Index == mCurrentTab )
        {
            return;
        }

        // notify old tab content
        if (mCurrentTab != -1 )
        {
            // The previous page is paused before the new one is fetched.
            mTabSpecs.get( mCurrentTab ).mContentStrategy.tabClosed();
        }

        // set new tab content
        mCurrentTab = a_Index;
        final TabSpec lNewTab = mTabSpecs.get( a_Index );

        mCurrentView = lNewTab.mContentStrategy.getContentView( a_OnResume );
        // Relies on mListActivity and mTabSpecs sharing indexes.
        mCurrentActivity = mListActivity.get( a_Index );

        // A view with no parent is not in the switcher yet, so it is added before the switcher is
        // asked to show it.
        if ( mCurrentView.getParent() == null )
        {
    		if ( AppConfig.DEBUG ) Log.d("MOBILEBACKUP", TAG + "setCurrentTab - add to parent");

    		mTabContent.addView( mCurrentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
        }

        mTabContent.setCurrentView( mCurrentView );
    }
}
