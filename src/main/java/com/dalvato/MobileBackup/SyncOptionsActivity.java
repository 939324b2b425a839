/*
 * Lets the user turn a single once-per-day sync option on or off, and applies the choice when the
 * Back key is released. The mode stored under "synconceperday" in the "UISettings" preferences
 * decides whether the one Cell starts checked; ListAdapter turns that Cell into a CellView, and
 * tapping the row flips its Checked flag through checkView. The checked state is kept across
 * recreation through the saved bundle. On Back, onOk compares the adapter's checked id with the
 * baseline read at creation, writes the new mode only when the two differ, and then finishes the
 * activity.
 */
package com.dalvato.MobileBackup;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.service.MobileBackupScheduleManager;
import com.dalvato.app.service.MobileBackupSyncManager;
import com.dalvato.sync.MobileBackup2.R;

public class SyncOptionsActivity extends ListActivity {
	private static final String TAG = "SyncOptionsActivity - "; //$NON-NLS-1$
	/**
	 * These are the two mode values stored under "synconceperday" and returned by
	 * ListAdapter.getCheckedViewId.
	 */
	private static final int ID_NONE = 0;
	private static final int ID_ONCE_PER_DAY = 1;
	private ImageView mProviderIconView;
	/**
	 * mFrequencyMode decides whether the cell starts checked. mFrequencyModeInitial is the stored
	 * mode, which onOk compares against to decide whether anything needs writing.
	 */
	private int mFrequencyMode;
	private int mFrequencyModeInitial;
	

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set the content view
		setContentView(R.layout.sync_options);
		// Set the provider icon & Id
		mProviderIconView = (ImageView) findViewById(R.id.provider_icon);
		mProviderIconView.setImageDrawable(getResources().getDrawable(R.drawable.icon));
		((TextView) findViewById(R.id.user_id)).setText(R.string.user_id);
		((TextView) findViewById(R.id.provider_id)).setText(R.string.app_name);
		SharedPreferences prefs = getSharedPreferences("UISettings", MODE_PRIVATE); //$NON-NLS-1$
		// A fresh start reads the stored mode and keeps it as the baseline for change detection.
		// After recreation, the checked state comes from the saved bundle and the baseline is read
		// again from the stored mode.
		if(icicle == null) {
			mFrequencyMode  = prefs.getInt("synconceperday", ID_NONE); //$NON-NLS-1$
			mFrequencyModeInitial = mFrequencyMode;
		} else {
			mFrequencyMode = icicle.getInt("getCheckedViewId"); //$NON-NLS-1$
			mFrequencyModeInitial = prefs.getInt("synconceperday", ID_NONE); //$NON-NLS-1$
		}
	    ListView list = getListView();
	    list.setItemsCanFocus(false);
	    // The list holds a single cell, so ListAdapter takes its toggle path. The cell starts
	    // checked only when the current mode is ID_ONCE_PER_DAY.
	    Cell[] browser = new Cell[] {
			            new Cell(ID_ONCE_PER_DAY, R.string.sync_frequency_check_text1, R.string.sync_frequency_text1, R.drawable.checkbox_on, R.drawable.checkbox_off, mFrequencyMode == ID_ONCE_PER_DAY)
			          };
            setListAdapter(new ListAdapter(this, browser));
    }

	@Override
	protected void onSaveInstanceState(Bundle a_Bundle) {
		if (AppConfig.DEBUG)  Log.d( "MOBILEBACKUP", TAG + "onSaveInstanceState"); //$NON-NLS-1$
		// Saves the adapter's live selection rather than mFrequencyMode, so a toggle made before a
		// rotation is the state onCreate rebuilds the cell from.
		a_Bundle.putInt("getCheckedViewId", (((ListAdapter)getListAdapter()).getCheckedViewId())); //$NON-NLS-1$
		super.onSaveInstanceState(a_Bundle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle a_Bundle) {
		super.onRestoreInstanceState(a_Bundle);
		if (AppConfig.DEBUG)  Log.d( "MOBILEBACKUP", TAG + "onRestoreInstanceState"); //$NON-NLS-1$
		mFrequencyMode = a_Bundle.getInt("getCheckedViewId"); //$NON-NLS-1$
	}
	
	@Override
	public boolean onKeyUp(int a_KeyCode, KeyEvent a_Event) {
		// Releasing Back runs onOk, which saves any change and finishes the activity.
		if(a_KeyCode == KeyEvent.KEYCODE_BACK) {
			onOk();
		}
		return super.onKeyDown(a_KeyCode, a_Event);
	}
	
	@Override
    protected void onListItemClick(ListView a_ListView, View a_View, int a_Position, long a_Id) {
		((ListAdapter)a_ListView.getAdapter()).checkView((CellView)a_View);    	
    }
    
    private void onOk() {
		SharedPreferences prefsBak = getSharedPreferences("UISettings", MODE_PRIVATE); //$NON-NLS-1$
		SharedPreferences.Editor prefsUIEditor = prefsBak.edit();
		// With one cell, iMode is ID_ONCE_PER_DAY or ID_NONE. For example, a cell that starts
		// unchecked and is never tapped leaves _checkedView null, so iMode is 0.
		int iMode = ((ListAdapter) getListAdapter()).getCheckedViewId();
		
		SharedPreferences prefsSRV = getSharedPreferences("SRVSettings", MODE_PRIVATE); //$NON-NLS-1$
		// AppStatus defaults to -2 when it is absent. The backup mode, the schedule and auto-sync
		// are changed only when AppStatus is not 2.
		int appStatus = prefsSRV.getInt("AppStatus", -2); //$NON-NLS-1$
		
		// Check whether something has really changed
		if(mFrequencyModeInitial != iMode) {
			// Get ready to update setting preferences
			SharedPreferences prefsSet = getSharedPreferences("Settings", MODE_PRIVATE); //$NON-NLS-1$
			SharedPreferences.Editor prefsEditor = prefsSet.edit();
			switch(iMode) {
				case ID_ONCE_PER_DAY:
					prefsUIEditor.putInt("synconceperday", 1); //$NON-NLS-1$
					if(appStatus != 2) { // (Re)Schedule the service
						prefsEditor.putInt("backupmode", 2).commit(); //$NON-NLS-1$
		    	        MobileBackupScheduleManager.setScheduleOnOff(this, true);
						MobileBackupSyncManager.enableAutoSync(this, false, true);
					}
					break;
				default:
					prefsUIEditor.putInt("synconceperday", 0); //$NON-NLS-1$
					if(appStatus != 2) { // Turn the schedule off and go back to automatic sync
						prefsEditor.putInt("backupmode", 5).commit(); //$NON-NLS-1$
		    	        MobileBackupScheduleManager.setScheduleOnOff(this, false);
						MobileBackupSyncManager.enableAutoSync(this, true, true);
					}
					break;
			}
			// The UI mode is committed in both branches, even when AppStatus is 2, so the next
			// launch reads the new choice as its baseline.
			prefsUIEditor.commit();
		} 
		finish();
	}
    
	public class CellView extends LinearLayout {
		private final LayoutInflater mInflater;
		private TextView _title;
		private TextView _description;
		private ImageView _icon;
		private Cell _cell;

		/**
		 * Inflates options_list_item using the parent's layout params without attaching it, fills
		 * the title, description and check icon from the cell, then adds the result as this
		 * layout's child.
		 */
		public CellView(Context a_Context, ViewGroup a_Parent, Cell a_Cell) {
			super(a_Context);
			_cell = a_Cell;
            mInflater = (LayoutInflater)a_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View resView = mInflater.inflate(R.layout.options_list_item, a_Parent, false);
			if(resView != null) {
				_title = (TextView)resView.findViewById(R.id.title);
				_title.setText(_cell.TitleId);
				_description = (TextView)resView.findViewById(R.id.description);
				_description.setText(a_Cell.DescriptionId);
				_icon = (ImageView)resView.findViewById(R.id.check);
				setChecked(_cell.Checked);
				addView(resView);
			} else {
				if (AppConfig.DEBUG)  Log.e( "MOBILEBACKUP", TAG + "CellView unable to inflate view"); //$NON-NLS-1$				
			}
		}
		
		/**
		 * Writes through to the shared Cell, so the state outlives this view. getView builds a
		 * fresh CellView on each call and reads Checked back from the cell.
		 */
		public void setChecked(boolean a_Checked) {
			_cell.Checked = a_Checked;
			if(_cell.Checked) {
				_icon.setImageResource(_cell.IconCheckedId);
			} else {
				_icon.setImageResource(_cell.IconUncheckedId);
			}
		}
		
		public boolean isChecked() {
			return _cell.Checked;
		}
		
		@Override
		public int getId() {
			return _cell.Id;
		}
	}

	public class ListAdapter extends BaseAdapter {
		private Context _context;
		private Cell[] _array;
		private CellView _checkedView;

		public ListAdapter(Context a_Context, Cell[] a_Cells) {
			_context = a_Context;
			_array = a_Cells;
		}

		@Override
		public int getCount() {
			return (_array == null) ? 0 : _array.length;
		}

		@Override
		public Object getItem(int a_Position) {
			return a_Position;
		}

		@Override
		public long getItemId(int a_Position) {
			return a_Position;
		}

		@Override
		public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {
			// Views are never recycled. The last checked view created becomes _checkedView.
			CellView view = new CellView(_context, a_Parent, _array[a_Position]);
			if(view.isChecked()) {
				_checkedView = view;
			}
			return view;
		}

		public void refresh() {
			notifyDataSetChanged();
		}
		
		/**
		 * With one cell, a tap flips its state and records the view as _checkedView, so the choice
		 * can be read back even when the cell started unchecked.
		 */
		public void checkView(CellView a_View) {
			if(getCount() == 1) {
				a_View.setChecked(!a_View.isChecked());
				_checkedView = a_View;
			} else {
				if(a_View != _checkedView) {
					_checkedView.setChecked(false);
					_checkedView.setChecked(true);
				}				
			}
		}
		
		/**
		 * With one cell, returns ID_ONCE_PER_DAY if it is checked and ID_NONE otherwise. With more
		 * cells, returns the checked cell's id, and 0 when no view is recorded. For example, an
		 * unchecked cell tapped once is set to true by checkView, so this returns 1.
		 */
		public int getCheckedViewId() {
			return (_checkedView == null) ? 0 : ((getCount() == 1) ? _checkedView.isChecked() ? ID_ONCE_PER_DAY : ID_NONE : _checkedView.getId());
		}
	}

	/**
	 * Holds the resource ids and the checked state for one option row. CellView changes Checked in
	 * place.
	 */
	public class Cell {
		public int Id;
		public int TitleId;
		public int DescriptionId;
		public int IconCheckedId;
		public int IconUncheckedId;
		public boolean Checked;

		public Cell(int a_Id, int a_TitleResId, int a_DescriptionResId, int a_IconCheckedResId, int a_IconUncheckedResId, boolean a_Checked) {
			Id = a_Id;
			TitleId = a_TitleResId;
			DescriptionId = a_DescriptionResId;
			IconCheckedId = a_IconCheckedResId;
			IconUncheckedId = a_IconUncheckedResId;
			Checked = a_Checked;
		}
	}
}
