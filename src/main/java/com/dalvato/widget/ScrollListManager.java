/*
 * Manages a list that loads per-row details in the background. onScrollStateChanged routes idle to
 * endScroll and touch or fling to startScroll. endScroll copies the visible rows' ItemCache tags
 * into mItems and raises mStart. run() picks that batch up and calls loadDetails, which hands one
 * item at a time to the UI thread through mHandler. mComputed ensures only one item is waiting to
 * be shown. startScroll and stop raise mStopDetails and poll until the loader sets
 * mDetailsStopped. After stop() ends the loader, the next endScroll creates a new thread.
 */
package com.dalvato.widget;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;

import com.dalvato.app.AppConfig;

/**
 * Loads per-row details on a background thread once scrolling stops and shows each result on the
 * UI thread, one item at a time. The threads coordinate through volatile boolean flags polled every
 * 50 ms; a loader thread that is no longer mThread ends.
 */
public class ScrollListManager implements AbsListView.OnScrollListener, MyListView.Listener, Runnable
{
	private static final String			LOG_TAG				= "MOBILEBACKUP";

	/**
	 * A Handler built with no Looper binds to the constructing thread, so posted results run on
	 * that thread.
	 */
	private final Handler				mHandler			= new Handler();
	private final Runnable				mUpdateResults		= new Runnable()
															{
																public void run()
																{
																	updateResultsInUi();
																}
															};

	private final Context				mContext;
	private final BaseAdapter			mAdapter;
	private final AbsListView			mListView;

	private volatile boolean			mBusy;
	private volatile boolean			mStart;
	private volatile boolean			mStop;
	/**
	 * Handshake: mStartDetails marks a batch handed to the loader, mStopDetails asks it to give
	 * up, and mDetailsStopped is set by the loader once it has finished or given up.
	 */
	private volatile boolean			mStartDetails;
	private volatile boolean			mStopDetails;
	private volatile boolean			mDetailsStopped;
	private volatile Thread				mThread;

	/**
	 * True when the UI thread has finished the previous item; the loader waits for it before
	 * posting another.
	 */
	private volatile boolean			mComputed;
	private boolean						mScrolling;
	private ItemCache[]					mItems;
	private ItemCache					mItemCache;

	public ScrollListManager(Context a_Context, AbsListView a_ListView, BaseAdapter a_Adapter)
	{
		this(a_Context, a_ListView, a_Adapter, true);
	}

	public ScrollListManager(Context a_Context, AbsListView a_ListView, BaseAdapter a_Adapter,
			boolean installOnKeyListener)
	{
		mContext = a_Context;
		mAdapter = a_Adapter;
		mListView = a_ListView;
		mThread = new Thread(this);
		mThread.start();
		if (installOnKeyListener)
		{
			installOnKeyListener();
		}
	}

	/**
	 * Up and down D-pad presses run endScroll directly. Returning false lets the list still handle
	 * the key.
	 */
	public View.OnKeyListener installOnKeyListener()
	{
		View.OnKeyListener onKeyListener = new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN &&
						(keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP))
				{
					forceRedraw();
				}
				return false;
			}
		};
		mListView.setOnKeyListener(onKeyListener);
		return onKeyListener;
	}

	/**
	 * Setting mBusy makes the next onFinishDrawing call endScroll. With a_ForceLoading the adapter
	 * reports loading, which holds that call back until the adapter clears the flag.
	 */
	public void start(boolean a_ForceLoading)
	{
		if (AppConfig.VERBOSE) Log.v(LOG_TAG, "ScrollListManager - start");
		if (a_ForceLoading)
		{
			mAdapter.setLoading(true);
		}
		mBusy = true;
	}

	/**
	 * Blocks the caller in 50 ms steps until a running batch is abandoned. mStop ends the loader
	 * loop.
	 */
	public void stop()
	{
		if (AppConfig.VERBOSE) Log.v(LOG_TAG, "ScrollListManager - stop");
		mStop = true;
		if (mStartDetails)
		{
			mStopDetails = true;
			while (!mDetailsStopped)
			{
				yield();
			}
			mStartDetails = false;
		}
		mItems = null;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{}

	/**
	 * Runs on the UI thread. Every child view's tag must be an ItemCache or null, because null
	 * slots are skipped later. The flags are reset before mItems and mStart are published, so the
	 * loader sees the new state when it notices mStart.
	 */
	private void endScroll(AbsListView a_View)
	{
		if (AppConfig.VERBOSE) Log.v(LOG_TAG, "ScrollListManager - endScroll");

		mBusy = false;
		mScrolling = false;

		int count = a_View.getChildCount();
		ItemCache[] items = new ItemCache[count];

		for (int i = 0; i < count; i++)
		{
			View v = a_View.getChildAt(i);
			ItemCache tag = (ItemCache) v.getTag();
			items[i] = tag;
		}

		// Tell the thread to display details
		mComputed = true; // allow display
		mDetailsStopped = false;
		mStopDetails = false;
		mStartDetails = true;
		// Restart the thread if it was stopped
		if (mStop)
		{
			mStop = false;
			// The old loader exits once mThread no longer refers to it.
			mThread = new Thread(this);
			mThread.start();
		}

		mItems = items;
		mStart = true;

		if (AppConfig.VERBOSE) Log.v(LOG_TAG, "ScrollListManager - endScroll - start"); //$NON-NLS-1$
	}

	/**
	 * Holds the UI thread until the loader notices mStopDetails. This can include the whole detail
	 * load of the item in progress.
	 */
	private void startScroll()
	{
		if (AppConfig.VERBOSE) Log.v(LOG_TAG, "ScrollListManager - startScroll");

		mScrolling = true;
		mBusy = true;

		// Wait for the detail loading to stop while scrolling
		if (!mStop && mStartDetails)
		{
			mStopDetails = true;
			while (!mDetailsStopped)
			{
				yield();
			}
			mStartDetails = false;
		}
		if (AppConfig.VERBOSE) Log.v(LOG_TAG, "ScrollListManager - end startScroll"); //$NON-NLS-1$
	}

	public void onScrollStateChanged(AbsListView a_View, int a_ScrollState)
	{
		switch (a_ScrollState)
		{
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				endScroll(a_View);
				break;

			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				startScroll();
				break;
		}
	}

	/**
	 * Runs through mHandler. It always clears mItemCache and sets mComputed, even when display is
	 * skipped, so the loader's wait ends.
	 */
	private void updateResultsInUi()
	{
		if (!mStopDetails)
		{
			if (mItemCache != null)
			{
				mItemCache.showDetails(mContext);
			}
		}

		mItemCache = null;
		// Allow computation
		mComputed = true;
	}

	public void run()
	{
		Thread current = Thread.currentThread();
		while (!mStop && mThread == current)
		{
			while (!mStart && !mStop && mThread == current)
			{
				yield();
			}

			if (mStart && mThread == current)
			{
				if (AppConfig.VERBOSE) Log.v(LOG_TAG, "ScrollListManager - run");

				// mStart is cleared before loading, so an endScroll during the load queues another
				// pass.
				mStart = false;
				if (!mStop)
				{
					loadDetails(mItems);
				}
			}
		}
		if (mThread == current)
		{
			// Release a stop() still waiting on a batch this thread will not load.
			mDetailsStopped = true;
		}
	}

	/**
	 * Called after the list draws. This is how start() leads to a first load once the adapter
	 * stops loading.
	 */
	public void onFinishDrawing()
	{
		if (AppConfig.VERBOSE) Log.v(LOG_TAG, "ScrollListManager - onFinishDrawing, busy = " + mBusy);

		if (!mScrolling && !mAdapter.isLoading() && mBusy)
		{
			endScroll(mListView);
		}
	}

	/**
	 * For each row without details, it loads on this thread, waits until the UI thread has shown
	 * the previous row, then posts this row. For example, with rows A, B and C and B already
	 * loaded, A is posted, then C loads and waits for A's display. The final wait covers C before
	 * mDetailsStopped is set.
	 */
	private void loadDetails(ItemCache[] a_Items)
	{
		if (a_Items != null)
		{
			for (int i = 0; i < a_Items.length; i++)
			{
				if (a_Items[i] != null && !a_Items[i].detailsLoaded())
				{
					a_Items[i].loadDetails(mContext);

					while (!mStopDetails && !mComputed)
					{
						yield();
					}

					if (mStopDetails)
						break;

					mComputed = false;
					mItemCache = a_Items[i];
					mHandler.post(mUpdateResults);
				}
			}

			while (!mStopDetails && !mComputed)
			{
				yield();
			}
			mItemCache = null;
			mDetailsStopped = true;
		}
		else
		{
			mItemCache = null;
			mDetailsStopped = true;
		}
	}

	public void forceRedraw()
	{
		endScroll(mListView);
	}

	/**
	 * Polling delay shared by every wait loop; an interrupt just ends that sleep early.
	 */
	private static void yield()
	{
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e)
		{}
	}

	public interface BaseAdapter
	{

		boolean isLoading();

		void setLoading(boolean loading);
	}

	/**
	 * loadDetails is called on the loader thread and showDetails on the handler's thread.
	 */
	public interface ItemCache
	{
		public boolean detailsLoaded();

		public boolean loadDetails(Context a_Context);

		public void showDetails(Context a_Context);
	}
}
