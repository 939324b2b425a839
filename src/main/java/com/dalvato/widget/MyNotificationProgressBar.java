/*
 * Shows a download or backup progress notification whose content view is a RemoteViews holding a
 * title, a status line, an item counter and a progress bar. The public setLatestEventInfo must
 * come first: it stores the context, runs init() to reset the counters and build mNmView, then
 * fills the title, text and intent. setItemCount then fixes the total and how often the bar is
 * redrawn, and setProgression or increaseProgression advance it. Every update method writes into
 * mNmView and reassigns contentView, and returns or logs without effect while mNmView is null.
 * setItemCount uses mNmView unchecked, so it needs a non-null context in that first call.
 */
package com.dalvato.widget;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.MobileBackup2.R;

public class MyNotificationProgressBar extends Notification 
{
	private static final String LOG_TAG = "MOBILEBACKUP_SRV";
	private static final String TAG = "MyNotificationProgressBar - ";
	/**
	 * Lower bound on the number of setProgression calls between two redraws of the remote view.
	 */
	private static final int DEFAULT_INCREMENT_STEP = 5;
	/**
	 * Divisor applied to the item count to get the redraw interval; setIncrementStepRatio replaces
	 * it.
	 */
	private static final int DEFAULT_INCREMENT_STEP_RATIO = 10;

	private int mProgressTotal = 100;
	private int mCurrentProgressValue = -1;
	private boolean mbIndeterminate = true;
	/**
	 * -1 means no count set yet; setProgression does nothing and returns false while it stays -1.
	 */
	private long mItemCount = -1;
	private long mCurrentItemCounter = -1;
	
	private int mStepLimitUpdateProgressBar = DEFAULT_INCREMENT_STEP;	
	private int mIncrementStepRatio = DEFAULT_INCREMENT_STEP_RATIO;
	/**
	 * Number of setProgression calls since the bar was last redrawn.
	 */
	private int miStepIncrement = 0;
	
	private  Context mContext; 
	private RemoteViews mNmView;

	public MyNotificationProgressBar(int icon, CharSequence tickerText, long when) 
	{
		super(icon, tickerText, when);		
	}	
	
	/**
	 * mNmView stays null until setLatestEventInfo runs init() with this context.
	 */
	public MyNotificationProgressBar(Context context) 
	{
		super();
		mContext = context;
	}	
	
	/**
	 * Puts the bar in determinate mode at 0 of 100 and turns the LEDs off. It sets contentIntent
	 * from an empty Intent, which the private setLatestEventInfo then replaces with the caller's
	 * intent. With a null context mNmView stays null, so every later update is skipped.
	 */
	private void init() 
	{
		
		mCurrentProgressValue = 0;
		mCurrentItemCounter = 0;
		mProgressTotal = 100;
		mStepLimitUpdateProgressBar = DEFAULT_INCREMENT_STEP;
		mbIndeterminate = false;
		
		if (mContext != null)
		{
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, 
					new Intent(), 0 );			
			this.contentIntent = contentIntent;
			mNmView = new RemoteViews(mContext.getPackageName(),
	        		R.layout.notification_progress_bar);	      
			setLedOff();	       
		}
		else if (AppConfig.DEBUG) Log.e(LOG_TAG, TAG + "context NULL");
	}
	public void setLatestEventInfo(Context context, CharSequence contentTitle,
				CharSequence contentText, PendingIntent contentIntent)
	{
		mContext = context;
		// init() must run before the private overload, which only fills mNmView if init() created
		// it.
		init();
		setLatestEventInfo(contentTitle, contentText, contentIntent);
		
	}
	public void setLedOff()
	{
		this.ledOffMS = 0;
		this.ledOnMS = 0;
	}
	
	public void setLedOn(int iDuration)
	{
		this.ledOffMS = iDuration;
		this.ledOnMS = iDuration;
	}
	public long itemCount() { return mItemCount; }
	/**
	 * Values of 1 or less are ignored, so the divisor in setItemCount never becomes zero.
	 */
	public void setIncrementStepRatio(int iValue) 
	{
		if (iValue > 1)
		mIncrementStepRatio = iValue;
	}
	/**
	 * The interval is count / ratio, raised to at least 5. For example, 37 items with ratio 10
	 * gives 3, which is raised to 5, so the view redraws on every 6th call. 300 items give 30.
	 * Counts above int range are truncated by the casts.
	 */
	public void setItemCount(long itemCount) 
	{ 
		this.mItemCount = itemCount;
		if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "setItemCount mItemCount " + mItemCount);
		mProgressTotal = (int)mItemCount;
		mCurrentProgressValue = 0;
		mCurrentItemCounter = 0;
		miStepIncrement = 0;
		
		mStepLimitUpdateProgressBar = (int)(mItemCount / mIncrementStepRatio);
		if (mStepLimitUpdateProgressBar < DEFAULT_INCREMENT_STEP)
			mStepLimitUpdateProgressBar = DEFAULT_INCREMENT_STEP;
		
		if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "setItemCount mStepLimitUpdateProgressBar " + mStepLimitUpdateProgressBar);
		mNmView.setProgressBar(R.id.progressbar, mProgressTotal, 
				mCurrentProgressValue, mbIndeterminate);
	}
	
	/**
	 * This value lasts only until the next setItemCount, which recomputes it.
	 */
	public void setStepLimitUpdateProgressBar(int value) 
	{
		this.mStepLimitUpdateProgressBar = value;
	}
	
	/**
	 * An icon of zero or less keeps the current icon. tickerText is always overwritten, so passing
	 * null clears it.
	 */
	private void showNotification(int iResIcon, CharSequence tickerTxt, CharSequence displayTxt) 
	{
		if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "showNotification " + displayTxt);
		if (mNmView != null)
		{
			if (iResIcon > 0)
				this.icon  = iResIcon;
			this.tickerText = tickerTxt;
			mNmView.setTextViewText(R.id.textnotification, displayTxt);
			contentView  = mNmView;
		}
		else if (AppConfig.DEBUG) Log.e(LOG_TAG, TAG + "updateDisplayText mNmView NULL");
	}	
			
	public void updateDisplayText(CharSequence displayTxt) 
	{			
		showNotification(-1,null,displayTxt);		
	}
	public void showNotification(int iResIcon, CharSequence displayTxt) 
	{			
		showNotification(iResIcon,displayTxt,displayTxt);		
	}
	public void updateTickerText(CharSequence tickerTxt)
	{
		if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG+ "showNotification updateTickerText " + tickerTxt);
		if (mNmView != null)
		{			
			this.tickerText = tickerTxt;
			contentView  = mNmView;
		}
		else if (AppConfig.DEBUG) Log.e(LOG_TAG, TAG + "updateDisplayText mNmView NULL");		
	}
	public void updateTitleText(CharSequence titleTxt)
	{
		if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG+ "showNotification updateTitleText " + titleTxt);
		if (mNmView != null)
		{			
			mNmView.setTextViewText(R.id.title, titleTxt);
			contentView  = mNmView;
		}
		else if (AppConfig.DEBUG) Log.e(LOG_TAG, TAG + "updateDisplayText mNmView NULL");		
	}
	
	public void updateText(CharSequence titleTxt)
	{
		if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG+ "showNotification updateText " + titleTxt);
		if (mNmView != null)
		{			
			mNmView.setTextViewText(R.id.textnotification, titleTxt);
			contentView  = mNmView;
		}
		else if (AppConfig.DEBUG) Log.e(LOG_TAG, TAG + "updateDisplayText mNmView NULL");		
	}	
	public void updateIcon(int iResIcon)
	{
		if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG+ "showNotification updateIcon " + iResIcon);
		if (mNmView != null)
		{			
			this.icon = iResIcon;
			mNmView.setImageViewResource(R.id.icon, iResIcon);
			contentView  = mNmView;
		}
		else if (AppConfig.DEBUG) Log.e(LOG_TAG, TAG + "updateDisplayText mNmView NULL");		
	}	
	/**
	 * Records a_CurrentItem as both the counter and the bar value. It returns true only when
	 * mNmView was changed, which tells the caller to repost the notification. Most calls only bump
	 * miStepIncrement. For example, with a limit of 5 the sixth call redraws the bar and shows
	 * text such as "6/37".
	 */
	public boolean setProgression(CharSequence displayTxt, long a_CurrentItem)
	{
		if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "setProgression a_CurrentItem " + a_CurrentItem);
		boolean bRet = false;
		if (mNmView != null)
		{
			if (mItemCount != -1)
			{			
				mCurrentItemCounter = a_CurrentItem;	
				mCurrentProgressValue = (int)a_CurrentItem;
				miStepIncrement++;
				mProgressTotal = (int)mItemCount;
				// Only refresh the remote view every few steps
				if (miStepIncrement > (int)mStepLimitUpdateProgressBar)
				{
					if (AppConfig.DEBUG) Log.v(LOG_TAG, TAG + "setProgression updadte remoteview");
					if (displayTxt != null)
					{
						if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "setProgression displayTxt " + displayTxt);
						mNmView.setTextViewText(R.id.textnotification, displayTxt);
					}
					// A zero item count leaves the counter text empty instead of showing "n/0".
					if ((mItemCount > 0) && (mCurrentItemCounter >= 0))
						mNmView.setTextViewText(R.id.time, mCurrentItemCounter + "/" + mItemCount);
					else
						mNmView.setTextViewText(R.id.time,"");
					miStepIncrement = 0;
					mNmView.setProgressBar(R.id.progressbar, mProgressTotal, 
							mCurrentProgressValue, mbIndeterminate);
					contentView  = mNmView;
					bRet = true; 
				}
				else if (mCurrentProgressValue >= mProgressTotal)
				{
					if (AppConfig.DEBUG) Log.v(LOG_TAG, TAG + "setProgression updadte remoteview 2");
					if (displayTxt != null)
					{
						if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "setProgression displayTxt " + displayTxt);
						mNmView.setTextViewText(R.id.textnotification, displayTxt);
					}
					mNmView.setProgressBar(R.id.progressbar, mProgressTotal, 
							mProgressTotal, mbIndeterminate);
					contentView  = mNmView;		
					bRet = true;
				}
			}
		}
		else if (AppConfig.DEBUG) Log.e(LOG_TAG, TAG + "setProgression mNmView NULL");
		
		return bRet;
	}	
	/**
	 * Steps one past the last recorded item. Right after setItemCount the counter is 0, so the
	 * first call reports item 1.
	 */
	public boolean increaseProgression(CharSequence displayTxt)
	{
		if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "increaseProgression mCurrentProgressValue " +mCurrentProgressValue);
		return setProgression(displayTxt, mCurrentItemCounter + 1);
	}
	/**
	 * Copies the current progress values into the bar, puts the title and text into their views,
	 * uses the text as ticker and stores the caller's intent.
	 */
	private void setLatestEventInfo(CharSequence contentTitle, CharSequence contentText,
			PendingIntent contentIntent)
	{
		if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "setLatestEventInfo contentTitle" + contentTitle  +"contentText" +contentText );
		if (mNmView != null)
		{
			this.tickerText = contentText;
			mNmView.setProgressBar(R.id.progressbar, mProgressTotal, 
					mCurrentProgressValue, mbIndeterminate);
			mNmView.setTextViewText(R.id.title, contentTitle);
			mNmView.setTextViewText(R.id.textnotification, contentText);
			contentView  = mNmView;
			this.contentIntent = contentIntent;
		}
		else if (AppConfig.DEBUG) Log.e(LOG_TAG, TAG + "updateDisplayText mNmView NULL");		
		
	}
}
