/*
 * Detects sudden drops in the accelerometer's X reading and reports them to one listener as
 * low-level and high-level events. open() gets the sensor service and registers for accelerometer
 * samples at UI rate. Each onSensorChanged compares the new X value with the previously stored one
 * and fires each level at most once per 2000 ms. close() unregisters, clears the listener and
 * drops the manager, so a later open() must run before samples flow again. getIntent only builds
 * an Intent carrying a level extra; nothing here sends it.
 */
package com.dalvato.service.impl;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.dalvato.app.AppConfig;

public class SensorAccelerometerManager implements SensorEventListener {
    private static final String TAG = "SensorAccelerometerManager - ";

    public static final String ACTION_ACCELEROMETER_LEVEL = "com.dalvato.on.sensoraccelerometer.level";

    public static final String INTENT_EXTRA_LEVEL = "Level";
    public static final int ACCELERATION_LEVEL_LOW = 0;
    public static final int ACCELERATION_LEVEL_HIGH = 1;


    /**
     * Default thresholds, compared against the floored drop in X. The setters below replace them
     * only with positive whole numbers.
     */
    private static final double ACCELERATION_LOW_LIMIT = 1.1;
    private static final double ACCELERATION_HIGH_LIMIT = 2.5;

    /**
     * Minimum gap in milliseconds between two events of the same level.
     */
    private static final int EVENT_DELAY = 2000;

    private final Context mContext; 
    private SensorAccelerometerEventListener mSensorAccelerometerEventListener = null;
    private SensorManager mSensorManager = null;
    
    private double miLowLimit = ACCELERATION_LOW_LIMIT;
    private double miHighLimit = ACCELERATION_HIGH_LIMIT;

    private int miEventLowDelay = EVENT_DELAY;
    private int miEventHighDelay = EVENT_DELAY;
    
    private float mxValue = 0;
    private float myValue = 0;
    private float mzValue = 0;

    /**
     * Last time each level fired. open() sets both to now, so neither level can fire during the
     * first 2000 ms after opening.
     */
    private long mEventLowSentTime = 0;
    private long mEventHighSentTime = 0;

    public SensorAccelerometerManager(Context a_Context) {
        if (AppConfig.VERBOSE) Log.d("MOBILEBACKUP_SRV", TAG + "constructor");

        mContext = a_Context;
    }

    public void open() {
        if (AppConfig.DEBUG) Log.d("MOBILEBACKUP_SRV", TAG + "open");

        // retrieve current time when opening the sensor
        mEventLowSentTime = System.currentTimeMillis();
        mEventHighSentTime = System.currentTimeMillis();
        
        if (mContext != null) {
            // retrieve sensor manager and register listener
            mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            // SENSOR_DELAY_UI asks for a moderate sample rate. If the device has no accelerometer,
            // getDefaultSensor returns null and no samples arrive.
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        } else {
            if (AppConfig.DEBUG) Log.e("MOBILEBACKUP_SRV", TAG + "open mContext null");
        }
    }

    public void close() {
        if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG + "close");

        if (mSensorManager != null) {
            // unregister listener from sensor
            mSensorManager.unregisterListener(this);
        } else {
            if (AppConfig.DEBUG) Log.e("MOBILEBACKUP_SRV", TAG + "close mContext null");
        }

        // unregister listener
        setEventListener(null);
        
        // Nulling the manager makes a second close() take the logging branch instead of
        // unregistering again.
        mSensorManager = null;
    }

    /**
     * Takes an int, so the limit becomes a whole number. For example, setLimitLow(2) means the
     * floored drop must be at least 3. Zero or negative values leave the current limit unchanged.
     */
    public void setLimitLow(int a_iLimitLow) {
        if (AppConfig.VERBOSE) Log.d("MOBILEBACKUP_SRV", TAG + "setLimitLow");

        if (a_iLimitLow > 0) {
            miLowLimit = a_iLimitLow;
        } else {
            if (AppConfig.VERBOSE) Log.e("MOBILEBACKUP_SRV", TAG + "setLimitLow bad value");
        }
    }

    public void setLimitHigh(int a_iLimitHigh) {
        if (AppConfig.VERBOSE) Log.d("MOBILEBACKUP_SRV", TAG + "setLimitHigh");

        if (a_iLimitHigh > 0) {
            miHighLimit = a_iLimitHigh;
        } else {
            if (AppConfig.VERBOSE) Log.e("MOBILEBACKUP_SRV", TAG + "setLimitHigh bad value");
        }
    }
    
    /**
     * A non-null listener resets the stored X, Y and Z to 0. The first sample after that is
     * measured against 0, so it fires only if X is below roughly -2.
     */
    public void setEventListener(SensorAccelerometerEventListener a_SensorAccelerometerEventListener) {
        mSensorAccelerometerEventListener = a_SensorAccelerometerEventListener;

        if (a_SensorAccelerometerEventListener != null) {
            resetFlag();
        }
    }

    public void resetFlag() {
        mxValue = 0;
        myValue = 0;
        mzValue = 0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing
        
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event != null) {
            // The difference is previous minus current, so only a decrease in X can trigger; a
            // rise gives a negative value.
            float iDiff = mxValue - event.values[0];

            // check the acceleration sensor value treatment method
            if (Math.floor(iDiff) > miLowLimit) {
                // trigger event
                if (mSensorAccelerometerEventListener != null) {
                    if (AppConfig.DEBUG) Log.w("MOBILEBACKUP_SRV", TAG + "onSensorChanged send sensorAccelerometerLevelLow");
                    // Both operands are whole milliseconds, so the floor does not change the
                    // value. It is just the elapsed time as a double.
                    double iDiffl = Math.floor(System.currentTimeMillis() - mEventLowSentTime);
                    if (iDiffl > miEventLowDelay) {
                        if (AppConfig.DEBUG) Log.w("MOBILEBACKUP_SRV", TAG + "onSensorChanged send sensorAccelerometerLevelLow iDiff " + iDiffl);
                        mEventLowSentTime = System.currentTimeMillis();
                        mSensorAccelerometerEventListener.sensorAccelerometerLevelLow();
                    }
                }
            }

            // This test is independent of the low test, so a drop large enough for high normally
            // sends low in the same sample too, each under its own throttle.
            if (Math.floor(iDiff) > miHighLimit) {
                // trigger event
                if (mSensorAccelerometerEventListener != null) {
                    if (AppConfig.DEBUG) Log.w("MOBILEBACKUP_SRV", TAG + "onSensorChanged send sensorAccelerometerLevelHigh");

                    double iDiffl = Math.floor(System.currentTimeMillis() - mEventHighSentTime);
                    if (iDiffl > miEventHighDelay) {
                        if (AppConfig.DEBUG) Log.w("MOBILEBACKUP_SRV", TAG + "onSensorChanged send sensorAccelerometerLevelHigh iDiff " + iDiffl);
                        mEventHighSentTime = System.currentTimeMillis();
                        mSensorAccelerometerEventListener.sensorAccelerometerLevelHigh();
                    }
                }
            }

            // memorize value
            mxValue = event.values[0];
            myValue = event.values[1];
            mzValue = event.values[2];
        }
    }

    /**
     * Callers put one of the ACCELERATION_LEVEL constants into the extra under INTENT_EXTRA_LEVEL.
     */
    public Intent getIntent(int a_iLevel) {
        Intent intent = new Intent(ACTION_ACCELEROMETER_LEVEL);
        intent.putExtra(INTENT_EXTRA_LEVEL, a_iLevel);

        return intent;
    }

    public interface SensorAccelerometerEventListener {
        void sensorAccelerometerLevelHigh();
        void sensorAccelerometerLevelLow();
    }
}
