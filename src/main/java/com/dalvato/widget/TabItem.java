/*
 * A TextView that acts as a tab, taking normal, pressed and selected colors, backgrounds, margins,
 * a tag string, an activity name and an initial selected flag from styled attributes. setSelected
 * applies the selected or normal look. The touch and D-pad handlers show the pressed look on press
 * and choose the final state on release. getTag and isSelected return these fields instead of
 * View's own state.
 */
package com.dalvato.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvato.app.AppResProxy;

public class TabItem extends TextView
{

	/**
	 * Largest move in pixels along either axis between down and up that still counts as a tap.
	 */
	protected static final int	MAXMOVE	= 5;
	/**
	 * Position of the last ACTION_DOWN, -1 before the first one.
	 */
	protected float				x		= -1;
	protected float				y		= -1;

	protected int				mTextSelected;
	protected int				mTextPressed;
	protected int				mTextNormal;

	protected int				mBckSelected;
	protected int				mBckPressed;
	protected int				mBckNormal;

	protected int				mLeftMargin;
	protected int				mRightMargin;
	protected String			mActivity;
	protected String			mTag;

	protected boolean			mSelected;

	public TabItem(Context context, AttributeSet a_Attrs)
	{
		super(context, a_Attrs);
		init(a_Attrs);
	}

	/* (non-Javadoc)
	 * @see android.view.View#setLayoutParams(android.view.ViewGroup.LayoutParams)
	 */
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams a_Params)
	{
		// In portrait, when given LinearLayout params, it overwrites their left and right margins
		// with the attribute values, changing the caller's object. All other cases pass the params
		// through.
		if (a_Params != null &&
				Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation &&
				a_Params instanceof LinearLayout.LayoutParams)
		{
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) a_Params;
			params.leftMargin = mLeftMargin;
			params.rightMargin = mRightMargin;
			super.setLayoutParams(params);
		}
		else
		{
			super.setLayoutParams(a_Params);
		}
	}

	public TabItem(Context context, AttributeSet a_Attrs, int defStyle)
	{
		super(context, a_Attrs, defStyle);
		init(a_Attrs);
	}

	protected void init(AttributeSet a_Attrs)
	{
		// The AppResProxy.styleable indices address entries of styleable_TabItem and must follow
		// that array's order.
		final TypedArray a = getContext().obtainStyledAttributes(a_Attrs, AppResProxy.styleable_TabItem);

		mTextNormal = a.getColor(AppResProxy.styleable.TabItem_textColorNormal, 0x0);
		mTextSelected = a.getColor(AppResProxy.styleable.TabItem_textColorSelected, 0x0);
		mTextPressed = a.getColor(AppResProxy.styleable.TabItem_textColorPressed, 0x0);

		// Read as plain integers with getInt, so no dimension conversion is applied.
		mLeftMargin = a.getInt(AppResProxy.styleable.TabItem_leftMargin, 0);
		mRightMargin = a.getInt(AppResProxy.styleable.TabItem_rightMargin, 0);

		// A missing background attribute gives -1, which is checked before any background is
		// set.
		mBckNormal = a.getResourceId(AppResProxy.styleable.TabItem_bckNormal, -1);
		mBckPressed = a.getResourceId(AppResProxy.styleable.TabItem_bckPressed, -1);
		mBckSelected = a.getResourceId(AppResProxy.styleable.TabItem_bckSelected, -1);

		mTag = a.getString(AppResProxy.styleable.TabItem_tag);
		mActivity = a.getString(AppResProxy.styleable.TabItem_activity);

		mSelected = a.getBoolean(AppResProxy.styleable.TabItem_selected, false);

		a.recycle();

		// The normal look is applied even when the selected attribute is true; the selected look
		// appears only after setSelected.
		setTextColor(mTextNormal);
		if (-1 != mBckNormal)
		{
			setBackgroundResource(mBckNormal);
		}
	}

	/**
	 * Returns the attribute string, so values stored with View.setTag are not returned here.
	 */
	@Override
	public String getTag()
	{
		return mTag;
	}

	@Override
	public boolean isSelected()
	{
		return mSelected;
	}

	public String getActivity()
	{
		return mActivity;
	}

	/**
	 * Does not call super, so View's own selected state is never changed.
	 */
	@Override
	public void setSelected(boolean a_Selected)
	{
		mSelected = a_Selected;
		if (mSelected)
		{
			setTextColor(mTextSelected);
			if (-1 != mBckSelected)
			{
				setBackgroundResource(mBckSelected);
			}
		}
		else
		{
			setTextColor(mTextNormal);
			if (-1 != mBckNormal)
			{
				setBackgroundResource(mBckNormal);
			}
		}
	}

	/**
	 * A disabled tab consumes every event without changing its look. For example, a press at x=10
	 * released at x=13, with y moving 5 or less, selects the tab. A release 20 pixels away
	 * restores the current look instead.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent a_Event)
	{
		boolean ret = true;

		if (!isEnabled())
		{
			ret = true;
		}
		else
		{

			switch (a_Event.getAction())
			{
				case MotionEvent.ACTION_UP:
					// Select the tab only if the pointer has not moved too far
					if (Math.abs(Math.abs(x) - Math.abs(a_Event.getX())) > MAXMOVE)
					{
						// Reapplying the unchanged state replaces the pressed colors set on
						// ACTION_DOWN.
						mSelected = isSelected();
						setSelected(mSelected);
						ret = super.onTouchEvent(a_Event);
					}
					else if (Math.abs(Math.abs(y) - Math.abs(a_Event.getY())) > MAXMOVE)
					{
						mSelected = isSelected();
						setSelected(mSelected);
						ret = super.onTouchEvent(a_Event);
					}
					else
					{
						mSelected = true;
						setSelected(mSelected);
						ret = super.onTouchEvent(a_Event);
					}
					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					mSelected = false;
					setSelected(mSelected);
					ret = super.onTouchEvent(a_Event);
					break;

				case MotionEvent.ACTION_DOWN:
					if (-1 != mBckPressed)
					{
						setBackgroundResource(mBckPressed);
					}
					setTextColor(mTextPressed);
					x = a_Event.getX();
					y = a_Event.getY();
					ret = super.onTouchEvent(a_Event);
					break;

				default:
					// Only events with an edge flag reapply the state, so a plain move keeps the
					// pressed look.
					switch (a_Event.getEdgeFlags())
					{
						case MotionEvent.EDGE_BOTTOM:
						case MotionEvent.EDGE_LEFT:
						case MotionEvent.EDGE_RIGHT:
						case MotionEvent.EDGE_TOP:
							setSelected(mSelected);
							break;

						default:
							break;
					}
					ret = super.onTouchEvent(a_Event);
					break;
			}
		}

		return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event)
	{
		// The pressed look is shown only when a pressed background exists; otherwise the current
		// state is reapplied.
		switch (a_KeyCode)
		{
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (-1 != mBckPressed)
				{
					setTextColor(mTextPressed);
					setBackgroundResource(mBckPressed);
				}
				else
				{
					setSelected(mSelected);
				}
				break;
			default:
				break;
		}

		return super.onKeyDown(a_KeyCode, a_Event);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onKeyUp(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyUp(int a_KeyCode, KeyEvent a_Event)
	{
		switch (a_KeyCode)
		{
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// A D-pad center release deselects the tab, while a touch release close to the
				// press point selects it.
				mSelected = false;
				setSelected(mSelected);
				break;
			default:
				break;
		}

		return super.onKeyUp(a_KeyCode, a_Event);
	}
}
