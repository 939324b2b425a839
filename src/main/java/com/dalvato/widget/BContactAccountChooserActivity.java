/*
 * Loads the device's contact accounts that match an account-type filter, shows them in a list
 * through an adapter, and passes the ticked ones to a callback. The caller sets the filter and
 * mReadOnlyFilter first, then calls onCreate, which fills mContactAccounts. createAdapter and
 * managedCheckedItem both read that shared list, so they depend on onCreate having returned true.
 * List positions match mContactAccounts indices one to one, which is how checked positions are
 * turned back into accounts. The class is a plain helper that keeps a reference to the parent
 * activity; it is not an activity itself.
 */
package com.dalvato.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;
import com.dalvato.sync.MobileBackup2.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")  
public class BContactAccountChooserActivity
{
	protected Activity										mParent;
	protected IActionClick								mIActionClick;
	/**
	 * Passed to the account query in onCreate, so changing it later has no effect until onCreate
	 * runs again.
	 */
	public boolean												mReadOnlyFilter = false;

	/**
	 * Filled by onCreate and passed by reference to every adapter from createAdapter, so its order
	 * is the row order.
	 */
	public ArrayList<ContactAccount> 			mContactAccounts;

	private static final String 					DEFAULT_ACCOUNT_FILTER_STRING = ".voxsyncadapter";
	/**
	 * Replaced only by a non-empty value from setAccountFilter and read once per onCreate call.
	 */
	private String 												mAccountFilter = DEFAULT_ACCOUNT_FILTER_STRING;

	private static final String TAG = BContactAccountChooserActivity.class.getSimpleName() + " - ";

	/**
	 * Null or empty input is ignored and the previous filter stays, so an empty filter never
	 * reaches the query.
	 */
	public void setAccountFilter(String a_AccountFilter)
	{
		if (!TextUtils.isEmpty(a_AccountFilter))
		{
			mAccountFilter = a_AccountFilter;
		}
		else
		{
			if (AppConfig.DEBUG)
			{
				Log.d("MOBILEBACKUP", TAG + "setAccountFilter unable to set empty account filter");
			}
		}
	}

	/**
	 * Returns true only when the query yields at least one account; a null result and an empty
	 * list both return false, so the caller can treat both as having nothing to choose.
	 */
	public boolean onCreate(Bundle savedInstanceState, Activity a_Parent, IActionClick a_IActionClick, ContactAccountParserConfig a_ContactAccountParserConfig)
	{
		if (AppConfig.DEBUG)
		{
			Log.d("MOBILEBACKUP", TAG + "onCreate");
		}

		mParent = a_Parent;
		mIActionClick = a_IActionClick;

		mContactAccounts = ContactAccountFactory.queryContactAccounts(mParent, mAccountFilter, mReadOnlyFilter, a_ContactAccountParserConfig);

		if (mContactAccounts == null)
		{
			if (AppConfig.DEBUG)
			{
				Log.w("MOBILEBACKUP", TAG + "onCreate contactAccount null, so finnish");
			}
			return false;
		}

		if (mContactAccounts.size() <= 0)
		{
			if (AppConfig.DEBUG)
			{
				Log.w("MOBILEBACKUP", TAG + "onCreate no contactAccount available, so finnish");
			}
			return false;
		}

		return true;
	}

	public void managedCheckedItem(SparseBooleanArray a_CheckedItemPositions)
	{
		if (AppConfig.DEBUG)
		{
			Log.d("MOBILEBACKUP", TAG + "managedCheckedItem");
		}

		if (a_CheckedItemPositions == null)
		{
			if (AppConfig.DEBUG)
			{
				Log.e("MOBILEBACKUP", TAG + "managedCheckedItem FAILED invalid parameter");
			}
		}
		else
		{
			// size() also counts the positions that were ticked and then unticked.
			int checkedCount = 0;
			for (int i=0; i<a_CheckedItemPositions.size(); i++)
			{
				if (a_CheckedItemPositions.valueAt(i))
					checkedCount++;
			}
			// Example: entries {0:true, 2:false, 3:true} give checkedCount 2, and the loop below
			// fills the array with accounts 0 and 3 in list order.
			ContactAccount[] selectedContactAccount = new ContactAccount[checkedCount];
			int selectedIndex = 0;
			for (int i=0; i<mContactAccounts.size(); i++)
			{
				if (a_CheckedItemPositions.get(i))
				{
					selectedContactAccount[selectedIndex] = mContactAccounts.get(i);
					selectedIndex++;
				}
			}

			// Save selected accounts
			if (mIActionClick != null)
				mIActionClick.saveSelectedData(selectedContactAccount);
		}
	}

	public ContactAccountAdapter createAdapter(Context a_Context, int a_idRes)
	{
		return createAdapter(a_Context, a_idRes, false);
	}

	/**
	 * With a_Exploded true every row shows the account name and type; with false the name appears
	 * only when isNameVisible() is true, and the type view is hidden.
	 */
	public ContactAccountAdapter createAdapter(Context a_Context, int a_idRes, boolean a_Exploded)
	{
		return new ContactAccountAdapter(a_Context, a_idRes, mContactAccounts, a_Exploded);
	}
	
	private static class ContactAccountAdapter extends ArrayAdapter
	{
		private int															midRes = -1;
		private List<ContactAccount>							mListContactAccounts;
		private final LayoutInflater 							mInflater;
		private boolean														mExploded;
		
		public ContactAccountAdapter(Context context, int a_idRes, List<ContactAccount> objects, boolean a_Exploded)
		{
			super(context, a_idRes, objects);
			
			midRes = a_idRes;
			mListContactAccounts = objects;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mExploded = a_Exploded;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v;

			// Only new rows are inflated; a recycled row keeps its Holder tag and is just rebound.
			if (convertView == null)
			{
				v = newView(position, parent);
			}
			else
			{
				v = convertView;
			}

			bindView(v, position);

			return v;
		
		}
		
		public View newView(int position, ViewGroup parent)
		{
			View res = mInflater.inflate(midRes, parent , false);
			res.setTag(new Holder(res));
			return res;
		}

		public void bindView(View view, int position)
		{
			// A Holder field is null when the row layout lacks that id, so each view is filled
			// only if it exists.
			Holder holder = (Holder) view.getTag();

			if (holder.name != null)
			{
				holder.name.setText(mListContactAccounts.get(position).displayLabel);
			}
			if (holder.details != null)
			{
				// The empty string clears any name left over from the account that a recycled row
				// showed before.
				if (mExploded || mListContactAccounts.get(position).isNameVisible())
					holder.details.setText(mListContactAccounts.get(position).name);
				else
					holder.details.setText("");
			}
			if (holder.type != null)
			{
				// The type view is hidden rather than blanked; mExploded is fixed for the
				// adapter's lifetime, so no row ever needs it shown again.
				if (mExploded)
					holder.type.setText(mListContactAccounts.get(position).type);
				else
					holder.type.setVisibility(View.GONE);
			}
			if (holder.icon != null)
			{
				holder.icon.setImageDrawable(mListContactAccounts.get(position).icon);
			}
		}

		private static class Holder
		{
			public TextView name;
			public ImageView icon;
			public TextView details;
			public TextView type;

			public Holder(View v)
			{
				name = (TextView) v.findViewById(R.id.title);
				icon = (ImageView) v.findViewById(R.id.icon);
				details = (TextView) v.findViewById(R.id.text);
				type = (TextView) v.findViewById(R.id.type);
			}
		}
	}

	/**
	 * Implemented by the caller; saveSelectedData receives the accounts picked in
	 * managedCheckedItem, or an empty array when none are ticked.
	 */
	public interface IActionClick
	{
		public void saveSelectedData(ContactAccount[] a_SelectedData);
		public ContactAccount[] loadSelectedData();
	}
}
