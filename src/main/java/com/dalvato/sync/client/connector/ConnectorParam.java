/*
 * Keeps one process-wide flag that says whether device info must be exchanged, and stores it as a
 * boolean in a private preferences file. The single instance reads the flag from storage only on
 * the first getInstance call. forceDevInfExchange and resetDevInfExchange change the in-memory
 * value and then write it back through writeSetting, so memory and storage match whenever a
 * Context is given.
 */
package com.dalvato.sync.client.connector;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Persisted connector settings (device info exchange flag)
 */
public class ConnectorParam {
    private static final String PREFS_DEV_INF = "exchangeDevInf";
    private static final String CONNECTOR_PARAMS_PREFS_NAME = "connectorPrams";
    private static final String TAG = "ConnectorParam - ";
    /**
     * Created lazily by getInstance, and only the Context of that first call decides the loaded
     * value. If that Context is null, the flag starts false and later calls never reload it.
     */
    private static ConnectorParam mConnectorParams = null;
    private boolean mExchangeDevInf;

    /**
     * Returns the single instance, loading the stored setting on first call
     *
     * @param a_Context application context
     * @return the connector parameters
     */
    public static ConnectorParam getInstance(Object a_Context) {
        if (mConnectorParams == null) {
            mConnectorParams = new ConnectorParam();
            if ( a_Context != null && a_Context instanceof Context) {
                Context lContext = (Context) a_Context;
                SharedPreferences lPrefs = lContext.getSharedPreferences(CONNECTOR_PARAMS_PREFS_NAME, Context.MODE_PRIVATE);
                mConnectorParams.mExchangeDevInf = lPrefs.getBoolean(PREFS_DEV_INF, false);
            }
            else
            if (AppConfig.DEBUG)
                Log.d("MOBILEBACKUP_SRV", TAG+"getInstance - context is null");
        }

        return mConnectorParams;
    }

    public void forceDevInfExchange(Object a_Context)
    {
        mExchangeDevInf = true;
        // a_Context must be a Context or null, because the cast throws otherwise; with null the
        // flag changes only in memory.
        writeSetting((Context) a_Context,mExchangeDevInf);
    }

    public boolean needDevInfExchange() {
        return mExchangeDevInf;
    }

    public void resetDevInfExchange(Object a_Context) {
        // Writes only on a change from true to false, so repeated resets never touch storage.
        if ( mExchangeDevInf ) {
            mExchangeDevInf = false;
            writeSetting((Context) a_Context,mExchangeDevInf);
        }
    }
    /**
     * Write setting in non-volatile memory
     *
     * @param a_Context application context
     */
    private synchronized void writeSetting(Object a_Context, boolean a_ExchangeDevInf) {
        if ( a_Context != null &&  a_Context instanceof Context )
        {
            Context lContext = (Context) a_Context;
            SharedPreferences lPrefs = lContext.getSharedPreferences(CONNECTOR_PARAMS_PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor lEditor = lPrefs.edit();

            lEditor.putBoolean(PREFS_DEV_INF, a_ExchangeDevInf);
            lEditor.commit();
        }
        else
        if (AppConfig.DEBUG)
            Log.d("MOBILEBACKUP_SRV", TAG+"writeSetting - context is null");

    }
}
