package com.dalvato.MobileBackup;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.MobileBackup2.R;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.provider.SyncProvider;

/**
 * Shows one sync history record, selected by the ID extra. The header holds the overall date,
 * duration, size and status. Each contacts or SMS database result is added as a footer row.
 */
public class SyncHistoryActivity extends Activity {
	public static final String ID = "Id"; //$NON-NLS-1$
	
	private static final String TAG = "SyncHistoryActivity - "; //$NON-NLS-1$
	private LayoutInflater mInflater;
	private ImageView mProviderIconView;
	private long mId;
	
	@Override
    protected void onCreate(Bundle icicle) {
		if (AppConfig.DEBUG)  Log.d( "MOBILEBACKUP", TAG + "onCreate"); //$NON-NLS-1$		
        super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Gives -1 when the extra is absent. loadHistory handles that id, and a null result closes
		// the screen in fillView.
		mId = getIntent().getLongExtra(ID, -1);
		setContentView(R.layout.sync_history_full);
		// Set the provider icon & Id
		mProviderIconView = (ImageView) findViewById(R.id.provider_icon);
		mProviderIconView.setImageDrawable(getResources().getDrawable(R.drawable.icon));
		((TextView) findViewById(R.id.user_id)).setText(R.string.user_id);
		((TextView) findViewById(R.id.provider_id)).setText(R.string.app_name);
		// Must run after setContentView, because fillView looks up history_list in the inflated
		// layout.
		fillView();
	}
			
	/**
	 * setText
	 * 
	 * Helper method to set a Text an a view
	 * 
	 * @param a_ViewId The view identifier
	 * @param a_Value The value
	 */
	protected void setText(int a_ViewId, String a_Value) {
		if (AppConfig.DEBUG)  Log.d( "MOBILEBACKUP", TAG + "setText"); //$NON-NLS-1$
		// A null value leaves the view's current text unchanged, and an id with no matching view
		// is ignored.
		if(a_Value != null) {
			TextView text = (TextView)findViewById(a_ViewId);
			if(text != null) {
				text.setText(a_Value);
			}
		}
	}

	/**
	 * setText
	 * 
	 * Helper method to set a Text an a view
	 * 
	 * @param rootView The root view
	 * @param a_ViewId The view identifier
	 * @param a_Value The value
	 */
	protected void setText(View rootView, int a_ViewId, String a_Value) {
		if (AppConfig.DEBUG)  Log.d( "MOBILEBACKUP", TAG + "setText"); //$NON-NLS-1$
		if(a_Value != null) {
			TextView text = (TextView)rootView.findViewById(a_ViewId);
			if(text != null) {
				text.setText(a_Value);
			}
		}
	}

	/**
	 * hideView
	 * 
	 * Helper method to hide a view (InVisible)
	 * 
	 * @param rootView The root view
	 * @param a_ViewId The view identifier
	 */
	protected void hideView(View rootView, int a_ViewId) {
		if (AppConfig.DEBUG)  Log.d( "MOBILEBACKUP", TAG + "hideView"); //$NON-NLS-1$
		// INVISIBLE rather than GONE, so hidden columns keep their space and the remaining columns
		// stay aligned.
		View text = rootView.findViewById(a_ViewId);
		if(text != null) {
			text.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * fillView
	 * 
	 * The method that really fills the views with the sync data
	 */
	protected void fillView() {
		SyncProvider.TVoxSyncHistory last = SyncProvider.loadHistory(this, mId);
		if (AppConfig.DEBUG)  Log.d( "MOBILEBACKUP", TAG + "fillView");
		// No record exists for mId, so RESULT_CANCELED is reported to any caller and the screen
		// closes without showing anything.
		if(last == null) {
			if (AppConfig.DEBUG) Log.d( "MOBILEBACKUP", TAG + "fillView empty history");
			setResult(RESULT_CANCELED);
			finish();
			return;
		} else {
			ListView listView = (ListView)findViewById(R.id.history_list);
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TextView test = new TextView(this);
			test.setText("test"); //$NON-NLS-1$
	        listView.setEmptyView(test);
	        // Fill the header
			View header = mInflater.inflate(R.layout.sync_history_header, null, false);
			setText(header, R.id.history_date, getFormattedDate(last.Date, this));
			setText(header, R.id.history_duration, getFormattedTime(last.Duration));
			setText(header, R.id.history_size, getFormattedSize(last.Size));
			int statusId = 0;
	        // Any error code not listed here falls through to the generic failure text.
	        switch(last.Error) {
				case 0:		// success
					statusId = R.string.history_status_ok;
					break;
				case 8197:	// stopped
					statusId = R.string.history_status_stopped;
					break;
				case 8216:	// roaming
					statusId = R.string.history_status_network_roaming;
					break;
				case 8221:	// SIM swap forbidden
					statusId = R.string.history_status_sim_swap_forbidden;
					break;
				case 8217:	// wifi not available
					statusId = R.string.history_status_network_wifi;
					break;
				case 8218:	// network not available
					statusId = R.string.history_status_network_unavailable;
					break;
				case 8225:	// partial sync
					statusId = R.string.history_status_partial_sync;
					break;
				case 8224:	// server database full
					statusId = R.string.history_status_database_server_full;
					break;
				case 8227:	// low battery
					statusId = R.string.history_status_low_battery;
					break;
				default:
					statusId = R.string.history_status_ko;
					break;
			}
			if(statusId != 0) {
				setText(header, R.id.history_status, getString(statusId));
			}
	        // Header and footer rows are added before setAdapter at the end of this method,
	        // because older platform versions reject them after an adapter is set.
	        listView.addHeaderView(header);
	        listView.setHeaderDividersEnabled(false);
			if(last.Databases != null) {
				for(TDataBaseParameters dataBaseParams : last.Databases) {
			        boolean computeResult = false;
			        boolean hideDeviceInfo = false;
			        boolean hideServerInfo = false;
			        String itemTitle = null;
					// Only contacts (2) and SMS (8) get a row; any other DbId is skipped.
					switch (dataBaseParams.DbId) {
						case 2:		// contacts
							itemTitle = getString(R.string.history_contact);
					        computeResult = true;
							break;
						case 8:		// SMS
							itemTitle = getString(R.string.history_sms);
					        computeResult = true;
							break;
					}
					if(computeResult) {
				        // Decide what has to be displayed
						switch(dataBaseParams.nSyncTask) {
							case 202:
							case 203:
							case 207:
							case 208:
								hideDeviceInfo = true;
								break;
							case 204:
							case 205:
							case 209:
							case 210:
								hideServerInfo = true;
								break;
						}
				        View view = mInflater.inflate(R.layout.sync_history_item, null, false);
				        // Results are indexed [side][operation]: side 2 = device, 0 = server;
				        // operation 0 = added, 1 = deleted, 2 = modified
				        int addedDevice = dataBaseParams.ResultsValues[2][0];
				        int modifiedDevice = dataBaseParams.ResultsValues[2][2];
				        int deletedDevice = dataBaseParams.ResultsValues[2][1];
				        int addedServer = dataBaseParams.ResultsValues[0][0];
				        int modifiedServer = dataBaseParams.ResultsValues[0][2];
				        int deletedServer = dataBaseParams.ResultsValues[0][1];
						// Fill
						setText(view, R.id.history_item, itemTitle);
						if(hideDeviceInfo) {
					        hideView(view, R.id.history_device);
							hideView(view, R.id.history_added_device);
							hideView(view, R.id.history_modified_device);
							hideView(view, R.id.history_deleted_device);
						} else {
							setText(view, R.id.history_added_device, Integer.toString(addedDevice));
							setText(view, R.id.history_modified_device, Integer.toString(modifiedDevice));
							setText(view, R.id.history_deleted_device, Integer.toString(deletedDevice));
						}
						if(hideServerInfo) {
					        hideView(view, R.id.history_server);
							hideView(view, R.id.history_added_server);
							hideView(view, R.id.history_modified_server);
							hideView(view, R.id.history_deleted_server);
						} else {
							setText(view, R.id.history_added_server, Integer.toString(addedServer));
							setText(view, R.id.history_modified_server, Integer.toString(modifiedServer));
							setText(view, R.id.history_deleted_server, Integer.toString(deletedServer));
						}
						// Add item to the list view
				        listView.addFooterView(view);
					}
				}
			}
            //Fill the list with data
            String[] tests = new String[] {"test"}; //$NON-NLS-1$
            // The adapter always reports one item inflated from sync_history_empty_item. The array
            // only satisfies the ArrayAdapter constructor.
            SyncHistoryArrayAdapter adapter = new SyncHistoryArrayAdapter(this, R.layout.sync_history_empty_item, 0, tests);
            listView.setAdapter(adapter);
		}
	}

	/**
	 * getFormattedDate
	 * 
	 * Helper published method in order to format
	 * a date
	 * 
	 * @param a_Date The date as a Long
	 * @param a_Context Our context class
	 * @return A formatted date as a string
	 */
	public static String getFormattedDate(long a_Date, Context a_Context) {
		if (AppConfig.DEBUG)  Log.d( "MOBILEBACKUP", TAG + "getFormattedDate"); //$NON-NLS-1$

        // The result has an abbreviated month, no year, and the time with capitalised AM/PM where
        // the locale uses it.
        int flags = DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_NO_YEAR
                | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_CAP_AMPM
                | DateUtils.FORMAT_ABBREV_MONTH;
		return DateUtils.formatDateTime(a_Context, a_Date, flags);
	}

	/**
	 * getFormattedTime
	 * 
	 * Helper method to get a formatted time
	 * TODO:Check whether we would have to format also days (in case the 
	 * sync takes more than one full day
	 * @param a_Date The date as a long value
	 * @return The duration formatted as hh:mm:ss
	 */
	public static String getFormattedTime(long a_Date) {
		// Anything under one second, including zero or negative values, is shown as one second.
		if (a_Date < 1000) {
			// Round it to 1 seconds even if sync lasted only a few milliseconds
			return "00:00:01"; //$NON-NLS-1$
		} else {
			StringBuilder time = new StringBuilder();
			// Example: 3725000 ms is 3725 s, which is 1 h 2 min 5 s and prints as "01:02:05".
			// Hours are not capped, so 360000 s gives "100:00:00". The insert at 0 pads correctly
			// only because the buffer holds just the hour at that point.
			long num = a_Date / 1000; // sec
			time.append(num / 3600); // hour
			if((num / 3600) < 10) {
				time.insert(0, "0"); //$NON-NLS-1$
			}
			time.append(":"); //$NON-NLS-1$
			if(((num % 3600) / 60) < 10) {
				time.append("0"); //$NON-NLS-1$
			}
			time.append((num % 3600) / 60); // min
			time.append(":"); //$NON-NLS-1$
			if((num % 60) < 10) {
				time.append("0"); //$NON-NLS-1$
			}
			time.append(num % 60); // sec

			return time.toString();
		}
	}
	
	/**
	 * getFormattedSize
	 * 
	 * Helper published method in order to format
	 * the overall amount of data transmitted 
	 * 
	 * @param a_Size The size as a long
	 * @return A formatted size as a string  
	 */
	public static String getFormattedSize(long a_Size) {
		StringBuilder time = new StringBuilder();
		// Units are binary and the division truncates. 1000 gives "1000" with no unit, 1536 gives
		// "1Kb", 1048575 gives "1023Kb" and 5242880 gives "5Mb".
		if(a_Size < 1024) {
			time.append(a_Size);
		} else {
			if(a_Size < 1048576) {
				time.append(a_Size / 1024);
				time.append("Kb"); //$NON-NLS-1$
			} else {
				time.append(a_Size / 1048576);
				time.append("Mb"); //$NON-NLS-1$
			}
		}
		return time.toString();
	}

	/**
	 * Always presents exactly one row, inflated fresh from the given layout. The array contents
	 * and convertView are not used.
	 */
	public class SyncHistoryArrayAdapter extends ArrayAdapter<String> {
		private static final String TAG = "SyncHistoryArrayAdapter - ";
		// Original resource id
		private int mLayout;
		// Layout inflater class
		private LayoutInflater mInflater;
		
		
		public SyncHistoryArrayAdapter(Context a_Context,
				int a_Resource,
				int a_TextViewResourceId,
				String[] a_Names) {
			super(a_Context, a_Resource, a_TextViewResourceId, a_Names);
			mLayout = a_Resource;
			mInflater = (LayoutInflater) a_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public View getView(int a_Position, View a_ConvertView,
				ViewGroup a_Parent) {
			return mInflater.inflate(mLayout, a_Parent, false);
		}		
	}
}
