package com.dalvato.widget;

import android.view.Menu;
import android.view.MenuItem;

/**
 * Wraps the host's Menu so that every item a page adds goes into the group set last; the host
 * then shows or hides each page's items with setGroupVisible.
 */
public class MyMenu
{
	private final Menu	mMenu;
	private int			mGroupId = Menu.NONE;

	public MyMenu( Menu a_Menu )
	{
		mMenu = a_Menu;
	}

	public void setGroupId( int a_GroupId )
	{
		mGroupId = a_GroupId;
	}

	public MenuItem add( int a_ItemId, int a_Order, CharSequence a_Title )
	{
		return mMenu.add( mGroupId, a_ItemId, a_Order, a_Title );
	}
}
