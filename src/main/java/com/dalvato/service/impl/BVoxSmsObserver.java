package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ShareObject;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

import java.util.List;
import java.util.Map;

public abstract class BVoxSmsObserver extends
BroadcastReceiver implements IServiceComponent {
    
    private static final String TAG = "BVoxSmsObserver - ";
    
    protected static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";

    protected static final String ACTION2 = "android.provider.telephony.SMS_RECEIVED";

    protected static final String ACTION3 = "android.intent.action.DATA_SMS_RECEIVED";

    private static final Uri SMS_INBOX_URI = Uri
    .parse("content://sms/inbox");
    
    private static final Uri SMS_URI = Uri.parse("content://sms");

    private static final String[] PROJECTIONS = { "_id", "body" };
    
    protected String mSmsPort = null;
    
    public Context mContext;

    private BVoxSmsParser mVoxSmsParser;

    private BSyncManager.SyncShareObject mSyncManager;

    private String[] mSmsBody;

    private int mSmsBodyNb;

    // /////// IServiceComponent ///////////

    @Override
    public void onCreate(IServiceManager serviceManager,
            Map<String, String> configParams,
            Map<String, ShareObject> a_ShareObjects) {
        mContext = serviceManager.getContext();
        
        mSmsPort = configParams.get("SmsPort");
        
        mSyncManager = (BSyncManager.SyncShareObject) a_ShareObjects.get("SyncShareObject");
        
        registerContentObserver();
    }

    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
        //nothing to do
    }
    
    @Override
    public void onDestroy() {
        close();
    }    

    @Override
    public ShareObject getShareObject() {
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }    
    
    @Override
    public List<IDatabaseComponent> getDatabaseComponents() {
        return null;
    }
    
    @Override
    public void onStart(Bundle a_Params) {
        // nothing to do
    }

    @Override
    public boolean isStarted() {
        return true;
    }


    protected void registerContentObserver() {
               
        IntentFilter smsIntent = new IntentFilter(ACTION);
        smsIntent.addAction(ACTION2);
        smsIntent.addAction(ACTION3);

        
        if (null != mSmsPort) {
            smsIntent.addDataAuthority("localhost", mSmsPort);  
            smsIntent.addDataScheme("sms") ;

        }
        mContext.registerReceiver(this, smsIntent);
        

    }
    

    protected void unregisterContentObserver() {

        mContext.unregisterReceiver(this);

    }

    public void close() {
        unregisterContentObserver();
    }

    
    @Override
    public void onReceive(Context a_Context, Intent a_Intent) {
        if (AppConfig.DEBUG) {
            Log.v("MOBILEBACKUP_SRV", "SmsObserver - onReceive ="
                + a_Intent.describeContents());
        }
        
        if (AppConfig.DEBUG) {
            Log.v("MOBILEBACKUP_SRV", "SmsObserver - a_Intent.getAction() ="
                + a_Intent.getAction());
        }        
        
        mSmsBodyNb = 0;
        
        if ( (a_Intent.getAction().equalsIgnoreCase(ACTION)) ||
             (a_Intent.getAction().equalsIgnoreCase(ACTION2)) ||
             (a_Intent.getAction().equalsIgnoreCase(ACTION3)) )
        {                        
        
            Bundle bundle = a_Intent.getExtras();
            SmsMessage[] msgs = null;
            
            if (bundle != null) {
                Object[] pdus = (Object[]) bundle.get("pdus");
                msgs = new SmsMessage[pdus.length];
                mSmsBody = new String[pdus.length];
                
                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    
                    //parse sms and process data
                    mVoxSmsParser = new BVoxSmsParser();
                    
                    try {
                        mVoxSmsParser.parse(msgs[i].getMessageBody());
                    } catch (java.lang.StringIndexOutOfBoundsException e) {
                        if (AppConfig.DEBUG) {
                            Log.v("MOBILEBACKUP_SRV", "SmsObserver - parse exception " + e);
                        }
                    }
                    
                    if (mVoxSmsParser.mIsVoxSms == true)
                    {
                        //abort broadcast
                        abortBroadcast();
                        
                        //Switch on message type
                        switch(mVoxSmsParser.mMessageType)
                        {
                        //Configuring SMS
                        case 0:
                            
                            //account info
                            if ((null != mVoxSmsParser.mLogin) ||
                                (null != mVoxSmsParser.mPassword) ||
                                (null != mVoxSmsParser.mUrl) ||
                                (-1 != mVoxSmsParser.mRoaming))
                            {
                                saveAccountSettings(mVoxSmsParser.mLogin,
                                                    mVoxSmsParser.mPassword,
                                                    mVoxSmsParser.mUrl,
                                                    mVoxSmsParser.mRoaming);
                            }
                            
                            
                            //Schedule settings    
                            if ((-1 != mVoxSmsParser.mScheduleType) ||
                                (-1 != mVoxSmsParser.mScheduleDayOfWeek) ||
                                (-1 != mVoxSmsParser.mScheduleDayOfMonth))
                            {
                                saveScheduleSettings(mVoxSmsParser.mScheduleType,
                                                     mVoxSmsParser.mScheduleDayOfWeek,
                                                     mVoxSmsParser.mScheduleDayOfMonth);
                            }
                            
                            //Auto sync settings
                            if ((null != mVoxSmsParser.mAutoSyncAddDbs) ||
                                (null != mVoxSmsParser.mAutoSyncRemoveDbs))
                            {
                                saveAutoSyncDBs(mVoxSmsParser.mAutoSyncAddDbs,
                                                mVoxSmsParser.mAutoSyncRemoveDbs);
                            }                            
                            break;
                            
                        case 1:
                            //Launching sync
                            if (mVoxSmsParser.mConnectorSyncSize > 0)
                            {
                                launchSync(mVoxSmsParser.mConnectorSync);
                            }
                            break;
                            
                        case 3:
                            // Stimulation
                            launchStimulation(mVoxSmsParser.mStimulationType,
                                              mVoxSmsParser.mDbIds);
                            break;
                            
                        default:
                            break;
                            
                        }
                        
                        //Save sms body for further delete
                        mSmsBody[mSmsBodyNb] = msgs[i].getMessageBody();
                        mSmsBodyNb++;
                        
                    }
                }
                
                //Delete vox sms if any
                           
                int retry = 0;
                //Launching SMS delete
                int deletedSmsItem = 0;
                //Launch delete until retry number is greater than 5 
                // or all SMS are deleted
                while ((retry < 5) && (deletedSmsItem < mSmsBodyNb))
                {
                    //delete message from inbox
                    deletedSmsItem = deleteSMS();
                    
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    
                    retry++;
                    
                    if (AppConfig.DEBUG) {
                        Log.v("MOBILEBACKUP_SRV", "Launch deleteSMS retry " 
                                        + retry 
                                        + " sms is in inbox now");
                    }
                    
                    //commit delete
                    deletedSmsItem += deleteSMS();
                    
                    if (AppConfig.DEBUG) {
                        Log.v("MOBILEBACKUP_SRV", "delete item number = " 
                                     + deletedSmsItem);
                    }

                }             
                
            }
        }
    }


    
	protected void saveAccountSettings(String a_Login, 
	                                   String a_Password, 
                                       String a_Url, 
                                       int a_Roaming) {
        TVoxSyncAccount syncAccountData = TVoxSyncAccount.getDefault(mContext, 0);
        
        // existing account : update first record
        if (syncAccountData != null) {
              
            // new login
            if ( a_Login != null) {
                syncAccountData.Username = a_Login;
            }
            
            // new password
            if ( a_Password != null) {
                syncAccountData.Password= a_Password;
            }
            
            // new url
            if ( a_Url != null) {
                syncAccountData.SyncServerUrl = a_Url;
            }
            
            // new roaming
            if ( a_Roaming != -1) {
                syncAccountData.SyncWhileRoaming = (a_Roaming == 3);
            }
            
            syncAccountData.save(mContext);
        }
        // no existing account : create new one 
        else {
            // missing server settings are taken from the sync manager
            TVoxSyncAccount syncAccountDataFromConf = new TVoxSyncAccount(a_Login, // login
                                                                            a_Password, // password
                                                                            a_Url != null ? a_Url : mSyncManager.getSyncServerUrlEx(), // url
                                                                            null,
                                                                            mSyncManager.getServiceStatusServerUrlEx(), 
                                                                            mSyncManager.getContactDBNameEx(),
                                                                            a_Roaming != -1 ? (a_Roaming == 3) : false,
                                                                            true,
                                                                            false);
                                                                            
            syncAccountDataFromConf.create(mContext);
        }
    }
    

    
    // delete sms from inbox
    private int deleteSMS() {

        // initialize number of deleted itemss
        int nbDeletedItems = 0;

        int nbDeleted = 0;

        long id = 0;

        if (AppConfig.DEBUG) {
            Log.v("MOBILEBACKUP_SRV", "SmsObserver - deleteSMS");
        }

        for (int index = 0; index < mSmsBodyNb; index++) {

            Cursor cur = mContext.getContentResolver().query(
                    SMS_INBOX_URI,
                    PROJECTIONS,
                    "read=0",
                    null,
                    "date DESC");

            if ((null != cur) && cur.moveToFirst()) {

                do {

                    String body = cur.getString(1);

                    if (body.equals(mSmsBody[index])) {

                        id = cur.getLong(0);

                        cur.close();

                        // delete sms
                        nbDeleted = mContext.getContentResolver().delete(
                                     ContentUris.withAppendedId(SMS_URI, id),
                                     null,null);
                        
                        nbDeletedItems += nbDeleted;
                        
                        if (AppConfig.DEBUG) {
                            Log.v("MOBILEBACKUP_SRV", "SmsObserver - deleteSMS ; " + 
                                                              "nbDeleted = " + nbDeleted);
                        }

                        break;
                    }
                } while (cur.moveToNext());

            }

            if ((null != cur) && !cur.isClosed()) {
                cur.close();
            }

        }

        return nbDeletedItems;

    }
    
    protected abstract void saveAutoSyncDBs(int[] a_Add, int[] a_Remove);

    protected abstract void saveScheduleSettings(int a_Type, int a_DayOfWeek, int a_DayOfMonth);

    protected abstract void launchStimulation(int a_Type, int a_DbIds);

    protected abstract void launchSync(BVoxSmsParser.BConnectorSync[] a_ConnectorSync);
    
}
