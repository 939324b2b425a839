/*
 * Application subclass that loads and parses a ContactAccountParserConfig at process start and
 * hands it out through a getter.
 */
package com.dalvato.widget;

import android.app.Application;
import android.util.Log;

import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;

public class ApplicationEx extends Application {
    private static final String    TAG            = "ApplicationEx - ";

    private ContactAccountParserConfig mContactAccountConfig;

    @Override
    public void onCreate()
    {
        if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "onCreate:");

        mContactAccountConfig = new ContactAccountParserConfig();
        mContactAccountConfig.loadAndParse(this);
        
    }

    @Override
    public void onTerminate()
    {
        if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "onTerminate:");
    }
    
    public ContactAccountParserConfig getContactAccountParserConfig() {
        // load the config again if it is not available
        if (mContactAccountConfig == null) {
            mContactAccountConfig = new ContactAccountParserConfig();
            mContactAccountConfig.loadAndParse(this);
        }       
        return mContactAccountConfig;
    }
}
