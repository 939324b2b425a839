package com.dalvato.app;

import android.content.Intent;
import android.util.Log;

import com.dalvato.app.service.IRemoteMobilebackupService;
import com.dalvato.widget.ApplicationEx;

public class ApplicationMobileBackup extends ApplicationEx {
  
  private static final String TAG = "ApplicationMobileBackup - ";
  
  //---------------------------------------------------------------------------
  //  onCreate
  //---------------------------------------------------------------------------
  @Override
  public void onCreate() {
    // DEBUG still has its compiled-in default here, because the config file is read below.
    if (AppConfig.DEBUG) {
      Log.v(AppConfig.TAG_APP, TAG + "onCreate:");
    }
    super.onCreate();
    // Loads the configuration into AppConfig's static fields
    new AppConfig(getResources());
    
    // The service is started after AppConfig is loaded, so it reads the parsed settings. The
    // intent's action is the interface's class name, resolved in this package (manifest filter).
    startService(new Intent(IRemoteMobilebackupService.class.getName()).setPackage(getPackageName()));
    
  }

  //---------------------------------------------------------------------------
  //  onTerminate
  //---------------------------------------------------------------------------
  @Override
  public void onTerminate() {
    if(AppConfig.DEBUG) {
      Log.v(AppConfig.TAG_APP, TAG + "onTerminate:");
    }
    super.onTerminate();
  }
}
