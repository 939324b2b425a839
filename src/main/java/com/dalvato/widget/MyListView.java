package com.dalvato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

import com.dalvato.app.AppResProxy;

/**
 * A ListView styled by the MyListView attributes (row backgrounds for the default, selected and
 * pressed states, divider colour) that tells its Listener each time it has drawn its rows.
 */
public class MyListView extends ListView
{
	public interface Listener
	{
		public void onFinishDrawing();
	}

	private Listener	mListener;

	public MyListView( Context a_Context, AttributeSet a_Attrs )
	{
		super( a_Context, a_Attrs );

		final TypedArray a = a_Context.obtainStyledAttributes( a_Attrs, AppResProxy.styleable_MyListView );

		final Drawable pressed = a.getDrawable( AppResProxy.styleable.MyListView_bckg_pressed );
		final Drawable selected = a.getDrawable( AppResProxy.styleable.MyListView_bckg_selected );
		final Drawable normal = a.getDrawable( AppResProxy.styleable.MyListView_bckg_default );
		if ( pressed != null && selected != null )
		{
			final StateListDrawable selector = new StateListDrawable();
			selector.addState( new int[] { android.R.attr.state_pressed }, pressed );
			selector.addState( new int[] { android.R.attr.state_selected }, selected );
			setSelector( selector );
		}
		if ( normal != null )
		{
			setBackgroundDrawable( normal );
		}
		if ( a.hasValue( AppResProxy.styleable.MyListView_dividerColor ) )
		{
			final int height = getDividerHeight();
			setDivider( new ColorDrawable( a.getColor( AppResProxy.styleable.MyListView_dividerColor, 0 ) ) );
			setDividerHeight( height );
		}

		a.recycle();
	}

	public void setListener( Listener a_Listener )
	{
		mListener = a_Listener;
	}

	@Override
	protected void dispatchDraw( Canvas a_Canvas )
	{
		super.dispatchDraw( a_Canvas );
		if ( mListener != null )
		{
			mListener.onFinishDrawing();
		}
	}
}
