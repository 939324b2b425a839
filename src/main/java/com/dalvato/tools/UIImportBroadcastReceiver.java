package com.dalvato.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * BroadcastReceiver from Import communication to UI Import
 * 
 * 
 */

public class UIImportBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Tag of this class
	 */
	private static final String TAG = "UIImportBroadcastReceiver - ";

	/**
	 * prefix
	 */
	public static final String PREFIX = "com.dalvato.mobilebackup.UIImportBroadcastReceiver.";

	/**
	 * Action that means that the import is complete.
	 */
	public static final String ACTION_END = PREFIX + "action.importend";

	/**
	 * Action that means that the import progress has to be updated.
	 */
	public static final String ACTION_UPDATE_PROGRESS = PREFIX
			+ "action.updateprogress";

	/**
	 * Action that means that the import text has to be updated.
	 */
	public static final String ACTION_UPDATE_TEXT = PREFIX
			+ "action.updatetext";

	/**
	 * Action that means that the imported item name has to be updated.
	 */
	public static final String ACTION_UPDATE_ITEM_NAME = PREFIX
			+ "action.updateitemname";

	/**
	 * Action that sends the item count.
	 */
	public static final String ACTION_SEND_COUNT = PREFIX
			+ "action.sendcount";

	/**
	 * Action that means that an import step was done.
	 */
	public static final String ACTION_IMPORT_STEP = PREFIX
			+ "action.importstep";

	/**
	 * Msg key, the count.
	 */
	public static final String MSG_IMPORT_SEND_COUNT = PREFIX + "msg.sendcount";

	/**
	 * Msg key, the text resource id.
	 */
	public static final String MSG_IMPORT_UPDATE_TEXT = PREFIX
			+ "msg.updatetext";

	/**
	 * Msg key, the progress increment.
	 */
	public static final String MSG_IMPORT_UPDATE_PROGRESS = PREFIX
			+ "msg.updateprogress";

	/**
	 * Msg key, the item name.
	 */
	public static final String MSG_IMPORT_UPDATE_ITEM_NAME = PREFIX
			+ "msg.updateitemname";

	/**
	 * Extra key, whether to unregister the receiver at import end.
	 */
	public static final String EXTRA_UNREGISTERRECEIVER = PREFIX
			+ "msg.unregisterReciever";

	/**
	 * The context
	 */
	private Context mContext = null;

	/**
	 * Listener
	 */
	private BImportAbstract.IImportUIListener mListener = null;

	/**
	 * the registered field
	 */
	private boolean mRegistered = false;

	/**
	 * Constructor.
	 * 
	 * @param a_Context
	 *            The context
	 * @param a_Listener
	 *            Listener
	 * 
	 */
	public UIImportBroadcastReceiver(Context a_Context,
			BImportAbstract.IImportUIListener a_Listener)
	{
		mContext = a_Context;
		mListener = a_Listener;
		// Construction registers at once, so callers must call close() to stop receiving.
		open();
	}

	/**
	 * Indicate we want to received intents.
	 */
	public void open()
	{
		registerBroadcast(mContext);
	}

	/**
	 * Indicate we don't want to received intents anymore.
	 */
	public void close()
	{
		unregisterBroadcast(mContext);
	}

	/**
	 * Unregister this receiver from intents.
	 * 
	 * @param a_Context
	 *            The context
	 */
	private void unregisterBroadcast(Context a_Context)
	{
		if (a_Context != null)
		{

			if (AppConfig.DEBUG)
			{
				Log
						.d("MOBILEBACKUP", TAG
								+ "unregisterBroadcast()");
			}

			// The guard lets close() run safely after ACTION_END has already unregistered.
			if (mRegistered)
			{
				a_Context.unregisterReceiver(this);
				mRegistered = false;
			}
		}
	}

	/**
	 * Indicate we want to received intents.
	 * 
	 * @param a_Context
	 *            The context
	 */
	private void registerBroadcast(Context a_Context)
	{
		if (a_Context != null)
		{
			if (AppConfig.DEBUG)
			{
				Log.d("MOBILEBACKUP", TAG
						+ "registerBroadcast()");
			}
			// open() does not check this flag, so each call registers again. The flag only tells
			// unregisterBroadcast that unregistering is needed.
			mRegistered = true;

			IntentFilter filter = new IntentFilter(ACTION_END);
			filter.addAction(ACTION_UPDATE_PROGRESS);
			filter.addAction(ACTION_UPDATE_TEXT);
			filter.addAction(ACTION_UPDATE_ITEM_NAME);
			filter.addAction(ACTION_SEND_COUNT);
			filter.addAction(ACTION_IMPORT_STEP);

			a_Context.registerReceiver(this, filter);
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// BroadcastReceiver
	//
	// //////////////////////////////////////////////////////////////////////////

	@Override
	public void onReceive(Context a_Context, Intent a_Intent)
	{


		int res = 0;

		if (AppConfig.DEBUG)
		{
			Log.d("MOBILEBACKUP", TAG
					+ "onReceive(): a_Intent " + a_Intent.toString());
		}

		// Actions are compared case-insensitively, and the first match wins.
		if (a_Intent.getAction().equalsIgnoreCase(ACTION_END))
		{

			if (AppConfig.DEBUG)
			{
				Log.d("MOBILEBACKUP", TAG
						+ "onReceive(): action import end");
			}

			// A missing count arrives as 0 and is passed on as is, unlike ACTION_SEND_COUNT, which
			// drops non-positive counts.
			int count = a_Intent.getIntExtra(
					UIImportBroadcastReceiver.MSG_IMPORT_SEND_COUNT, 0);

			// With no listener the end is not reported and the receiver stays registered.
			if (mListener != null)
			{
				mListener.ImportEnd(count);

				// unregister after end Import
				boolean bUnregister = a_Intent.getBooleanExtra(
						UIImportBroadcastReceiver.EXTRA_UNREGISTERRECEIVER,
						true);

				// The extra defaults to true. A sender must put false explicitly to keep receiving
				// after the import end.
				if (bUnregister)
				{
					if (AppConfig.DEBUG)
					{
						Log.d("MOBILEBACKUP", TAG
								+ "onReceive(): unregisterBroadcast");
					}
					unregisterBroadcast(mContext);
				}

			} // endsif(mListener != null)

		} // endif (a_Intent.getAction().equalsIgnoreCase(ACTION_END))
		else if (a_Intent.getAction().equalsIgnoreCase(
				ACTION_UPDATE_ITEM_NAME))
		{

			// The name may be null if the extra is missing, and it is forwarded unchanged.
			String itemName = a_Intent
					.getStringExtra(UIImportBroadcastReceiver.MSG_IMPORT_UPDATE_ITEM_NAME);

			if (AppConfig.DEBUG)
			{
				Log.d("MOBILEBACKUP", TAG
						+ "onReceive(): action update item name");
			}

			if (mListener != null)
			{
				mListener.ImportsetItemName(itemName);
			}
		}
		else if (a_Intent.getAction().equalsIgnoreCase(
				ACTION_UPDATE_TEXT))
		{

			res = a_Intent
					.getIntExtra(
							UIImportBroadcastReceiver.MSG_IMPORT_UPDATE_TEXT,
							0);

			if (AppConfig.DEBUG)
			{
				Log.d("MOBILEBACKUP", TAG
						+ "onReceive(): action update text");
			}

			// A missing or non-positive resource id is ignored, so 0 never reaches the listener.
			if (mListener != null && res > 0)
			{
				mListener.ImportsetText(res);
			}

		} // endif (a_Intent.getAction().equalsIgnoreCase(ACTION_UPDATE_TEXT))
		else if (a_Intent.getAction().equalsIgnoreCase(
				ACTION_UPDATE_PROGRESS))
		{

			int progress = a_Intent
					.getIntExtra(
							UIImportBroadcastReceiver.MSG_IMPORT_UPDATE_PROGRESS,
							0);

			if (AppConfig.DEBUG)
			{
				Log.d("MOBILEBACKUP", TAG
						+ "onReceive(): action update progress");
			}

			// The value is an increment, not a total. Zero or negative values are dropped.
			if (mListener != null && progress > 0)
			{
				mListener.ImportIncrementProgressBy(progress);
			}
		}
		else if (a_Intent.getAction().equalsIgnoreCase(
				ACTION_SEND_COUNT))
		{
			int count = a_Intent
					.getIntExtra(
							UIImportBroadcastReceiver.MSG_IMPORT_SEND_COUNT,
							0);

			if (AppConfig.DEBUG)
			{
				Log.d("MOBILEBACKUP", TAG
						+ "onReceive(): action send count");
			}

			if (mListener != null && count > 0)
			{
				// send count forward to UI import
				mListener.ImportsetCount(count);
			}

		}
		else if (a_Intent.getAction().equalsIgnoreCase(
				ACTION_IMPORT_STEP))
		{

			if (AppConfig.DEBUG)
			{
				Log.d("MOBILEBACKUP", TAG
						+ "onReceive(): action import step");
			}

			if (mListener != null)
			{
				mListener.ImportStep();
			}
		}

	}

}
