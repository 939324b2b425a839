package com.dalvato.app.service;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.event.BEventsManager;

/**
 * The events component of the app: logs calls and SMS into the event table (SMS backup sends
 * them). It is its own INewEvent; its refresh dates are kept in the "EventSettings" preferences.
 * The app shows no event screen, so the import progress and UI callbacks only log.
 */
public class MobileBackupEventsManager extends BEventsManager implements BEventsManager.INewEvent {

	private static final String TAG = "MobileBackupEventsManager - ";

	@Override
	public INewEvent getManageNewEvent() {
		return this;
	}

	@Override
	public String getPreferredName() {
		return "EventSettings";
	}

	@Override
	public void onImportStart(int a_Max) {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", TAG + "onImportStart " + a_Max);
		}
	}

	@Override
	public void onImportInbox(int a_Total) {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", TAG + "onImportInbox " + a_Total);
		}
	}

	@Override
	public void onImportSent(int a_Total) {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", TAG + "onImportSent " + a_Total);
		}
	}

	@Override
	public void onProgress(int a_Unit) {
	}

	@Override
	public void onImportStep() {
	}

	@Override
	public void updateUI() {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", TAG + "updateUI");
		}
	}

	@Override
	public void increaseNumberofConversation(ContactHandle a_ContactHandle) {
	}

	@Override
	public void manageIncomingProcess(ContactHandle a_ContactHandle, String a_Msisdn) {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", TAG + "manageIncomingProcess " + a_Msisdn);
		}
	}
}
