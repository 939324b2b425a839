/*
 * Service that builds the app configuration from its resources, then runs the inherited service
 * creation.
 */
package com.dalvato.app.service;

import com.dalvato.app.AppConfig;
import com.dalvato.service.ServiceFactory;

public class MobileBackupService extends ServiceFactory {

	@Override
	public void onCreate() {
		new AppConfig(getResources());
		super.onCreate();
	}
}
