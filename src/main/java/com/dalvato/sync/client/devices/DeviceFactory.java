package com.dalvato.sync.client.devices;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.devices.android.AndroidDevice;
import com.dalvato.sync.client.engine.engineclient.IDevice;

/**
 * Create the represention of the device.
 *
 */
public class DeviceFactory {
    private static IDevice _device = null;
    private static Context _context = null;
    private static String _productName = null;
    private static final String TAG = "DeviceFactory - ";

    /**
     * Define the context.
     *
     * @param a_Context
     *            the context.
     * @param a_ProductName
     *            the product name
     */
    public static void setContext(Object a_Context, String a_ProductName) {
        _context = (Context) a_Context;
        _productName = a_ProductName;
    }

    /**
     * Create the representation of the phone.
     *
     * @return The representation of the phone.
     */
    private static IDevice createInstance() {
        // Reached only from getInstance, which has already checked that _device is null and
        // _context is set.
        if (_device == null) {
            _device = new AndroidDevice(_context, _productName);
        }

        return _device;
    }

    /**
     * Create the singleton representation of the phone.
     *
     * @return The representation of the phone.
     */
    public static IDevice getInstance() {
        // Builds the device only once a context has been set, and returns null before that. The
        // context and product name are then dropped, so later setContext calls do not change the
        // cached device.
        if (_device == null && _context != null) {
            if (AppConfig.DEBUG) {
                Log.d("MOBILEBACKUP_SRV", TAG + "getInstance createInstance");
            }
            _device = createInstance();

            _context = null;
            _productName = null;
        }
        return _device;
    }
}
