package com.dalvato.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * BroadcastReceiver from Delete Account communication to UI Delete Account
 * 
 * 
 */
public class UIDeleteAccountReceiver extends BroadcastReceiver
{
	/**
	 * These are called from onReceive on the thread that delivers the broadcast. The listener is
	 * used there without a null check.
	 */
	public interface IDeleteAccountUIListener
	{

		public void notifyDeleteAccountNotSent();

		public void notifyDeleteAccountSent();

		public void notifyDeleteAccountSucceeded();

		public void notifyDeleteAccountFailed();

		public void notifyServiceStopped();

	}

	/**
	 * Tag of this class
	 */
	private static final String TAG = "UIDeleteAccountReceiver - ";

	// //////////////////////////////////////////////////////////////////////////
	//
	// Public Static String
	//
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * prefix
	 */
	public static final String PREFIX = "com.dalvato.mobilebackup.uideleteaccountreceiver.";

	/**
	 * Action that means that the delete account request was not sent.
	 */
	public static final String ACTION_DELETE_ACCOUNT_NOT_SENT = PREFIX
			+ "action.updatetext";

	/**
	 * Action that means that the delete account request was sent.
	 */
	public static final String ACTION_DELETE_ACCOUNT_SENT = PREFIX
			+ "action.updateprogress";

	/**
	 * Action that means that the account was deleted.
	 */
	public static final String ACTION_DELETE_ACCOUNT_OK = PREFIX
			+ "action.updateitemname";

	/**
	 * Action that means that the account deletion failed.
	 */
	public static final String ACTION_DELETE_ACCOUNT_FAILED = PREFIX
			+ "action.importend";

	// //////////////////////////////////////////////////////////////////////////
	//
	// Private field
	//
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * The context
	 */
	private Context mContext = null;

	/**
	 * Listener
	 */
	private IDeleteAccountUIListener mListener = null;

	/**
	 * the registered field
	 */
	private boolean mRegistered = false;

	/**
	 * true is result message have to be ignored
	 */
	private boolean mIgnoreDeleteAccountResult = true;

	// //////////////////////////////////////////////////////////////////////////
	//
	// Public function
	//
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor.
	 * 
	 * @param a_Context
	 *            The context
	 * @param listener
	 *            particular listener
	 * 
	 */
	public UIDeleteAccountReceiver(Context a_Context,
			IDeleteAccountUIListener listener)
	{
		// The listener must not be null: onReceive calls it unconditionally for every handled
		// action.
		mContext = a_Context;
		mListener = listener;
	}

	/**
	 * Indicate we want to received intents.
	 */
	public void register()
	{
		registerBroadcast(mContext);
	}

	/**
	 * Indicate we don't want to received intents anymore.
	 */
	public void unregister()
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
						.d("MOBILEBACKUP_SRV", TAG
								+ " unregisterBroadcast()");
			}

			// The flag keeps a second unregister from reaching unregisterReceiver, which throws
			// for a receiver that is not registered.
			if (mRegistered)
			{
				a_Context.unregisterReceiver(this);
				mRegistered = false;
			}
		}
	}

	/**
	 * indicate that the delete account result have to be ignored (the result of
	 * a previous delete account request) to avoid to have a potentially called
	 * of an old result in this receiver
	 * 
	 * @param bIgnoreDeleteAccountResult
	 *            the boolean value to set to mIgnoreDeleteAccountResult
	 */
	public void setIgnoreDeleteAccountResult(boolean bIgnoreDeleteAccountResult)
	{
		if (AppConfig.DEBUG)
		{
			Log
					.d("MOBILEBACKUP_SRV", TAG
							+ " setIgnoreDeleteAccountResult");
		}

		// onReceive checks this value on every call, but the filter only picks it up at the next
		// register. Clearing it while registered does not bring OK/FAILED results in until
		// unregister() and register() are called again.
		mIgnoreDeleteAccountResult = bIgnoreDeleteAccountResult;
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
				Log
						.d("MOBILEBACKUP_SRV", TAG
								+ " registerBroadcast()");
			}

			// Registering again while registered does nothing. The filter keeps the actions chosen
			// the first time.
			if (!mRegistered)
			{
				IntentFilter filter = new IntentFilter(
						ACTION_DELETE_ACCOUNT_NOT_SENT);
				filter.addAction(ACTION_DELETE_ACCOUNT_SENT);
				// This literal must stay equal to the one compared in onReceive.
				filter.addAction("com.dalvato.app.service.mobilebackup.service.stopped");
				
				// Result actions are left out of the filter while results are ignored, so stale
				// replies never arrive.
				if(!mIgnoreDeleteAccountResult)
				{
					filter.addAction(ACTION_DELETE_ACCOUNT_FAILED);
					filter.addAction(ACTION_DELETE_ACCOUNT_OK);
				}

				a_Context.registerReceiver(this, filter);
				mRegistered = true;
			}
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

		if (AppConfig.DEBUG)
		{
			Log.d("MOBILEBACKUP_SRV", TAG
					+ "onReceive(): a_Intent " + a_Intent.toString());
		}


		if (a_Intent.getAction().equalsIgnoreCase(ACTION_DELETE_ACCOUNT_SENT))
		{

			if (AppConfig.DEBUG)
			{
				Log
						.d("MOBILEBACKUP_SRV", TAG
								+ "onReceive(): action delete account sent");
			}

			mListener.notifyDeleteAccountSent();

		}
		else if (a_Intent.getAction().equalsIgnoreCase(ACTION_DELETE_ACCOUNT_NOT_SENT))
		{

			if (AppConfig.DEBUG)
			{
				Log
						.d("MOBILEBACKUP_SRV", TAG
								+ "onReceive(): action delete account not sent");
			}

			mListener.notifyDeleteAccountNotSent();

		}
		else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.app.service.mobilebackup.service.stopped"))
		{

			if (AppConfig.DEBUG)
			{
				Log
						.d("MOBILEBACKUP_SRV", TAG
								+ "onReceive(): action service have stopped");
			}

			mListener.notifyServiceStopped();

		}				
		else if (!mIgnoreDeleteAccountResult) // if ack/nack is ignored just ignore the 
											  // potential message 
		{
			// This second check drops a result that was already in the filter when ignoring was
			// turned back on.
			if (a_Intent.getAction().equalsIgnoreCase(ACTION_DELETE_ACCOUNT_OK))
			{

				if (AppConfig.DEBUG)
				{
					Log
							.d("MOBILEBACKUP_SRV", TAG
									+ "onReceive(): action delete account ok");
				}

				mListener.notifyDeleteAccountSucceeded();

			}
			else if (a_Intent.getAction().equalsIgnoreCase(ACTION_DELETE_ACCOUNT_FAILED))
			{

				if (AppConfig.DEBUG)
				{
					Log
							.d("MOBILEBACKUP_SRV", TAG
									+ "onReceive(): action delete account failed");
				}

				mListener.notifyDeleteAccountFailed();

			}
		}
		
	}

}
