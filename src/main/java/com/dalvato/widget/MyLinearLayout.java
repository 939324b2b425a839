/*
 * A LinearLayout that reports every size change to a single optional listener, passing the new and
 * old width and height, before the base class handles the change.
 */
package com.dalvato.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.dalvato.app.AppConfig;

public class MyLinearLayout extends LinearLayout
{
	/**
	 * At most one listener; setListener replaces it, and null turns the reports off.
	 */
	private ISizeChanged	mListener;

	public MyLinearLayout(Context a_Context, AttributeSet a_Attrs)
	{
		super(a_Context, a_Attrs);
	}

	public MyLinearLayout(Context a_Context)
	{
		super(a_Context);
	}


	public interface ISizeChanged
	{
		public void onMyLinearLayoutSizeChanged(int w, int h, int oldw, int oldh);		
	}


	public void setListener(ISizeChanged a_Listener)
	{
		mListener = a_Listener;
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		if ( AppConfig.DEBUG ) Log.v("MOBILEBACKUP", "MyLinearLayout - onSizeChanged, w = " + w + ", h = " + h + ", oldw = " + oldw + ", oldh =  " + oldh);
		
        if (mListener != null)
        {
        	mListener.onMyLinearLayoutSizeChanged(w, h, oldw, oldh);
        }
		
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
}
