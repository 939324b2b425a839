package com.dalvato.tools;

import android.content.Context;
import android.database.Cursor;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;

/**
 * An import into the contacts: a subclass queries its source into mCursor, counts it and imports
 * it row by row. Progress goes to the IImportListener, which hands it on to the UI
 * (IImportUIListener, through UIImportBroadcastReceiver).
 */
public abstract class BImportAbstract {

	/**
	 * Receives the import's progress (SimManager sends it on as broadcasts)
	 */
	public interface IImportListener {
		void sendCount(int a_Count);
		void sendEnd();
		void sendEnd(int a_Count);
		void sendProgress(int a_Progress);
		void sendItemName(String a_ItemName);
	}

	/**
	 * Shows the import's progress (fed by UIImportBroadcastReceiver)
	 */
	public interface IImportUIListener {
		void ImportIncrementProgressBy(int a_Step);
		void ImportsetText(int a_Res);
		void ImportsetItemName(String a_ItemName);
		void ImportsetCount(int a_Count);
		void ImportStep();
		void ImportEnd(int a_NbItems);
	}

	protected Context mContext;
	protected Cursor mCursor;
	protected volatile boolean mCanceled = false;
	protected int miItemCountTreated = 0;
	protected boolean mImportInvoked = false;

	private IImportListener mImportListener;
	private ContactAccess mContactAccess;

	public BImportAbstract(Context a_Context, IImportListener a_ImportListener) {
		mContext = a_Context;
		mImportListener = a_ImportListener;
	}

	/**
	 * Opens the source into mCursor
	 * @return false when the source can't be read
	 */
	public abstract boolean startQuery();

	/**
	 * Imports every row of mCursor
	 */
	public abstract void invokeImport() throws InterruptedException;

	/**
	 * @return the number of items to import
	 */
	public abstract int getCount();

	protected ContactAccess getContactAccess() {
		if (mContactAccess == null) {
			mContactAccess = ContactAccessFactory.create(mContext);
		}
		return mContactAccess;
	}

	public void sendCount() {
		mImportListener.sendCount(getCount());
	}

	public void sendEnd() {
		mImportListener.sendEnd(miItemCountTreated);
	}

	protected void sendItemName(String a_ItemName) {
		mImportListener.sendItemName(a_ItemName);
	}

	protected void sendProgress(int a_Progress) {
		miItemCountTreated += a_Progress;
		mImportListener.sendProgress(a_Progress);
	}

	public void cancel() {
		mCanceled = true;
	}

	public void close() {
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
	}
}
