/*
 * A non-cancelable-by-back progress dialog that tracks an import run through IImportUIListener
 * callbacks. The constructor creates a UIImportBroadcastReceiver with this dialog as its listener,
 * and startServiceAndImport starts the "SimManager" service. The count callback either sets the
 * maximum or cancels when there is nothing to import. Increments add to a running total that a
 * posted Runnable applies to the bar, and the end callback closes the receiver and dismisses.
 */
package com.dalvato.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.ServiceFactory;
import com.dalvato.tools.BImportAbstract;
import com.dalvato.tools.UIImportBroadcastReceiver;

public class ImportProgressDialog extends ProgressDialog implements BImportAbstract.IImportUIListener {
    
    private static final String TAG = "ImportProgressDialog - ";

    private UIImportBroadcastReceiver mImportBroadcastReceiver = null;
    private Context mContext;
    /**
     * Bound to the looper of the thread that constructs the dialog, so posted updates run there.
     */
    private Handler mHandler = new Handler();
    /**
     * Running total of all increments; the bar shows only its latest value.
     */
    private int miCurrentProgression = 0;

    public ImportProgressDialog(Context context) {
        super(context);

        mContext = context;
        mImportBroadcastReceiver = new UIImportBroadcastReceiver(mContext, this);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // IImportUIListener Members
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void ImportsetItemName(String sItemName) {

    }
    @Override
    public void ImportEnd(int iResultCode) {
        // The receiver is closed before dismissing so no further callbacks reach a closed dialog.
        mImportBroadcastReceiver.close();
        dismiss();
    }

    @Override
    public void ImportIncrementProgressBy(int iIncrement) {
        miCurrentProgression += iIncrement;
        // setProgress runs through the Handler rather than directly, and it reads the total when
        // it runs, so several quick increments may show as one update.
        mHandler.post(mUpdateProgressBar);
    }

    @Override
    public void ImportsetCount(int iMaxCount) {
        // A count of zero or less means nothing to import, so the dialog is cancelled instead of
        // showing an empty bar.
        if (iMaxCount <= 0) {
            cancel();
        } else {
            setMax(iMaxCount);
        }
    }

    @Override
    public void ImportStep() {

    }

    @Override
    public void ImportsetText(int aResId) {
    
    }

    @Override
    public void onBackPressed() {
        // do nothing, back is disabled
    }

    public void startServiceAndImport() {

        if (AppConfig.DEBUG)
            Log.d("MOBILEBACKUP", TAG + "startServiceAndImport");

        // Launch Import intent
        ServiceFactory.startService(mContext, "SimManager", null);
    }

    private void stopImportation() {
        if (AppConfig.DEBUG)
            Log.d("MOBILEBACKUP", TAG + "stopImportation");

        mContext.sendBroadcast(new Intent(
                "com.dalvato.mobilebackup.SimManager.action.importclose"));
    }

    private final Runnable mUpdateProgressBar = new Runnable() {
      public void run()
      {
          // A negative total is never shown, so the bar keeps its last value.
          if (miCurrentProgression >= 0) {
              setProgress(miCurrentProgression);
          }
      }
    };
}
