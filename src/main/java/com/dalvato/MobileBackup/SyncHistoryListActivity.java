package com.dalvato.MobileBackup;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.MobileBackup2.R;
import com.dalvato.sync.client.provider.Sync;

/**
 * Lists sync history records newest first. Tapping a row opens SyncHistoryActivity for that row's
 * _id.
 */
public class SyncHistoryListActivity extends Activity implements AdapterView.OnItemClickListener{
	private static final String TAG = "HistoryListActivity - "; //$NON-NLS-1$
	private ListView mListView;
	private ImageView mProviderIconView;
	private QueryHandler mQueryHandler;
	protected MyListAdapter mAdapter;
	/**
	 * Identifies this query when its result arrives in onQueryComplete.
	 */
	private static final int QUERY_TOKEN = 52;  
	
	@Override
    protected void onCreate(Bundle icicle) {
		if (AppConfig.DEBUG)  Log.d( "MOBILEBACKUP", TAG + "onCreate"); //$NON-NLS-1$		
        super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set the content view
		setContentView(R.layout.sync_history_list_activity);
		// Set the provider icon & Id
		mProviderIconView = (ImageView) findViewById(R.id.provider_icon);
		mProviderIconView.setImageDrawable(getResources().getDrawable(R.drawable.icon));
		((TextView) findViewById(R.id.user_id)).setText(R.string.user_id);
		((TextView) findViewById(R.id.provider_id)).setText(R.string.app_name);
		mListView = (ListView) findViewById(R.id.sync_history_list);
		mListView.setOnItemClickListener(this);
		mQueryHandler = new QueryHandler(this);			
		mAdapter = new MyListAdapter(this, R.layout.sync_history_list_item);
		mListView.setAdapter(mAdapter);
		// The query runs off the UI thread. The adapter starts with a null cursor, so the list
		// stays empty until onQueryComplete delivers one.
		startQuery();
	}

	@Override
	protected void onDestroy() {
		if (AppConfig.DEBUG)  Log.d( "MOBILEBACKUP", TAG + "onDestroy"); //$NON-NLS-1$
        // The adapter holds the cursor after changeCursor, so it is closed here before the adapter
        // reference is dropped.
        if (mAdapter != null) {
            Cursor cursor = mAdapter.getCursor();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        mAdapter = null;
		super.onDestroy();
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, SyncHistoryActivity.class);
		// CursorAdapter takes item ids from the _id column, so this id is the history row id. The
		// projection must keep "_id".
		i.putExtra(SyncHistoryActivity.ID, id);
		startActivity(i);
	}
	
	/**
	 * startQuery
	 * 
	 * Helper method to start a query on the item
	 * This is used to populate the list
	 */
	public void startQuery() {
		if (AppConfig.DEBUG)  Log.d( "MOBILEBACKUP", TAG + "startQuery"); //$NON-NLS-1$
		// Closes the current cursor before requerying; onQueryComplete then installs the new one.
		if (mAdapter != null) {
			Cursor cursor = mAdapter.getCursor();
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// Column order matters because bindView reads the date at index 1. Rows are sorted newest
		// first.
		mQueryHandler.startQuery(QUERY_TOKEN, null, Sync.History.CONTENT_URI,
				new String[] {
					"_id", //$NON-NLS-1$
					"date" //$NON-NLS-1$
				},
				null, null, "date DESC"); //$NON-NLS-1$
	}

	/**
	 * getFormattedDate
	 * 
	 * Helper method in order to format
	 * a date
	 * 
	 * @param a_Date The date as a Long
	 * @param a_Context Our context class
	 * @return A formatted date as a string
	 */
	public static String getFormattedDate(long a_Date, Context a_Context) {
		if (AppConfig.DEBUG)  Log.d( "MOBILEBACKUP", TAG + "getFormattedDate"); //$NON-NLS-1$

          // Uses a numeric date plus time, unlike the abbreviated-month format on the detail
          // screen.
          int flags = DateUtils.FORMAT_SHOW_TIME
                      | DateUtils.FORMAT_SHOW_DATE
                      | DateUtils.FORMAT_CAP_AMPM
                      | DateUtils.FORMAT_NUMERIC_DATE;
		return DateUtils.formatDateTime(a_Context, a_Date, flags);
	}

	/**
	 * MyListAdapter
	 * 
	 * List adpater class for our list
	 */
	public class MyListAdapter extends CursorAdapter {

		protected int mLayout;
		protected LayoutInflater mInflater;
		private Context mContext;
		/** True until the query result has been delivered */
    	private boolean mLoading = true;

		public MyListAdapter(Context a_Context, int a_Layout) {
			// Starts with no cursor; the third argument turns on automatic requery when the
			// content changes.
			super(a_Context, null, true);
			mContext = a_Context;
			mInflater = (LayoutInflater) a_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mLayout = a_Layout;
		}

		/**
		 * set the loading status of the adapter
		 * 
		 * @param loading new loading status
		 */
		public void setLoading(boolean loading) {
			mLoading = loading;
		}

		/**
		 * Get the loading status of the adapter
		 * 
		 * @return the loading status of the adapter
		 */
		public boolean isLoading() {
			return mLoading;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mInflater.inflate(mLayout, parent, false);
			TextView text = (TextView)view.findViewById(R.id.sync_date);
			// The tag caches the date TextView so bindView avoids findViewById on recycled rows.
			view.setTag(text);
			return view;
		}

		@Override
		public void bindView(View a_View, Context a_Context, Cursor a_Cursor) {
			TextView text = (TextView)a_View.getTag();
			// Index 1 is "date" from the projection in startQuery.
			text.setText(getFormattedDate(a_Cursor.getLong(1), mContext));
		}
	}

	private final class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(Context a_Context) {
			super(a_Context.getContentResolver());
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (AppConfig.DEBUG) Log.d("QueryHandler", "onQueryComplete, token = " + token); //$NON-NLS-1$ //$NON-NLS-2$
            // The query can finish after the activity has started finishing, or after a rotation
            // destroyed it (mAdapter is null then). The cursor is then closed here instead of being
            // handed to the adapter.
            if (!isFinishing() && mAdapter != null) {
                mAdapter.setLoading(false);
                // changeCursor closes previous cursor if any
                mAdapter.changeCursor(cursor);
			} else {
	            // activity is finishing or destroyed; close cursor as it is not needed
	            if (cursor != null) {
	                cursor.close();
                }
			}
		}		
	}
}
