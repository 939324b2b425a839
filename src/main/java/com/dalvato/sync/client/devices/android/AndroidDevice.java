/*
 * Describes the running Android device to the sync engine, gathering most facts once in the
 * constructor. There it reads the telephony service for the device id, builds a device key from
 * the brand, the product and the given product name, and turns the default display size into a
 * platform name. The IMEI is filled in by the constructor and filled in again by getImei for as
 * long as it is still empty. Most other IDevice queries return fixed answers, and a few depend
 * only on whether a Java system property is present.
 */
package com.dalvato.sync.client.devices.android;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.IDevice;
import com.dalvato.utils.BSyncDBLogger;

public class AndroidDevice implements IDevice {

    /**
     * Put in front of the telephony device id, so an id "1234" is stored as "IMEI.V:1234".
     */
    private static final String IMEI_PREFIX = "IMEI.V:";

    /**
     * Set in the constructor before setImei runs; setImei only logs when it is null.
     */
    private TelephonyManager _manager;
    /**
     * Stays null on an emulator, or while the device id is empty, so each getImei call tries
     * again.
     */
    private String _imei;
    /**
     * Set once in the constructor and returned by both getFullModelName and getDeviceKey.
     */
    private String _deviceKey;

    /** The screen width. */
    protected int _screenWidth;
    /** The screen height. */
    protected int _screenHeight;

    /** The icon width. */
    protected int _iconWidth;
    /** The icon height. */
    protected int _iconHeight;

    /**
     * These capability fields are not set in this class, so their getters return Java defaults (0
     * or false) unless a subclass assigns them.
     */
    protected int _advWidth;
    protected int _advHeight;
    protected boolean _playerSupportJpeg;
    protected boolean _transparentPixels;
    protected boolean _supportSprite;

    protected String _photoPathOnPhone;
    protected String _videoPathOnPhone;
    protected String _audioPathOnPhone;
    protected String _photoPathOnMemoryCard;
    protected String _videoPathOnMemoryCard;
    protected String _audioPathOnMemoryCard;

    // Android
    private Context mContext;
    /**
     * Key codes returned by the getSoftKey methods; isSoftKey accepts only the left and right
     * codes.
     */
    private static final int NATIVE_SOFTKEY_RIGHT = -7;
    private static final int NATIVE_SOFTKEY_LEFT = -6;
    private static final int NATIVE_SOFTKEY_MIDDLE = -5;
    /**
     * Evaluates to 20000 and is returned unchanged by getMaxFileSizeForResizing.
     */
    private static final int MAX_FILE_SIZE_FOR_RESIZING = 20 * 1000;
    private String _plateformName;

    /**
     * Create the object..
     */
    public AndroidDevice(Context a_Context, String a_ProductName) {

        mContext = a_Context;

        // Imei
        _manager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Keeps the piece after the first slash, so "12/34/56" gives "34"; a null version or one
        // without a slash leaves it empty.
        String sdkVersion = "";
        String swv = _manager.getDeviceSoftwareVersion();
        if (swv != null) {
            String[] temp = swv.split("/");
            if (temp != null) {
                if (temp.length > 1) {
                    sdkVersion = temp[1];
                }
            }
        }
        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP_SRV", "AndroidDevice - deviceId = "
                    + _manager.getDeviceId());
        }
        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP_SRV", "AndroidDevice - deviceSoftwareVersion = "
                    + _manager.getDeviceSoftwareVersion());
        }
        // Must come after the telephony manager is stored, because setImei reads it.
        setImei();

        // Both values are lowercased with '.', ' ' and '-' turned into '_', so the key parts hold
        // no dots of their own.
        String man = filter(android.os.Build.BRAND);
        String model = filter(android.os.Build.PRODUCT);

        // Build model name
        if (man == null) {
            man = "unknown";
        } else if (man.equals("tmobile")) {
            man = "t-mobile";
        }

        if (model == null) {
            model = "unknown";
        }

        // For example, brand "My Brand", product "x-1" and product name "App" give
        // "my_brand.x_1.App"; the product name is not filtered.
        _deviceKey = man + "." + model + "." + a_ProductName;

        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP_SRV", "SYNC - DeviceKey = " + _deviceKey);
        }
        WindowManager winManager = (WindowManager) a_Context
                .getSystemService(Context.WINDOW_SERVICE);

        // Read once here, so the screen getters and the platform name keep the size the display
        // had at construction.
        _screenWidth = winManager.getDefaultDisplay().getWidth();
        _screenHeight = winManager.getDefaultDisplay().getHeight();

        // For example, release "4.0.3" on a 480x800 display gives "ANDROID_V403_480x800".
        _plateformName = "ANDROID_V"
                + android.os.Build.VERSION.RELEASE.replace(".", "") + "_"
                + _screenWidth + "x" + _screenHeight;

    }

    /**
     * Null passes through as null, which the constructor then turns into "unknown".
     */
    private String filter(String a_Value) {
        return a_Value == null ? null : a_Value.replace('.', '_')
                .replace(' ', '_').replace('-', '_').toLowerCase();
    }

    @Override
    public boolean isEmulator() {
        // True only for a model of "google_sdk" or "sdk" in any case; a null model gives false.
        return (android.os.Build.MODEL != null && (android.os.Build.MODEL
                .equalsIgnoreCase("google_sdk") || android.os.Build.MODEL
                .equalsIgnoreCase("sdk")));
    }

    /**
     * Imei is composed as IMEI.V:[imei].
     */
    private void setImei() {
        if (_manager != null) {
            // Leaves an IMEI that is already set untouched, and on an emulator never asks for the
            // device id.
            if (TextUtils.isEmpty(_imei) && !isEmulator()) {

                String sImei = _manager.getDeviceId();
                // An empty id leaves _imei null, so the next getImei call retries.
                if (!TextUtils.isEmpty(sImei)) {
                    _imei = IMEI_PREFIX + sImei;
                }
            }
        } else if (AppConfig.DEBUG) {
            BSyncDBLogger.debug("setImei FAILED _manager null");
        }

    }

    @Override
    public String getImei() {
        // Retries the lookup on every call while empty; on an emulator the result stays null.
        if (TextUtils.isEmpty(_imei)) {
            setImei();
        }
        return _imei;
    }

    /**
     * The key model.
     *
     * @return the key model.
     */
    @Override
    public String getFullModelName() {
        return _deviceKey;
    }

    @Override
    public String getSoftwareManufacturer() {
        return "Dalvato";
    }

    @Override
    public String getSoftwareVersion() {
        return android.os.Build.FINGERPRINT;
    }

    @Override
    public String getOEM() {
        return android.os.Build.PRODUCT;
    }

    @Override
    public String getPhotoPathOnPhone() {
        return checkAndReturnValidPath(System.getProperty("fileconn.dir.photos"));
    }

    @Override
    public String getVideoPathOnPhone() {
        return checkAndReturnValidPath(System.getProperty("fileconn.dir.videos"));
    }

    @Override
    public String getAudioPathOnPhone() {
        return checkAndReturnValidPath(System.getProperty("fileconn.dir.music"));
    }

    @Override
    public String getPhotoPathOnMemoryCard() {
        // All three memory-card getters pass the same property to the same check.
        return checkAndReturnValidPath(getMemoryCardSystemProperty());
    }

    @Override
    public String getVideoPathOnMemoryCard() {
        return checkAndReturnValidPath(getMemoryCardSystemProperty());
    }

    @Override
    public String getAudioPathOnMemoryCard() {
        return checkAndReturnValidPath(getMemoryCardSystemProperty());
    }

    @Override
    public String getRestorePhotoPathOnPhone() {
        return null;
    }

    @Override
    public String getRestoreVideoPathOnPhone() {
        return null;
    }

    @Override
    public String getRestorePhotoPathOnMemoryCard() {
        return null;
    }

    @Override
    public String getRestoreVideoPathOnMemoryCard() {
        return null;
    }

    protected String getMemoryCardSystemProperty() {
        return System.getProperty("fileconn.dir.memorycard");
    }

    @Override
    public String[] getPhotoFileExtensions() {
        return new String[] { "jpg", "jpeg", "gif", "png" };
    }

    @Override
    public String[] getVideoFileExtensions() {
        return new String[] { "3gp" };
    }

    @Override
    public String[] getAudioFileExtensions() {
        return new String[] { "mp3", "mid", "midi" };
    }

    @Override
    public boolean supportContactsOnSim() {
        return false;
    }

    @Override
    public String getDeviceKey() {
        return _deviceKey;
    }

    @Override
    public String getManufacturer() {
        // everything in getFullModelName
        return null;
    }

    @Override
    public String getModel() {
        // everything in getFullModelName
        return null;
    }

    @Override
    public boolean supportsPimApi() {
        // Only whether the property exists matters; its value is ignored.
        return System.getProperty("microedition.pim.version") != null;
    }

    @Override
    public boolean supportsWmaApi() {
        return System.getProperty("wireless.messaging.sms.smsc") != null;
    }

    @Override
    public boolean isApplicationCompliant() {
        // Needs both properties to be present.
        return supportsPimApi() && supportsWmaApi();
    }

    @Override
    public boolean supportsMultipleEventDatabase() {
        return false;
    }

    @Override
    public int getDefaultEventDatabaseType() {
        return 0;
    }

    @Override
    public String getDefaultEventDatabaseName(String[] a_PimListNames) {
        String defaultEventDatabaseName = "";
        // Gives "" for a null or empty array, otherwise the first list name.
        if (a_PimListNames != null && a_PimListNames.length > 0) {
            defaultEventDatabaseName = a_PimListNames[0];
        }
        return defaultEventDatabaseName;
    }

    @Override
    public String getEventDatabaseName(int a_EventDatabaseType,
            String[] a_PimListNames) {
        // The type argument is ignored and the first list name is always chosen.
        return a_PimListNames[0];
    }

    @Override
    public String[] getSupportedEventDatabases(String[] a_PimListNames) {
        // Returns the same array that was passed in.
        return a_PimListNames;
    }

    @Override
    public int getEventDatabaseTypeByName(String a_EventDatabaseName,
            String[] a_PimListNames) {
        return 0;
    }

    @Override
    public boolean supportsApplicationLaunchOnPhoneStartup() {
        return false;
    }

    @Override
    public int getDefaultFileDatabaseType() {
        return 0;
    }

    @Override
    public int getDefaultContactDatabaseType() {
        return 0;
    }

    @Override
    public int getDefaultTaskDatabaseType() {
        return 0;
    }

    protected String checkAndReturnValidPath(String a_FilePath) {
        return null;
    }

    public int[] getFieldsNotUpdatable(int a_DatabaseType) {
        return null;
    }

    public boolean checkHaveOneItemBeforeUpdate(int a_DatabaseType) {
        return false;
    }

    @Override
    public boolean isAuthorizedPermission(int a_CheckPermissionValue) {
        // Only the value 1 counts as authorized.
        return (1 == a_CheckPermissionValue);
    }

    @Override
    public int getPlatform() {
        return 0;
    }

    @Override
    public int getSupportedDatabases() {
        return 0;
    }

    @Override
    public boolean supportsOnlyLocalTime() {
        return false;
    }

    @Override
    public boolean supportsOnlyGmtTime() {
        return false;
    }

    @Override
    public int getSreenWidth() {
        return _screenWidth;
    }

    @Override
    public int getSreenHeight() {
        return _screenHeight;
    }

    @Override
    public int getIconWidth() {
        return _iconWidth;
    }

    @Override
    public int getIconHeight() {
        return _iconHeight;
    }

    @Override
    public void setIconSize(int a_Width, int a_Height) {
        this._iconWidth = a_Width;
        this._iconHeight = a_Height;
    }

    @Override
    public int getAdvWidth() {
        return _advWidth;
    }

    @Override
    public int getAdvHeight() {
        return _advHeight;
    }

    @Override
    public int getMaxFileSizeForResizing() {
        return MAX_FILE_SIZE_FOR_RESIZING;
    }

    @Override
    public boolean isPlayerSupportJpeg() {
        return _playerSupportJpeg;
    }

    @Override
    public boolean supportTransparentPixels() {
        return _transparentPixels;
    }

    @Override
    public boolean supportSprite() {
        return _supportSprite;
    }

    @Override
    public int getSoftKeyLeft() {
        return NATIVE_SOFTKEY_LEFT;
    }

    @Override
    public int getSoftKeyRight() {
        return NATIVE_SOFTKEY_RIGHT;
    }

    @Override
    public int getSoftKeyMiddle() {
        return NATIVE_SOFTKEY_MIDDLE;
    }

    @Override
    public boolean isSoftKey(int a_KeyCode) {
        // The middle key code (-5) does not count as a soft key here.
        return (a_KeyCode == getSoftKeyLeft() || a_KeyCode == getSoftKeyRight());
    }

    @Override
    public boolean supportMinimize() {
        return false;
    }

    /** @return "ANDROID_V" + release without dots + "_" + screen width + "x" + screen height */
    @Override
    public String getPlateformName() {
        return _plateformName;
    }

    @Override
    public int getFeaturePack() {
        return -1;
    }

    @Override
    public boolean supportsRoamingProperty() {
        return false;
    }

    @Override
    public boolean isRoaming() {
        return false;
    }

    @Override
    public int getMan() {
        return 0;
    }

    @Override
    public boolean supportsSnapshot() {
        return false;
    }

    @Override
    public boolean supportsCamera() {
        return false;
    }

    @Override
    public boolean supportsVideoPreview() {
        return false;
    }

    @Override
    public boolean useMediaLocator() {
        return true;
    }
}
