package com.dalvato.sync.client.engine.engineclient;

/**
 * This interface describes low level differences between devices.
 *
 */
public interface IDevice {

  // Define some main constants
  /** Static unknown man value. */
  public static final int MANUFACTURER_UNKNOWN = 0;
  /** Series 40 manufacturer value */
  public static final int MANUFACTURER_S40 = 1;
  /** Series 60 manufacturer value */
  public static final int MANUFACTURER_S60 = 2;
  /** Sony Ericsson manufacturer value */
  public static final int MANUFACTURER_SE = 3;

  /** Static unknown platform name. */
  public static final int PLATFORM_UNKNOWN = 0;

  /** Motorola platform. */
  public static final int PLATFORM_MOTOROLA = 1;
  /** Sony Ericsson JP-5 platform. */
  public static final int PLATFORM_SE_JP5 = 2;
  /** Sony Ericsson JP-6 platform. */
  public static final int PLATFORM_SE_JP6 = 3;
  /** Sony Ericsson JP-7 platform. */
  public static final int PLATFORM_SE_JP7 = 4;
  /** Series 40 V2.0 platform. */
  public static final int PLATFORM_S40_V20 = 5;
  /** Series 40 V3.0 platform. */
  public static final int PLATFORM_S40_V30 = 6;
  /** Series 40 V5.0 platform. */
  public static final int PLATFORM_S40_V50 = 7;
  /** Series 60 V2.0 platform. */
  public static final int PLATFORM_S60_V20 = 8;
  /** Series 60 V3.0 platform. */
  public static final int PLATFORM_S60_V30 = 9;
  /** Sony Ericsson JP-8 platform. */
  public static final int PLATFORM_SE_JP8 = 10;


  // ------------------ Generic mobile device informations ------------------
  /**
   * Retrieve the IMEI.
   *
   * @return The IMEI.
   */
  String getImei();

  /**
   * Return soft key left code.
   *
   * @return int
   */
  int getSoftKeyLeft();

  /**
   * Return soft key middle code.
   *
   * @return int
   */
  int getSoftKeyMiddle();

  /**
   * Return soft key right code.
   *
   * @return int
   */
  int getSoftKeyRight();

  /**
   * Return true if the given key code is a software key.
   * @return boolean
   */
  boolean isSoftKey(int keyCode);

  /**
   * Return the platform id.
   *
   * @return int
   */
  int getPlatform();

  /**
   * Return manufacturer as a static ID.
   *
   * @return int
   */
  int getMan();

  /**
   * Return platform name as a String that can be displayed to the user.
   *
   * @return String Representing plateform name
   */
  String getPlateformName();

  /**
   * Return the software version.
   * @return String
   */
  String getSoftwareVersion();

  /**
   * Return Manufacturer as a String.
   */
  String getManufacturer();

  /**
   * Return the model.
   */
  String getModel();

  /**
   * Indicate if the device supports multiple event databases.
   * @return boolean
   */
  public boolean supportsMultipleEventDatabase();

  /**
   * Test whether a permission is granted.
   */
  public boolean isAuthorizedPermission(int permission);

  /**
   * @return Whether the application is compliant with the device.
   */
  boolean isApplicationCompliant();

  /**
   * @return if the screen supports minimize action.
   */
  boolean supportMinimize();

  /**
   * @return default event database type
   */
  int getDefaultEventDatabaseType();

  /**
    * @return default contact database type
    */
  int getDefaultContactDatabaseType();

  /**
   * @return default task database type
   */
  int getDefaultTaskDatabaseType();

  /**
   * @return the supported databases.
   */
  int getSupportedDatabases();

  /**
   * @return default database file type
   */
  int getDefaultFileDatabaseType();

  /**
   * Get the supported event databases.
   */
  String[] getSupportedEventDatabases(String[] alteredDb);

  /**
   * Retrieve the database name corresponding to the given database type.
   */
  String getEventDatabaseName(int databaseType, String[] alteredDb);

  /**
   * Retrieve the database type corresponding to the given database name.
   */
  int getEventDatabaseTypeByName(String databaseName, String[] alteredDb);

  /**
   * Retrieve the default event database name.
   */
  String getDefaultEventDatabaseName(String[] alteaetDbs);
  // --------------------- Contact Manager Features --------------------------
  /**
   * @return The feature pack.
   */
  int getFeaturePack();

  // --------------------- Media Access Methods --------------------------

  /**
    * @return <code>true</code> whether player supports jpeg.
    */
  boolean isPlayerSupportJpeg();

  /** @return <code>true</code> whether contacts on SIM are supported. */
   boolean supportContactsOnSim();

  /**
    * @return <code>true</code> whether a media locator is used.
    */
  boolean useMediaLocator();

  /**
    * @return Path for restore of photos on the phone.
    */
  String getRestorePhotoPathOnPhone();

  /**
    * @return Path for restore of photos on the memory card.
    */
  String getRestorePhotoPathOnMemoryCard();

  /**
    * @return Path of photos on the phone.
    */
  String getPhotoPathOnPhone();

  /**
    * @return Path of photos on the memory card.
    */
  String getPhotoPathOnMemoryCard();

  /**
    * @return Path of videos on the phone.
    */
  String getVideoPathOnPhone();

  /**
    * @return Path of audio files on the phone.
    */
  String getAudioPathOnPhone();

  /**
    * @return Path for restore of videos on the phone.
    */
  String getRestoreVideoPathOnPhone();

  /**
    * @return Path for restore of videos on the memory card.
    */
  String getRestoreVideoPathOnMemoryCard();

  /**
    * @return Path of videos on the memory card.
    */
  String getVideoPathOnMemoryCard();

  /**
    * @return Path of audio files on the memory card.
    */
  String getAudioPathOnMemoryCard();

  /**
   * @return the video extensions array supported by this phone.
   */
  String[] getVideoFileExtensions();

  /**
   * @return the photo file extensions supported by this phone.
   */
  String[] getPhotoFileExtensions();

  /**
   * @return the audio extensions array supported by this phone.
   */
  String[] getAudioFileExtensions();

  //------------------- Some restrictions on platform ----------------------
  /**
    * @return <code>true</code> if the phone supports only local time
    */
  boolean supportsOnlyLocalTime();

  /**
    * @return <code>true</code> if the phone supports only GMT time
    */
  boolean supportsOnlyGmtTime();

  // --------------------- Mobile Screen Informations --------------------------
  /**
    * @return Screen width
    */
  int getSreenWidth();

  /**
    * @return Screen height
    */
  int getSreenHeight();

  /**
   * @return Icon width
   */
  int getIconWidth();

  /**
    * @return Icon height
    */
  int getIconHeight();

  /**
    * @return Advertising height
    */
  int getAdvHeight();

  /**
    * @return Advertising width
    */
  int getAdvWidth();

  /**
   * @return Whether sprites are supported.
   */
  boolean supportSprite();

  /**
   * Set the icon size.
   *
   * @param width
   * @param height
   */
  void setIconSize(int width, int height);

  /**
    * @return <code>true</code> if transparent images are supported.  */
  boolean supportTransparentPixels();

  /**
   * @return True if the roaming property is supported.
   */
  boolean supportsRoamingProperty();

  /**
   * @return True if the device is roaming.
   */
  boolean isRoaming();

  /**
   * Return manufacturer code as a String.
   *
   * @return String
   */
  String getOEM();

  /**
   * Return access to hardware features.
   */
  public abstract boolean supportsCamera();

  /**
   * Return whether running on an emulator.
   */
  public abstract boolean isEmulator();

  //----------------- Generic Software development Features ---------------------------

  /**
   * @return boolean
   */
  public abstract boolean supportsWmaApi();

  /**
   * @return boolean
   */
  public abstract boolean supportsPimApi();

  /**
   * Like the other methods marked public abstract in this interface, these modifiers are implied
   * for every interface method. Implementations only need to match the signature.
   */
  public abstract String getFullModelName();

  public abstract String getSoftwareManufacturer();


  /**
   * Get the device key.
   * <p>
   * This is a simple unique identifier for the device type.
   * @return String of the devicekey.
   */
  public abstract String getDeviceKey();

  //----------------- Restrictions on devices  ---------------------------
  public abstract int getMaxFileSizeForResizing();

  /**
    * @return Whether video preview is supported.
    */
  boolean supportsVideoPreview();

  /**
   * Return access to hardware features.
   */
  public abstract boolean supportsSnapshot();

  /**
    * @return Whether the application can be launched on phone startup.
    */
  boolean supportsApplicationLaunchOnPhoneStartup();
}
