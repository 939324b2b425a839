package com.dalvato.MobileBackup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.dalvato.app.service.MobileBackupSyncManager;
import com.dalvato.sync.MobileBackup2.R;

/**
 * Opened from the "first backup done" notification: OK hides that notification and closes.
 */
public class SyncNotificationActivity extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sync_notification);
		findViewById(R.id.okbutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View a_View) {
				MobileBackupSyncManager.hideFirstNotification(SyncNotificationActivity.this);
				finish();
			}
		});
	}
}
