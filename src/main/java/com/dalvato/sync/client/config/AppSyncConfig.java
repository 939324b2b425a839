package com.dalvato.sync.client.config;

/**
 * AppSyncConfig holds the configuration parameters of the synchronization.
 */
public class AppSyncConfig {

	/** The globalsession authorized ID string length */
	public static int SYNC_MAX_GUIDSIZE = 0;

	/** 30 min is the JSessionID 'standard' validity */
	public static int JSESSIONID_VALIDITY = 30 * 60 * 1000;

	/** customer/platform number */
	public int DBS;

	/** the current db synchronized */
	public int DBS_SYNCED;

	/** db automatically synchronized by the auto sync mode */
	public String DBS_AUTO_SYNCED;

	/** defines the number of connection tries */
	public int CONNECTION_RETRIES_NUMBER;

	/** defines the connection time out */
	public int CONNECTION_TIME_OUT;

	/** the sync protocol version */
	public String VERSION;

	/** defines the retry delay */
	public int RETRY_DELAY;

	/** defines if we are in backup mode */
	public boolean BACKUP_MODE;

	/** defines the adaptative delay */
	public int ADAPTATIVE_DELAY;

	/** defines the adaptative message size */
	public int ADAPTATIVE_MAX_MSG_SIZE;

	/** defines if device info is not sent to server */
	public boolean NO_DEVINF;

	/** defines the max file size limit */
	public long MAX_FILE_SIZE;

	/** defines the product name */
	public String PRODUCT_NAME;

	/** defines the max message size according to sync protocol */
	public int MAX_MSG_SIZE;

	/** the language: "en=english, fr=french..." */
	public String LANGUAGE;

	/** defines the MD5 authentication mode */
	public boolean AUTH_MD5;

	/** defines if the connection is kept alive */
	public boolean KEEP_ALIVE;

	/** defines if a msg id parameter is added */
	public boolean ADD_MSG_ID_PARAMETER;

	/** true = light, false = legacy */
	public boolean SYNCML_LIGHT;

	/** identifies the phone-number */
	public String MSISDN;

	/** Audio file extensions */
	public String[] EXT_MUSIC;

	/** Video file extensions */
	public String[] EXT_VIDEO;
	/** Photo file extensions */
	public String[] EXT_PHOTO;

	/**
	 * id of the supported sync modes
	 */
	public final static int[] SYNC_SUPPORTED_MODES = { 3, 4, 6 };

}
