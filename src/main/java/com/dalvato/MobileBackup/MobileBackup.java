package com.dalvato.MobileBackup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.service.MobileBackupSyncManager;
import com.dalvato.service.SyncEventReceiver;
import com.dalvato.service.impl.BSyncManager;
import com.dalvato.sync.MobileBackup2.R;
import com.dalvato.sync.client.connector.factory.BConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.CLIENTENUM;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.UIImportBroadcastReceiver;
import com.dalvato.widget.ImportProgressDialog;

/**
 * The launcher. Three panels, one shown at a time: the last sync with the buttons that back up now
 * and open the history; the running sync, followed through the service's broadcasts; a message
 * when the service cannot sync (blacklisted device, new SIM card, no network...). The options menu
 * opens the sync options.
 */
public class MobileBackup extends Activity implements SyncEventReceiver.ISyncEventListener, View.OnClickListener {
	private static final String TAG = "MobileBackup - "; //$NON-NLS-1$
	private static final int MENU_SETTINGS = 1;
	private SyncEventReceiver mSyncEventReceiver;

	/** The sync's states and the syncs that cannot start */
	private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context a_Context, Intent a_Intent) {
			if (BSyncManager.ACTION_SYNC_STATE.equals(a_Intent.getAction())) {
				showState(a_Intent);
			} else if (UIImportBroadcastReceiver.ACTION_SEND_COUNT.equals(a_Intent.getAction())) {
				// the first-use SIM import began: its progress until it ends
				ImportProgressDialog progress = new ImportProgressDialog(MobileBackup.this);
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progress.setMessage(getString(R.string.importingSimContacts));
				progress.ImportsetCount(a_Intent.getIntExtra(UIImportBroadcastReceiver.MSG_IMPORT_SEND_COUNT, 0));
				progress.show();
			} else {
				showLastSync();
				int message = getCannotRunMessage(a_Intent.getIntExtra(BSyncManager.SYNC_RET_ERROR, 0));
				if (message != 0) {
					showMessage(message);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mobilebackup);
		for (int id : new int[] { R.id.start_sync, R.id.status_button, R.id.wait_button_ok, R.id.wait_button_cancel, R.id.msg_button }) {
			findViewById(id).setOnClickListener(this);
		}
		mSyncEventReceiver = new SyncEventReceiver(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showLastSync();
		showPanel(R.id.main_screen);
		// AppStatus 2: the server blacklisted this device
		if (getSharedPreferences("SRVSettings", MODE_PRIVATE).getInt("AppStatus", -2) == 2) { //$NON-NLS-1$ //$NON-NLS-2$
			showMessage(R.string.msg_device_blacklisted);
		}
		IntentFilter filter = new IntentFilter(BSyncManager.ACTION_SYNC_STATE);
		filter.addAction(BSyncManager.ACTION_SYNC_CANNOT_START);
		if (AppConfig.LAUNCH_SIM_IMPORT) {
			filter.addAction(UIImportBroadcastReceiver.ACTION_SEND_COUNT);
		}
		registerReceiver(mStateReceiver, filter);
		mSyncEventReceiver.open();
		// Calls onSyncStarted at once when a sync is running
		mSyncEventReceiver.registerSyncListener(this);
	}

	@Override
	protected void onPause() {
		mSyncEventReceiver.close();
		unregisterReceiver(mStateReceiver);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu a_Menu) {
		a_Menu.add(0, MENU_SETTINGS, 0, R.string.menu_settings).setIcon(R.drawable.menu_settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem a_Item) {
		if (a_Item.getItemId() == MENU_SETTINGS) {
			startActivity(new Intent(this, SyncOptionsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(a_Item);
	}

	public void onClick(View a_View) {
		switch (a_View.getId()) {
			case R.id.start_sync:
				startBackup();
				break;
			case R.id.status_button:
				startActivity(new Intent(this, SyncHistoryListActivity.class));
				break;
			case R.id.wait_button_cancel:
				BSyncManager.stopSync(this, true);
				break;
			default: // wait_button_ok (the sync goes on) and msg_button
				showPanel(R.id.main_screen);
				break;
		}
	}

	/**
	 * Backs up the backup product's databases, each with its sync mode
	 */
	private void startBackup() {
		String[] names = getResources().getStringArray(R.array.databasesToBackup);
		int[] dbIds = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			dbIds[i] = BConnectorFactory.getDataBaseId(names[i]);
		}
		if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "startBackup"); //$NON-NLS-1$ //$NON-NLS-2$
		MobileBackupSyncManager.startSync(this, dbIds, getResources().getIntArray(R.array.databasesBackupSyncModes),
				false, false, BSyncManager.SYNC_TYPE_MANUAL, false);
	}

	public void onSyncStarted() {
		((TextView) findViewById(R.id.wait_label)).setText(R.string.sync_intializing);
		showPanel(R.id.wait_screen);
		((AnimationDrawable) ((ImageView) findViewById(R.id.wait_anim)).getDrawable()).start();
	}

	public void onSyncEnded(Context a_Context, Intent a_Intent) {
		((AnimationDrawable) ((ImageView) findViewById(R.id.wait_anim)).getDrawable()).stop();
		showLastSync();
		showPanel(R.id.main_screen);
		// 8206: the server blacklisted this device
		if (a_Intent.getIntExtra(BSyncManager.SYNC_RET_ERROR, 0) == 8206) {
			showMessage(R.string.msg_device_blacklisted);
		}
	}

	/**
	 * The wait panel's label for a sync state
	 */
	private void showState(Intent a_Intent) {
		String label;
		switch (a_Intent.getIntExtra(BSyncManager.SYNC_STATE, -1)) {
			case CLIENTENUM.SyncState.INITIALIZING:
				label = getString(R.string.sync_intializing);
				break;
			case CLIENTENUM.SyncState.CONNECTING:
				label = getString(R.string.sync_connecting);
				break;
			case CLIENTENUM.SyncState.AUTHENTICATING:
				label = getString(R.string.sync_authenticating);
				break;
			case CLIENTENUM.SyncState.SENDING_INFOS:
			case CLIENTENUM.SyncState.NUMBER_OF_CHANGES:
				label = getString(R.string.sync_checking_differences);
				break;
			case CLIENTENUM.SyncState.SENDING_NUMBER_OF_CHANGES:
				label = getString(R.string.sync_sending);
				break;
			case CLIENTENUM.SyncState.RECEIVING_NUMBER_OF_CHANGES:
				label = getString(R.string.sync_receiving);
				break;
			case CLIENTENUM.SyncState.SENDING_ITEMS:
				label = getString(R.string.sync_send_item, a_Intent.getLongExtra(BSyncManager.CURRENT_ITEM, 0));
				break;
			case CLIENTENUM.SyncState.RECEIVING_ITEMS:
				label = getString(R.string.sync_receive_item, a_Intent.getLongExtra(BSyncManager.CURRENT_ITEM, 0));
				break;
			case CLIENTENUM.SyncState.SUSPENDING:
				label = getString(R.string.sync_backup_suspending);
				break;
			case CLIENTENUM.SyncState.SUSPENDED:
				label = getString(R.string.sync_suspended);
				break;
			case CLIENTENUM.SyncState.FINALIZING:
				label = getString(R.string.sync_finalizing);
				break;
			case CLIENTENUM.SyncState.END:
				label = getString(R.string.sync_terminated);
				break;
			case CLIENTENUM.SyncState.RENEW_TOKEN:
				label = getString(R.string.sync_renew_token);
				break;
			default:
				return;
		}
		((TextView) findViewById(R.id.wait_label)).setText(label);
	}

	/**
	 * The last sync's date and status, or lastsync_never
	 */
	private void showLastSync() {
		SyncProvider.TVoxSyncHistory last = SyncProvider.loadHistory(this);
		TextView date = (TextView) findViewById(R.id.lastsync_date);
		TextView status = (TextView) findViewById(R.id.lastsync_status);
		if (last == null) {
			date.setText(R.string.lastsync_never);
			status.setText(null);
		} else {
			date.setText(SyncHistoryActivity.getFormattedDate(last.Date, this));
			status.setText(getStatusText(last.Error));
		}
	}

	/**
	 * The status text of a sync's error code (as in the sync history)
	 */
	private static int getStatusText(int a_Error) {
		switch (a_Error) {
			case 0:
				return R.string.lastsync_status_ok;
			case 8216:
				return R.string.lastsync_status_roaming;
			case 8217:
				return R.string.lastsync_status_wifi;
			case 8218:
				return R.string.lastsync_status_network_unavailable;
			case 8221:
				return R.string.lastsync_status_sim_swap_forbidden;
			case 8225:
				return R.string.lastsync_status_partial;
			case 8227:
				return R.string.lastsync_status_low_battery;
			default:
				return R.string.lastsync_status_ko;
		}
	}

	/**
	 * Why a sync cannot start, or 0 when the launcher has nothing to say
	 */
	private static int getCannotRunMessage(int a_Error) {
		switch (a_Error) {
			case 8216:
				return R.string.sync_cannotrun_networkroaming;
			case 8218:
				return R.string.sync_cannotrun_nonetworkavailable;
			case 8221:
				return R.string.sim_swap;
			case 8227:
				return R.string.sync_cannotrun_lowbattery;
			default:
				return 0;
		}
	}

	private void showMessage(int a_Message) {
		((TextView) findViewById(R.id.screen_msg)).setText(a_Message);
		showPanel(R.id.msg_screen);
	}

	private void showPanel(int a_Panel) {
		for (int id : new int[] { R.id.main_screen, R.id.wait_screen, R.id.msg_screen }) {
			findViewById(id).setVisibility(id == a_Panel ? View.VISIBLE : View.GONE);
		}
	}
}
