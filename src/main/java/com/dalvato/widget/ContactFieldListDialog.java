/*
 * Shows a dialog that lists contact fields, each row giving the field's Data1 text and an icon,
 * and records which row the user taps. A tap stores the position and dismisses the dialog. The
 * caller then reads the choice from getSelectedContactField, which returns null when the dialog
 * closed without a tap. onStart clears the stored position each time the dialog is shown, so one
 * instance can be reused. The dialog and its adapter share the same list object, so positions
 * index it directly.
 */
package com.dalvato.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.contact.ContactAccess;
import com.dalvato.sync.MobileBackup2.R;

import java.util.ArrayList;

public class ContactFieldListDialog extends Dialog implements AdapterView.OnItemClickListener
{

	private final ArrayList<ContactAccess.ContactField>	mContactFields;
	private final Context									mContext;
	private final CharSequence						mTitle;
	/**
	 * -1 means no row has been tapped since the dialog last started.
	 */
	private int														mSelectedPos;

	public ContactFieldListDialog(Context context, CharSequence title, ArrayList<ContactAccess.ContactField> contactFields)
	{
		super(context);
		mContext = context;
		mTitle = title;
		mContactFields = contactFields;
		mSelectedPos = -1;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// A managed dialog is shown again as the same instance: the previous pick is cleared.
		mSelectedPos = -1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.methods_list_dlg);
		// The title view is styled only when a title was given; otherwise the layout's own title
		// view is left as it is.
		if (mTitle != null)
		{
			TextView title = (TextView) findViewById(android.R.id.title);
			title.setText(mTitle);
			title.setTextSize(22);
			title.setTextColor(Color.WHITE);
		}
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(new PhoneNumberAdapter(mContext, mContactFields));
		list.setOnItemClickListener(this);
	}

	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		// The position is stored before dismiss(), so anything reacting to the dismissal already
		// sees the choice.
		mSelectedPos = position;
		dismiss();
	}

	public ContactAccess.ContactField getSelectedContactField()
	{

		return mSelectedPos == -1 ? null : mContactFields.get(mSelectedPos);
	}

	public static class PhoneNumberAdapter extends BaseAdapter
	{

		private final ArrayList<ContactAccess.ContactField>	mContactFields;
		private final LayoutInflater					mInflater;

		public PhoneNumberAdapter(final Context context, final ArrayList<ContactAccess.ContactField> contactFields)
		{
			mContactFields = contactFields;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount()
		{
			return mContactFields.size();
		}

		public Object getItem(final int position)
		{
			// Returns the position itself rather than the ContactField; callers that need the
			// field read mContactFields at that index.
			return position;
		}

		public long getItemId(final int position)
		{
			return position;
		}

		public View getView(final int position, final View convertView, final ViewGroup parent)
		{
			final View res;
			ViewHolder holder;
			// New rows are inflated without a parent and cached with a ViewHolder; recycled rows
			// reuse the holder's views.
			if (convertView == null)
			{
				res = mInflater.inflate(R.layout.methods_list_item, null);
				holder = new ViewHolder();
				holder.text = (TextView) res.findViewById(R.id.text);
				holder.icon = (ImageView) res.findViewById(R.id.icon);
				res.setTag(holder);
			}
			else
			{
				res = convertView;
				holder = (ViewHolder) res.getTag();
			}
			holder.text.setText(mContactFields.get(position).Data1);
			holder.icon.setImageResource(getIconForContactField(mContactFields.get(position)));
			return res;
		}

		private static int getIconForContactField(ContactAccess.ContactField contactField)
		{
			switch (contactField.Kind)
			{
				case 16:
					switch (contactField.Type)
					{
						default:
							return 0;
					}
				default:
					switch (contactField.Type)
					{
						default:
							return 0;
					}
			}
		}

		/**
		 * Caches the two row views so findViewById runs only once for each inflated row.
		 */
		private static class ViewHolder
		{

			public ImageView	icon;
			public TextView		text;

		}

	}

}
