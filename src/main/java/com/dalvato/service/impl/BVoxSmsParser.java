/*
 * Parses the text of a received SMS into public fields that describe a server command. parse
 * stores the message, setCurrentMessage picks a type from its first four characters, and
 * processCurrentMessage hands the message to the alert, settings or stimulation parser. These
 * parsers fill fields such as mConnectorSync, mLogin, mRoaming or mDbIds and set mIsVoxSms. Alerts
 * are read as fixed-width decimal and hex text, stimulations as hex-encoded bytes and settings as
 * a Base64 payload, and the last two walk their bytes with the nested Tokenizer. Apart from
 * mMessageType and mConnectorSyncSize, fields are not cleared between calls, so one instance keeps
 * earlier results unless a new message overwrites them.
 */
package com.dalvato.service.impl;

import android.util.Log;

import com.dalvato.app.AppConfig;
import org.apache.commons.codec.binary.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Callers read the results from the public fields after parse returns; mCurrentMessage and
 * mMessageType tie the steps of one parse together.
 */
public class BVoxSmsParser {

    // - TYPE THE SMS TYPES ---------------------------------------------------
    /**
     * The format of the sms is not supported
     */
    public static final int TYPE_SMS_UNKNOWN = -1;

    /**
     * The sms is : SMS Alert
     */
    public static final int TYPE_SMS_ALERT = 1;

    /**
     * The sms is : SMS Settings
     */
    public static final int TYPE_SMS_SETTINGS = 0;

    /**
     * The sms is : SMS Format
     */
    public static final int TYPE_SMS_FORMAT = 2;

    /**
     * The sms is : SMS Usage Stimulation
     */
    public static final int TYPE_SMS_STIMULATION = 3;

    /**
     * The Connectors Synchronizations list defined into the sms ALert.
     */
    public BConnectorSync[] mConnectorSync;

    /**
     * The number of Connectors Synchronizations defined into the sms ALert.
     */
    public int mConnectorSyncSize;

    /**
     * Set by setCurrentMessage to one of the TYPE_SMS_* constants; TYPE_SMS_UNKNOWN (-1) stops
     * parse before any format parser runs.
     */
    public int mMessageType;

    /**
     * Raw text of the last non-null message given to parse; processCurrentMessage reads it, so it
     * must be set before that method is called.
     */
    private String mCurrentMessage;

    private static final String TAG = "BVoxSmsParser - ";

    /**
     * Set from the global-group URL setting of a settings SMS and left as it was when a message
     * carries no such setting.
     */
    public String mUrl;

    /**
     * Global-group setting id 0 of a settings SMS; null if the value was not sent as a string.
     */
    public String mLogin;

    /**
     * Global-group setting id 1 of a settings SMS, read as UTF-8 text.
     */
    public String mPassword;

    /**
     * Starts at -1, matching SmsSettingsRaomingModes.NOT_SET, until a settings SMS sends the
     * roaming setting, which gives ALLOW (3) or FORBID (0).
     */
    public int mRoaming = -1;

    /**
     * Raw integer from the scheduler-group scheduling-mode setting; -1 matches
     * SmsSettingsSchedulingModes.NOT_SET until one arrives.
     */
    public int mScheduleType = -1;

    /**
     * Copied from scheduler setting id 102 without any range check.
     */
    public int mScheduleDayOfWeek = -1;

    /**
     * Copied from scheduler setting id 103 without any range check.
     */
    public int mScheduleDayOfMonth = -1;

    // - DATA MEMBERS ---------------------------------------------------------
    /**
     * Is a vox SMS or not
     */
    public boolean mIsVoxSms;

    // - STATIC FIELDS --------------------------------------------------------
    /**
     * The Constant used to define each connector SMS Alerts
     */
    public static class SmsAlertConnectorsIds {

        public static final int SIZE = 8;

        /**
         * Connector ids are bit flags that can be OR-ed together; AGENDA (6) is the same as EVENT
         * | TASK.
         */
        public static final int CONTACT = 1;

        public static final int EVENT = 2;

        public static final int TASK = 4;

        public static final int AGENDA = 6;

        public static final int EMAIL = 8;

        public static final int SMS = 128;

        public static final int PHOTO = 8 * 1024;

        public static final int FILE = 8 * 1024;

        public static final int MUSIC = 32 * 1024;

        public static final int VIDEO = 16 * 1024;

        /**
         * Sum of the CONTACT, EVENT, TASK, EMAIL, SMS, PHOTO, VIDEO and MUSIC bits:
         * 1+2+4+8+128+8192+16384+32768 = 57487. parseSmsAlert assigns it when the alert lists zero
         * connectors.
         */
        public static final int ALL = 57487;
    }

    /**
     * Modes stored in BConnectorSync.syncMode; parseSmsAlert maps each SmsAlertCommands value onto
     * one of these and also accepts a raw per-connector mode from the message.
     */
    public static class SmsAlertSyncModes {

        /**
         * A per-connector mode of zero means fall back to the mode derived from the alert command.
         */
        public static final int NOT_SET = 0;

        public static final int TWO_WAY_SYNC = 1;

        public static final int SLOW_SYNC = 2;

        public static final int ONE_WAY_CLIENT = 3;

        public static final int REFRESH_CLIENT = 4;

        public static final int ONE_WAY_SERVER = 5;

        public static final int REFRESH_SERVER = 6;

        public static final int OWNER_SYNC = 7;

        public static final int IMPORT_SYNC = 8;

        /**
         * BACKUP and RESTORE lie outside the 0-8 range of the other modes; the command mapping
         * gives them for the BACKUP and RESTORE commands.
         */
        public static final int BACKUP = 100;

        public static final int RESTORE = 101;

    }

    /**
     * SMS_SIZE = The int value - SMS = The String value
     */
    public static class SmsAlertsSizes {

        /**
         * Widths in characters of the alert text; the connector count is two decimal digits.
         */
        public static final int CONNECTOR_NUMBER = 2;

        /**
         * Eight decimal digits, used for both the connector id and the per-connector sync mode.
         */
        public static final int SYNC_MODE = 8;

        public static final int PARAM_TYPE = 1;

        /**
         * Two hex characters holding the parameter byte, whose low 7 bits give the parameter
         * length.
         */
        public static final int PARAM_LENGTH = 2;

        public static final int END_CHARACTER = 2;
    }

    /**
     * The Constant used to define each type of SMS command into a SMS Alert
     */
    public static class SmsAlertCommands {
        /**
         * Read as two decimal digits right after the version: 01, 02, 04 and 08 map to the BACKUP,
         * RESTORE, SLOW_SYNC and TWO_WAY_SYNC modes, and anything else maps to NOT_SET.
         */
        public static final int SIZE = 2;

        public static final int NONE = 0;

        public static final int BACKUP = 1;

        public static final int RESTORE = 2;

        public static final int SLOW_SYNC = 4;

        public static final int FAST_SYNC = 8;
    }

    /**
     * The Constant used to define the size of the version field into a SMS
     * (signature, global...). SMS_SIZE = The int value - SMS = The String value
     */
    public static class SmsVersionsBinary {
        /**
         * Three bytes, compared after the stimulation parser has turned the hex text into bytes
         * and decoded them as UTF-8.
         */
        public static final int SIZE = 3;

        public static final String V1_0 = "1.0";
    }

    /**
     * The Constant used to define the size of the version field into a SMS
     * (signature, global...). SMS_SIZE = The int value - SMS = The String value
     */
    public static class SmsVersions {
        /**
         * Six hex characters that follow the four-character signature in alert and settings
         * messages, so the version spans character positions 4 to 9.
         */
        public static final int SIZE = 6;

        public static final String V1_0 = "312E30"; // 1.0

        public static final String V1_1 = "312E31"; // 1.1
    }

    /**
     * The Constant used to define the size of the signature field into a SMS.
     * SMS_SIZE = The int value - SMS = The String value
     */
    public static class SmsSignatures {
        /**
         * The first four characters of every message; setCurrentMessage compares them ignoring
         * case, so "004f" is also taken as an alert.
         */
        public static final int SIZE = 4;

        public static final String SETTINGS = "0051";

        public static final String ALERT = "004F";

        /**
         * A format SMS gets its own type, but processCurrentMessage has no parser for it and falls
         * to its default branch.
         */
        public static final String FORMAT = "0053";

        public static final String STIMULATION = "0055";
    }

    public static class SmsValues {
        /**
         * Alert, settings and stimulation messages must end with this marker; the alert parser
         * accepts any final two characters that parse as the integer zero.
         */
        public static final String END = "00";

        public static final int END_SIZE = END.length();
    }

    public static class SmsSettingsTypes {
        public static final int SIZE = 2;

        public static final int ASCII = 1;

        public static final int UTF8 = 1;
    }

    public static class SmsSettingsSizes {
        public static final int SETTING_NUMBER = 2;

        public static final int VALUE_LENGTH = 2;
    }

    public static class SmsSettingsCommands {
        public static final int SIZE = 2;

        public static final int REPLACE = 0;
    }

    /**
     * The settings parser reads ids from SmsSettingsSettingsIds instead, where LOGIN is 0 rather
     * than 1.
     */
    public static class SmsSettingsIds {
        public static final int SIZE = 2;

        public static final int LOGIN = 1;

        public static final int PASSWORD = 2;

        public static final int URL = 3;
    }

    public static class SmsSettingsOperations {
        public static final int SIZE = 1;

        /**
         * parseSmsSettings1_1 handles only operation byte 1 and throws for any other value, which
         * parseSmsSettings turns into mIsVoxSms = false.
         */
        public static final int REPLACE = 1; // 1 byte
    }

    public static class SmsSettingsGlobalSizes {
        /**
         * One byte; it is used both to skip the payload's leading byte and to read the setting
         * count after the operation byte.
         */
        public static final int NUMBER_OF_SETTINGS = 1;

        public static final int SETTINGS_VALUE_SIZE = 1;

        /**
         * One byte giving the value's length in bytes, so a value holds at most 255 bytes.
         */
        public static final int VALUE_LENGTH = 1;

        public static final int END = 1;
    }

    /**
     * Group byte of each setting: GLOBAL and SCHEDULER fill fields, the DB_* groups feed the
     * auto-sync lists, and other values are only logged.
     */
    public static class SmsSettingsGroupIds {
        public static final int SIZE = 1;

        public static final int GLOBAL = 0;

        public static final int DB_CONTACT = 1;

        public static final int DB_EVENT = 2;

        public static final int DB_TASK = 3;

        public static final int DB_PHOTO = 14;

        public static final int DB_VIDEO = 15;

        public static final int DB_MUSIC = 16;

        public static final int SCHEDULER = 13;
    }

    /**
     * Named values for mScheduleType; the parser copies the raw integer, so other numbers pass
     * through unchanged.
     */
    public static class SmsSettingsSchedulingModes {
        public static final int NOT_SET = -1;

        public static final int NONE = 0;

        public static final int DAILY = 3;

        public static final int WEEKLY = 4;

        public static final int MONTHLY = 5;

        public static final int AT_ANY_CHANGE = 6;

        public static final int WARNING_MESSAGE = 7;
    }

    /**
     * Values stored in mRoaming; the parser picks ALLOW or FORBID from a boolean setting.
     */
    public static class SmsSettingsRaomingModes {
        public static final int NOT_SET = -1;

        public static final int FORBID = 0;

        public static final int ALLOW = 3;

    }

    /**
     * Selects how the value bytes are read: UTF-8 text, a big-endian integer, or a boolean from
     * the first value byte.
     */
    public static class SmsSettingsValueTypes {
        public static final int SIZE = 1;

        public static final int STRING = 1;

        public static final int INTEGER = 2;

        public static final int BOOLEAN = 3;
    }

    /**
     * Setting ids mean different things per group: 0-2 and 5 in GLOBAL, 101-103 in SCHEDULER and
     * 19 in any DB_* group.
     */
    public static class SmsSettingsSettingsIds {
        public static final int SIZE = 1;

        public static final int LOGIN = 0;

        public static final int PASSWORD = 1;

        public static final int URL = 2;

        public static final int SCHEDULING_MODE = 101;

        public static final int DAY_OF_WEEK = 102;

        public static final int DAY_OF_MONTH = 103;

        public static final int ALLOW_ROAMING = 5;

        public static final int AUTO_SYNC_TASK = 19;
    }

    /**
     * Sizes in bytes after hex decoding; the four-character signature takes two bytes.
     */
    public static class SmsStimulationSizes {
        public static final int SIGNATURE = 2;

        public static final int DB_COUNT = 1;
    }

    /**
     * Wire values of the stimulation type byte; parseSmsStimulation maps 0, 1 and 2 to the
     * SMS_STIMULATION_TYPE_* constants 1, 2 and 3.
     */
    public static class SmsStimulationTypes {
        public static final int SIZE = 1;

        public static final int USER_INACTIVITY = 0;

        public static final int NEVER_USED = 1;

        public static final int NON_USAGE = 2;

    }

    /**
     * Each database id is four big-endian bytes of bit flags that are OR-ed into mDbIds; the
     * values match the alert connector ids.
     */
    public static class SmsStimulationDbIds {
        public static final int SIZE = 4;

        public static final int CONTACT = 1;

        public static final int EVENT = 2;

        public static final int TASK = 4;

        public static final int PHOTO = 8 * 1024;

        public static final int VIDEO = 16 * 1024;

        public static final int MUSIC = 32 * 1024;

    }

    /**
     * The type of Stimulation.
     */
    public int mStimulationType;

    /**
     * Values stored in mStimulationType, each one higher than the matching wire value.
     */
    public static final int SMS_STIMULATION_TYPE_USER_INACTIVITY = 1;

    public static final int SMS_STIMULATION_TYPE_NEVER_USED = 2;

    public static final int SMS_STIMULATION_TYPE_NON_USAGE = 3;

    /**
     * Bit set of the databases named in a stimulation SMS. Each id is OR-ed in and the field is
     * not reset first, so ids from earlier stimulations on this instance stay set.
     */
    public int mDbIds;

    /**
     * Database group ids whose auto-sync setting was non-zero; the array is rebuilt only when at
     * least one such setting arrives.
     */
    @SuppressWarnings( "unused")
    public int[] mAutoSyncAddDbs;

    /**
     * Database group ids whose auto-sync setting was integer zero; the array is rebuilt only when
     * at least one such setting arrives.
     */
    @SuppressWarnings( "unused")
    public int[] mAutoSyncRemoveDbs;

    // - PUBLIC METHODS -------------------------------------------------------
    /**
     * Parse the SMS text.
     * 
     * @param aMessage The received message (SMS)
     */
    public void parse( final String aMessage) {

        // A null message only logs; no field changes, so the results of an earlier parse remain.
        if (null == aMessage) {
            if (AppConfig.DEBUG) {
                Log.v("MOBILEBACKUP_SRV", "messageBody is null");
            }
        } else {
            mCurrentMessage = aMessage;

            if (AppConfig.DEBUG) {
                Log.v("MOBILEBACKUP_SRV", "messageBody length : " + mCurrentMessage.length());
            }

            // setCurrentMessage resets mMessageType first, so an unrecognized or too-short message
            // cannot reuse the previous type.
            setCurrentMessage();

            // An unknown signature skips parsing and leaves mIsVoxSms untouched.
            if (TYPE_SMS_UNKNOWN != mMessageType) {
                processCurrentMessage();
            }
        }

    }

    /**
     * Classifies mCurrentMessage by its first four characters; a message shorter than that stays
     * TYPE_SMS_UNKNOWN.
     */
    private void setCurrentMessage() {

        mMessageType = TYPE_SMS_UNKNOWN;

        if (mCurrentMessage != null && mCurrentMessage.length() >= SmsSignatures.SIZE) {

            String signature = mCurrentMessage.substring(0, SmsSignatures.SIZE);

            if (AppConfig.DEBUG) {
                Log.v("MOBILEBACKUP_SRV", TAG + "setCurrentMessage signature is : "
                    + signature);
            }

            // Signatures are compared ignoring case, so hex digits in either case match.
            if (signature.equalsIgnoreCase(SmsSignatures.ALERT)) {
                mMessageType = TYPE_SMS_ALERT;

            } else if (signature.equalsIgnoreCase(SmsSignatures.SETTINGS)) {
                mMessageType = TYPE_SMS_SETTINGS;

            } else if (signature.equalsIgnoreCase(SmsSignatures.FORMAT)) {
                mMessageType = TYPE_SMS_FORMAT;

            } else if (signature.equalsIgnoreCase(SmsSignatures.STIMULATION)) {
                mMessageType = TYPE_SMS_STIMULATION;

            }

            if (AppConfig.DEBUG) {
                Log.v("MOBILEBACKUP_SRV",
                    "the message type is " + mMessageType);
            }

        } else {

            if (AppConfig.DEBUG) {
                Log.v("MOBILEBACKUP_SRV",
                    "Error the message type is -1");
            }
        }

    }

    /**
     * Dispatch the current message to the parser matching its type.
     */
    public void processCurrentMessage() {
        if (AppConfig.DEBUG) {
            Log.v("MOBILEBACKUP_SRV", "processCurrentMessage");
        }
        try {
            // Any exception from a parser, such as a NumberFormatException from a non-digit field
            // or an index error from a truncated message, reaches the catch below and marks the
            // message as not vox.
            switch (mMessageType) {
                case TYPE_SMS_ALERT:
                    parseSmsAlert(mCurrentMessage);
                    break;
                case TYPE_SMS_SETTINGS:
                    parseSmsSettings(mCurrentMessage);
                    break;
                case TYPE_SMS_STIMULATION:
                    parseSmsStimulation(mCurrentMessage);
                    break;
                default:
                    if (AppConfig.DEBUG) {
                        Log.v("MOBILEBACKUP_SRV",
                            "SMS type not supported");
                    }
                    break;
            }
        } catch (Exception e) {
            // Fields the parser set before the exception keep their new values; only mIsVoxSms is
            // reset.
            mIsVoxSms = false;
            if (AppConfig.DEBUG) {
                Log.v("MOBILEBACKUP_SRV",
                    "Can not parse SMS", e);
            }
        }
    }

    /**
     * Sms alert version 1_1 parser.
     * 
     * @param sMessage The sms string received. if Format not supported or sms ill
     *            Formated we don't do anything.
     */

    protected void parseSmsAlert( final String sMessage) {
        if (AppConfig.DEBUG) {
            Log.v("MOBILEBACKUP_SRV", "Parsing SMS alert");
        }
        // Layout of a v1.1 alert, in characters: 4 signature, 6 version, 2 decimal command digits
        // and 2 decimal connector-count digits. Each connector then has an 8-digit id, an 8-digit
        // sync mode, 2 hex parameter-length characters and the parameter, and the end marker comes
        // last.
        int synchronizationCommand;
        int syncMode;
        int connectorIdInt;
        int smsDbId;

        // initialisation into this function because data can miss
        mConnectorSyncSize = 0;
        // marker cursor on the string message
        int nPos = SmsSignatures.SIZE;

        // length control the string send is long
        if (sMessage.length() < SmsVersions.SIZE) {
            if (AppConfig.DEBUG) {
                Log.v("MOBILEBACKUP_SRV", "BVoxSanParser - parseSmsAlert : wrong size");
            }
        } else if (sMessage.substring(nPos, nPos + SmsVersions.SIZE).equals(SmsVersions.V1_1)) {

            nPos += SmsVersions.SIZE;

            // The tail is checked before any field is read; Integer.parseInt throws on non-digits,
            // and processCurrentMessage catches that.
            final String end = sMessage.substring(sMessage.length() - SmsValues.END_SIZE, sMessage.length());

            // Example: "004F" + V1_1 + "08" + "00" + "00" passes this check, reads command 8 and a
            // connector count of 0, and yields a single ALL connector in TWO_WAY_SYNC mode.
            if (Integer.parseInt(end) == 0) {

                // Parsed as decimal, so "08" gives 8, while "10" gives 10 and maps to NOT_SET.
                synchronizationCommand = Integer.parseInt(sMessage.substring(nPos, nPos + SmsAlertCommands.SIZE));
                nPos += SmsAlertCommands.SIZE;
                switch (synchronizationCommand) {

                    case (SmsAlertCommands.BACKUP):

                        syncMode = SmsAlertSyncModes.BACKUP;
                        break;

                    case (SmsAlertCommands.RESTORE):

                        syncMode = SmsAlertSyncModes.RESTORE;
                        break;

                    case (SmsAlertCommands.SLOW_SYNC):

                        syncMode = SmsAlertSyncModes.SLOW_SYNC;
                        break;

                    case (SmsAlertCommands.FAST_SYNC):

                        syncMode = SmsAlertSyncModes.TWO_WAY_SYNC;
                        break;
                    default:
                        syncMode = SmsAlertSyncModes.NOT_SET;
                        break;
                }

                mConnectorSyncSize = Integer.parseInt(sMessage.substring(nPos, nPos + SmsAlertsSizes.CONNECTOR_NUMBER));
                nPos += SmsAlertsSizes.CONNECTOR_NUMBER;

                // A count of zero means every connector: one entry with connectorId ALL and the
                // command's mode.
                if (0 == mConnectorSyncSize) {

                    mConnectorSyncSize = 1;

                    mConnectorSync = new BConnectorSync[1];

                    mConnectorSync[0] = new BConnectorSync();
                    mConnectorSync[0].connectorId = SmsAlertConnectorsIds.ALL;
                    mConnectorSync[0].syncMode = syncMode;
                    mConnectorSync[0].connectorDataType = 0;
                    mConnectorSync[0].connectorParamLength = 0;
                } else {

                    mConnectorSync = new BConnectorSync[mConnectorSyncSize];

                    for (int i = 0; i < mConnectorSyncSize; i++) {

                        mConnectorSync[i] = new BConnectorSync();

                        // get the connectorId for each Connector
                        String connectorIdStr = sMessage.substring(nPos, nPos + SmsAlertsSizes.SYNC_MODE);

                        // Decimal parse of eight digits; for example "00000128" gives 128, the SMS
                        // connector flag.
                        connectorIdInt = Integer.parseInt(connectorIdStr);

                        smsDbId = connectorIdInt;
                        mConnectorSync[i].connectorId = smsDbId;

                        // we increment pos past the connector id
                        nPos += SmsAlertsSizes.SYNC_MODE;
                        // the synchro mode can be given for each connector if
                        // it 's needed
                        // else it is a synchro for all connectors with common
                        // sync mode.

                        int baseSyncMode = Integer.parseInt(sMessage.substring(nPos, nPos + SmsAlertsSizes.SYNC_MODE));
                        nPos += SmsAlertsSizes.SYNC_MODE;
                        // A per-connector mode of 0 falls back to the command-derived mode;
                        // "00000005" instead overrides it with ONE_WAY_SERVER.
                        if (SmsAlertSyncModes.NOT_SET != baseSyncMode) {
                            mConnectorSync[i].syncMode = baseSyncMode;
                        } else {
                            mConnectorSync[i].syncMode = syncMode;
                        }
                        // we get the param type
                        int smsParam = Integer.parseInt(sMessage.substring(nPos, nPos + SmsAlertsSizes.PARAM_LENGTH), 16);
                        // param length in bytes
                        int nSize = (smsParam & 0x7f);
                        // param length in string
                        nSize *= 2;
                        // Stored in characters, not bytes: parameter byte "83" is 0x83, its low 7
                        // bits give 3 bytes, so 6 characters are taken; the high bit is ignored.
                        mConnectorSync[i].connectorParamLength = nSize;
                        nPos += SmsAlertsSizes.PARAM_LENGTH;
                        // substring throws if the message is shorter than the declared parameter.
                        mConnectorSync[i].connectorParam = sMessage.substring(nPos, nPos + nSize);
                        nPos += nSize;
                    }
                }
                // Reached only after every field was read; a failure above skips this line, and
                // the caller's catch sets the flag to false.
                mIsVoxSms = true;
            }
        }
    }

    /**
     * Decodes the whole message, signature included, from hex to bytes. It then reads 2 signature
     * bytes, 3 version bytes, 1 type byte, 1 count byte and that many four-byte database ids.
     * Example: type byte 01 and count 02 followed by 00000001 and 00000004 set mStimulationType to
     * 2 and OR 5 into mDbIds.
     */
    public void parseSmsStimulation( final String a_Message) throws Exception {
        // Any non-hex pair throws NumberFormatException here, before the end marker is checked.
        final byte[] message = hexStringToBytesArray(a_Message);
        final Tokenizer tokenizer = new Tokenizer(message);

        if (AppConfig.DEBUG) {
            Log.v("MOBILEBACKUP_SRV", "Parsing SMS usage stimulation");
        }

        // Case-sensitive check for the end marker; the tokenizer stops after the count of ids, not
        // at the marker.
        if (a_Message.regionMatches(false, a_Message.length() - SmsValues.END_SIZE, SmsValues.END, 0,
            SmsValues.END_SIZE)) {

            tokenizer.incrementPos(SmsStimulationSizes.SIGNATURE);
            final String vox_version = tokenizer.nextString(SmsVersionsBinary.SIZE);
            if (vox_version.equals(SmsVersionsBinary.V1_0)) {

                final int type = tokenizer.nextInteger(SmsStimulationTypes.SIZE);
                // Set before the switch so that an unknown type byte can reset it to false; the
                // database ids are still read in that case.
                mIsVoxSms = true;
                switch (type) {
                    case SmsStimulationTypes.USER_INACTIVITY:
                        mStimulationType = SMS_STIMULATION_TYPE_USER_INACTIVITY;
                        break;
                    case SmsStimulationTypes.NEVER_USED:
                        mStimulationType = SMS_STIMULATION_TYPE_NEVER_USED;
                        break;
                    case SmsStimulationTypes.NON_USAGE:
                        mStimulationType = SMS_STIMULATION_TYPE_NON_USAGE;
                        break;
                    default:
                        mIsVoxSms = false;
                        break;
                }

                final int dbCount = tokenizer.nextInteger(SmsStimulationSizes.DB_COUNT);
                // A truncated id list throws ArrayIndexOutOfBoundsException, which
                // processCurrentMessage catches.
                for (int i = 0; i < dbCount; ++i) {
                    final int db = tokenizer.nextInteger(SmsStimulationDbIds.SIZE);
                    mDbIds |= db;
                }
            }
        }
    }

    /**
     * Checks the end marker and the six-character version, then passes only the characters between
     * the version and the end marker to the v1.1 parser; a message with any other version does
     * nothing.
     */
    public void parseSmsSettings( final String a_Message) {
        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP_SRV", TAG + "Parsing SMS settings");
        }

        try {
            if (a_Message.regionMatches(false, a_Message.length() - SmsValues.END_SIZE, SmsValues.END, 0,
                SmsValues.END_SIZE)) {
                // A V1_0 message is only logged, and mIsVoxSms is not touched.
                if (a_Message.regionMatches(false, SmsSignatures.SIZE, SmsVersions.V1_0, 0, SmsVersions.SIZE)) {
                    if (AppConfig.DEBUG) {
                        Log.d("MOBILEBACKUP_SRV",
                            TAG + "SMS Settings V1.0 is not supported, please use V1.1");
                    }
                } else if (a_Message.regionMatches(false, SmsSignatures.SIZE, SmsVersions.V1_1, 0, SmsVersions.SIZE)) {
                    // For a message made of signature, V1_1, payload and "00", this passes the
                    // substring from index 10 to length - 2.
                    parseSmsSettings1_1(a_Message.substring(SmsSignatures.SIZE + SmsVersions.SIZE, a_Message.length()
                        - SmsValues.END_SIZE));
                }
            }
        } catch (final Throwable t) {
            // Throwable is caught here as well, so failures from parseSmsSettings1_1 clear
            // mIsVoxSms before processCurrentMessage would see them.
            mIsVoxSms = false;
            if (AppConfig.DEBUG) {
                Log.d("MOBILEBACKUP_SRV", TAG + "Error parsing SMS Settings: " + t);
            }
        }
    }

    /**
     * The payload is Base64 text. Decoded, it holds 1 skipped byte, 1 operation byte and 1 count
     * byte, then for each setting a group, id, value type and value length byte followed by the
     * value. Example: bytes xx 01 01 00 00 01 03 'a' 'b' 'c' set mLogin to "abc".
     */
    protected void parseSmsSettings1_1( final String a_Message) throws Exception {
        // Base64 characters are ASCII, so the platform charset used by getBytes leaves them
        // unchanged.
        final byte[] b64Decoded = Base64.decodeBase64(a_Message.getBytes());
        final Tokenizer tokenizer = new Tokenizer(b64Decoded);
        final ArrayList<Integer> dbsAdded = new ArrayList<Integer>(2);
        final ArrayList<Integer> dbsRemoved = new ArrayList<Integer>(2);

        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP_SRV",
                TAG + "SMS settings version 1.1");
        }


        // Set before reading; an exception below goes up to parseSmsSettings, which sets it back
        // to false, while fields assigned before the failure keep their new values.
        mIsVoxSms = true;

        tokenizer.incrementPos(SmsSettingsGlobalSizes.NUMBER_OF_SETTINGS);
        final int operation = tokenizer.nextInteger(SmsSettingsOperations.SIZE);

        switch (operation) {
            case SmsSettingsOperations.REPLACE:
                final int numberOfSettings = tokenizer.nextInteger(SmsSettingsGlobalSizes.NUMBER_OF_SETTINGS);
                for (int i = 0; i < numberOfSettings; ++i) {
                    // These defaults are what a setting sees when its value type differs from the
                    // one its id expects: null, -1 or false.
                    String stringData = null;
                    int intData = -1;
                    boolean booleanData = false;
                    final int groupId = tokenizer.nextInteger(SmsSettingsGroupIds.SIZE);
                    final int settingsId = tokenizer.nextInteger(SmsSettingsSettingsIds.SIZE);
                    final int valueType = tokenizer.nextInteger(SmsSettingsValueTypes.SIZE);
                    final int valueLength = tokenizer.nextInteger(SmsSettingsGlobalSizes.VALUE_LENGTH);
                    int dbId = -1;

                    if (AppConfig.DEBUG) {
                        Log.d("MOBILEBACKUP_SRV", TAG + "numberOfSettings = "
                            + numberOfSettings + ", groupId = " + groupId
                            + ", settingsId = " + settingsId
                            + ", settingsValueType = " + valueType + ", valueSize = " + valueLength);
                    }
                    // Each branch consumes valueLength bytes: a string takes them as UTF-8, an
                    // integer reads them big-endian and keeps only the low 32 bits beyond four
                    // bytes, and a boolean reads only the first byte but still skips all of them.
                    switch (valueType) {
                        case SmsSettingsValueTypes.STRING:
                            stringData = tokenizer.nextString(valueLength);
                            break;
                        case SmsSettingsValueTypes.INTEGER:
                            intData = tokenizer.nextInteger(valueLength);
                            break;
                        case SmsSettingsValueTypes.BOOLEAN:
                            booleanData = tokenizer.nextBoolean(valueLength);
                            break;
                    }

                    switch (groupId) {
                        case SmsSettingsGroupIds.GLOBAL:
                            switch (settingsId) {
                                case SmsSettingsSettingsIds.LOGIN:
                                    mLogin = stringData;
                                    break;
                                case SmsSettingsSettingsIds.PASSWORD:
                                    mPassword = stringData;
                                    break;
                                case SmsSettingsSettingsIds.URL:
                                    mUrl = stringData;
                                    break;
                                // A non-boolean value type leaves booleanData false and so gives
                                // FORBID.
                                case SmsSettingsSettingsIds.ALLOW_ROAMING:
                                    if (booleanData) {
                                        mRoaming = SmsSettingsRaomingModes.ALLOW;
                                    } else {
                                        mRoaming = SmsSettingsRaomingModes.FORBID;
                                    }
                                    break;
                                default:
                                    if (AppConfig.DEBUG) {
                                        Log.d("MOBILEBACKUP_SRV",
                                            TAG
                                                + "Error parsing SMS Settings - unknown settings Id for global group: "
                                                + settingsId);
                                    }
                                    break;
                            }
                            break;
                        case SmsSettingsGroupIds.DB_CONTACT:
                        case SmsSettingsGroupIds.DB_EVENT:
                        case SmsSettingsGroupIds.DB_TASK:
                        case SmsSettingsGroupIds.DB_PHOTO:
                        case SmsSettingsGroupIds.DB_MUSIC:
                        case SmsSettingsGroupIds.DB_VIDEO:
                            // Database groups only record their id here; the setting itself is
                            // handled after this switch.
                            dbId = groupId;
                            break;
                        case SmsSettingsGroupIds.SCHEDULER:
                            switch (settingsId) {
                                case SmsSettingsSettingsIds.SCHEDULING_MODE:
                                    // Copied as is, including -1 when the value type was not
                                    // integer.
                                    mScheduleType = intData;
                                    if (AppConfig.DEBUG) {
                                        Log.d("MOBILEBACKUP_SRV", TAG
                                            + "SMS Settings - schedule type : "
                                            + mScheduleType);
                                    }
                                    break;
                                case SmsSettingsSettingsIds.DAY_OF_WEEK:
                                    mScheduleDayOfWeek = intData;
                                    break;
                                case SmsSettingsSettingsIds.DAY_OF_MONTH:
                                    mScheduleDayOfMonth = intData;
                                    break;
                                default:
                                    if (AppConfig.DEBUG) {
                                        Log.d("MOBILEBACKUP_SRV",
                                            TAG + "Error parsing SMS Settings - unknown settings Id for scheduler group: "
                                                + settingsId);
                                    }
                                    break;
                            }
                            break;
                        default:
                            if (AppConfig.DEBUG) {
                                Log.d("MOBILEBACKUP_SRV",
                                    TAG + "Error parsing SMS Settings - unknown group Id: " + groupId);
                            }
                            break;
                    }

                    // database group settings
                    if (dbId != -1) {
                        // For database groups only AUTO_SYNC_TASK (19) is handled. An integer zero
                        // adds the group id to the removed list; any other value, including -1
                        // from a non-integer value type, adds it to the added list, and a repeated
                        // group is added again.
                        switch (settingsId) {
                            case SmsSettingsSettingsIds.AUTO_SYNC_TASK:
                                if (intData == 0) {
                                    dbsRemoved.add(dbId);
                                } else {
                                    dbsAdded.add(dbId);
                                }
                                break;
                            default:
                                if (AppConfig.DEBUG) {
                                    Log.d("MOBILEBACKUP_SRV",
                                        TAG + "Error parsing SMS Settings - unknown settings Id for database group: "
                                            + settingsId);
                                }
                                break;
                        }
                    }
                }

                // Lists are copied to arrays only when non-empty, so with no auto-sync settings
                // the arrays keep what an earlier message set, or stay null.
                if (!dbsAdded.isEmpty()) {
                    mAutoSyncAddDbs = new int[dbsAdded.size()];
                    for (int i = 0; i < dbsAdded.size(); ++i) {
                        mAutoSyncAddDbs[i] = dbsAdded.get(i);
                    }
                }
                if (!dbsRemoved.isEmpty()) {
                    mAutoSyncRemoveDbs = new int[dbsRemoved.size()];
                    for (int i = 0; i < dbsRemoved.size(); ++i) {
                        mAutoSyncRemoveDbs[i] = dbsRemoved.get(i);
                    }
                }
                break;
            default:
                // Thrown for any operation other than REPLACE; parseSmsSettings catches it and
                // clears mIsVoxSms.
                throw new Exception("Unknown operation type: " + operation);
        }
    }

    // - NESTED TYPES ---------------------------------------------------------
    /**
     * The Class ConnectorSync contain all the information returned by a SMS
     * Alert for 1 connector.
     */
    public static class BConnectorSync {
        /**
         * Connector unique id.
         */
        public int connectorId;

        /**
         * Synchronization mode.
         */
        public int syncMode;

        /**
         * DataType is linked tp the connectorId. It allows to know what kind of
         * data we want to work with.
         */
        public int connectorDataType;

        /**
         * Connector Param Length.
         */
        protected int connectorParamLength;

        /**
         * Connector Param.
         */
        protected String connectorParam;
    }

    // - PUBLIC METHODS -------------------------------------------------------
    /**
     * Convert a Hex String message to a Byte array.
     * 
     * @param theHexString Hex string message to convert.
     * @return The Byte array depending of the Hex String.
     */
    public byte[] hexStringToBytesArray( final String theHexString) {
        // Two characters make each byte and an odd trailing character is dropped; for example
        // "0A1" gives the single byte 0x0A.
        final byte[] theResult = new byte[theHexString.length() / 2];

        for (int i = 0; (i + 2) <= theHexString.length(); i += 2) {
            theResult[i / 2] = hexStringToByte(theHexString.substring(i, i + 2));
        }

        return theResult;
    }

    /**
     * Convert a Hex String into a byte.
     * 
     * @param theByteHexString Hex String to convert.
     * @return The byte value depending of the Hex string.
     */
    public byte hexStringToByte( final String theByteHexString) {
        // Parses an int in base 16 and then narrows it: "FF" gives 255, which becomes -1 as a
        // byte, so Tokenizer masks with 0xff to get the unsigned value back.
        final int theByteInt = Integer.parseInt(theByteHexString, 16);

        return (byte) theByteInt;
    }

    /**
     * Forward-only reader over a byte array: each read advances _pos by its size, so reads must
     * follow the field order of the format, and reading past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    private static class Tokenizer {
        private final byte[] _message;

        /**
         * Index of the next unread byte.
         */
        private int _pos;

        public Tokenizer( final byte[] a_Message) {
            _message = a_Message;
            _pos = 0;
        }

        /**
         * Skips bytes without reading them.
         */
        public void incrementPos( final int a_Size) {
            _pos += a_Size;
        }

        /**
         * Reads a_Size bytes as a big-endian number: 01 2C gives 0x012C = 300. A size of 0 returns
         * 0, and four bytes with the top bit set give a negative result.
         */
        public int nextInteger( final int a_Size) {
            int result = 0;

            for (int i = _pos; i < _pos + a_Size; ++i) {
                // Masking with 0xff stops sign extension for bytes above 0x7F.
                result |= (_message[i] & 0x0ff);
                // There is no shift after the last byte, so that byte lands in the low 8 bits.
                if (i < _pos + a_Size - 1) {
                    result = result << 8;
                }
            }

            _pos += a_Size;

            return result;
        }

        public String nextString( final int a_Size) throws UnsupportedEncodingException {
            // a_Size counts bytes, not characters, so multi-byte UTF-8 characters yield fewer
            // chars than a_Size.
            final String result = new String(_message, _pos, a_Size, "UTF-8");
            _pos += a_Size;
            return result;
        }

        public boolean nextBoolean( final int a_Size) {
            // Only the first byte decides, and any non-zero value is true; the remaining a_Size -
            // 1 bytes are skipped.
            final boolean result = _message[_pos] != 0;
            _pos += a_Size;
            return result;
        }
    }
}
