package com.dalvato.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side, one screen wide each, and shows one at a time. A horizontal
 * drag moves the screens; on release it snaps to the neighbour when the drag went past a quarter of
 * the width, else back. The ScrollNotifier hears when a drag starts and which screen a snap ends
 * on.
 */
public class HorizontalViewSwitcher extends ViewGroup
{
	public interface ScrollNotifier
	{
		public void startScroll( int a_Pos );

		public void endScroll( int a_Pos );
	}

	private final Scroller		mScroller;
	private final int			mTouchSlop;
	private ScrollNotifier		mScrollNotifier;

	private int					mCurrentScreen = 0;
	/** The screen a running snap goes to, or -1. */
	private int					mNextScreen = -1;
	private boolean				mDragging;
	private float				mDownX;
	private float				mLastX;

	public HorizontalViewSwitcher( Context a_Context )
	{
		super( a_Context );
		mScroller = new Scroller( a_Context );
		mTouchSlop = ViewConfiguration.get( a_Context ).getScaledTouchSlop();
	}

	public void setScrollNotifier( ScrollNotifier a_ScrollNotifier )
	{
		mScrollNotifier = a_ScrollNotifier;
	}

	/**
	 * Removes every screen, so that their views can join another parent.
	 */
	public void clear()
	{
		mScroller.forceFinished( true );
		mNextScreen = -1;
		mCurrentScreen = 0;
		removeAllViews();
	}

	/**
	 * Shows screen a_Index at once, without telling the ScrollNotifier.
	 */
	public void showCurrentScreen( int a_Index )
	{
		if ( a_Index < 0 || a_Index >= getChildCount() )
		{
			return;
		}
		mScroller.forceFinished( true );
		mNextScreen = -1;
		mCurrentScreen = a_Index;
		scrollTo( a_Index * getWidth(), 0 );
	}

	public void setCurrentView( View a_View )
	{
		showCurrentScreen( indexOfChild( a_View ) );
	}

	@Override
	protected void onMeasure( int a_WidthMeasureSpec, int a_HeightMeasureSpec )
	{
		final int width = MeasureSpec.getSize( a_WidthMeasureSpec );
		final int height = MeasureSpec.getSize( a_HeightMeasureSpec );
		final int childWidthSpec = MeasureSpec.makeMeasureSpec( width, MeasureSpec.EXACTLY );
		final int childHeightSpec = MeasureSpec.makeMeasureSpec( height, MeasureSpec.EXACTLY );
		for ( int i = 0; i < getChildCount(); i++ )
		{
			getChildAt( i ).measure( childWidthSpec, childHeightSpec );
		}
		setMeasuredDimension( width, height );
	}

	@Override
	protected void onLayout( boolean a_Changed, int a_Left, int a_Top, int a_Right, int a_Bottom )
	{
		final int width = a_Right - a_Left;
		for ( int i = 0; i < getChildCount(); i++ )
		{
			getChildAt( i ).layout( i * width, 0, ( i + 1 ) * width, a_Bottom - a_Top );
		}
		if ( mNextScreen == -1 && !mDragging )
		{
			scrollTo( mCurrentScreen * width, 0 );
		}
	}

	@Override
	public boolean onInterceptTouchEvent( MotionEvent a_Event )
	{
		return track( a_Event );
	}

	@Override
	public boolean onTouchEvent( MotionEvent a_Event )
	{
		final float lastX = mLastX;
		if ( track( a_Event ) && a_Event.getAction() != MotionEvent.ACTION_DOWN )
		{
			scrollBy( (int) ( lastX - a_Event.getX() ), 0 );
			mLastX = a_Event.getX();
			if ( a_Event.getAction() == MotionEvent.ACTION_UP || a_Event.getAction() == MotionEvent.ACTION_CANCEL )
			{
				mDragging = false;
				final int offset = getScrollX() - mCurrentScreen * getWidth();
				int target = mCurrentScreen;
				if ( a_Event.getAction() == MotionEvent.ACTION_UP && Math.abs( offset ) > getWidth() / 4 )
				{
					target += offset > 0 ? 1 : -1;
				}
				snapToScreen( target );
			}
		}
		return true;
	}

	/**
	 * Notes where a touch starts; a running snap stops there, and the screen it went to becomes
	 * the current one. A move further than the touch slop starts a drag. Returns true while
	 * dragging.
	 */
	private boolean track( MotionEvent a_Event )
	{
		if ( a_Event.getAction() == MotionEvent.ACTION_DOWN )
		{
			mDownX = mLastX = a_Event.getX();
			mScroller.forceFinished( true );
			mSnapStep.run();
		}
		else if ( a_Event.getAction() == MotionEvent.ACTION_MOVE && !mDragging
				&& Math.abs( a_Event.getX() - mDownX ) > mTouchSlop )
		{
			mDragging = true;
			mLastX = a_Event.getX();
			if ( mScrollNotifier != null )
			{
				mScrollNotifier.startScroll( mCurrentScreen );
			}
		}
		return mDragging;
	}

	private void snapToScreen( int a_Screen )
	{
		mNextScreen = Math.max( 0, Math.min( a_Screen, getChildCount() - 1 ) );
		final int dx = mNextScreen * getWidth() - getScrollX();
		mScroller.startScroll( getScrollX(), 0, dx, 0, Math.abs( dx ) );
		post( mSnapStep );
	}

	/**
	 * Moves the screens one frame further; at the end tells the ScrollNotifier which screen shows.
	 */
	private final Runnable mSnapStep = new Runnable()
	{
		public void run()
		{
			if ( mScroller.computeScrollOffset() )
			{
				scrollTo( mScroller.getCurrX(), 0 );
				postDelayed( this, 16 );
			}
			else if ( mNextScreen != -1 )
			{
				mCurrentScreen = mNextScreen;
				mNextScreen = -1;
				if ( mScrollNotifier != null )
				{
					mScrollNotifier.endScroll( mCurrentScreen );
				}
			}
		}
	};

	/**
	 * Public (View's is protected) so that the host can keep the shown screen in its own state.
	 */
	@Override
	public Parcelable onSaveInstanceState()
	{
		final Bundle state = new Bundle();
		state.putParcelable( "super", super.onSaveInstanceState() );
		state.putInt( "screen", mCurrentScreen );
		return state;
	}

	@Override
	public void onRestoreInstanceState( Parcelable a_State )
	{
		final Bundle state = (Bundle) a_State;
		super.onRestoreInstanceState( state.getParcelable( "super" ) );
		showCurrentScreen( state.getInt( "screen" ) );
	}
}
