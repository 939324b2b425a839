/*
 * Maps sync database names to the bit ids CONTACT, FILE and SMS and back, and builds the matching
 * data connector and parameter object for each id. Name matching ignores case; the contact name
 * comes from ContactFactory, while the SMS and file names are fixed here. newConnector and
 * newConnectorParameter are separate steps keyed by the same id, and both return null for an id
 * they do not handle.
 */
package com.dalvato.sync.client.connector.factory;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.MobileBackup2.R;
import com.dalvato.sync.client.connector.TConnectorParameters;
import com.dalvato.sync.client.connector.file.BFileConnector;
import com.dalvato.sync.client.connector.file.TFileParams;
import com.dalvato.sync.client.connector.pim.TPimConnectorParameters;
import com.dalvato.sync.client.connector.pim.contact.BContactConnector;
import com.dalvato.sync.client.connector.sms.BSMSConnector;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.pim.ContactFactory;

import java.io.IOException;

/**
 * Class Creator of Connnectors
 */
public class BConnectorFactory implements IConnectorFactory
{        
    private static final String TAG = "BConnectorFactory - ";
    
    /**
     * Each id is a distinct single bit, so it can also serve as a flag; getDataBaseId and
     * getDataBaseName convert between these values and the names below.
     */
    public static final int CONTACT = 0x02;
    public static final int FILE    = 0x04;
    public static final int SMS     = 0x08;

    private static final String SMS_SYNC_DB_NAME = "./Sms";
    private static final String FILE_SYNC_DB_NAME = "./Files";

    /**
     * Passed to ContactFactory.getContactList when a contact connector is built; the other
     * connectors ignore it.
     */
    private boolean mUseNatifSyncAdapter;

    /**
     * Constructor
     */
    public BConnectorFactory(boolean a_UseNatifSyncAdapter)
    {                
        mUseNatifSyncAdapter = a_UseNatifSyncAdapter;
    }

    public static int getDataBaseId(String a_DbName)
    {
        // -1 marks an unknown name, and a null name throws because equalsIgnoreCase is called on
        // it. Example: "./sms" matches SMS_SYNC_DB_NAME despite the case difference and gives 8.
        int oId = -1;
        
        if (a_DbName.equalsIgnoreCase(ContactFactory.getDatabaseName()))
            oId = CONTACT;
        else if (a_DbName.equalsIgnoreCase(SMS_SYNC_DB_NAME))
            oId = SMS;
        else if (a_DbName.equalsIgnoreCase(FILE_SYNC_DB_NAME))
            oId = FILE;
        
        return oId;
    }

    public static String getDataBaseName(int a_DbId)
    {
        switch (a_DbId)
        {
           case CONTACT:
               return ContactFactory.getDatabaseName();

           case SMS:
               return SMS_SYNC_DB_NAME;

           case FILE:
               return FILE_SYNC_DB_NAME;
        }
        // Reached for any id other than the three constants, including the -1 that getDataBaseId
        // returns.
        return null;
    }

    @Override
    public IDataConnector newConnector(int a_DbId, Object a_Param)
    {
        IDataConnector oConnector = null;

        switch (a_DbId)
        {
            case CONTACT :
                    try
                    {
                        // The contact list is looked up with the same id and parameter. If that
                        // throws IOException, the failure is logged only in debug builds and null
                        // is returned.
                        oConnector = new BContactConnector( ContactFactory.getContactList(a_DbId, a_Param, null, mUseNatifSyncAdapter) );
                    }
                    catch (IOException e)
                    {
                        if (AppConfig.DEBUG)
                            Log.d("MOBILEBACKUP_SRV", TAG+"newConnector", e);
                    }
                    break;

            case FILE :
                oConnector = new BFileConnector();
                break;

            case SMS :
                oConnector = new BSMSConnector();
                break;

            default :
                break;
        }

        return oConnector;
    }

    public static TConnectorParameters newConnectorParameter(int a_DbId, Object a_Param, String a_GroupId, boolean a_RefreshIfEmpty)
    {
        // Unknown ids give null. a_Param must be a Context or null or the cast throws. Contact
        // parameters always have DontReverseFormattedName and ManageEmptyPhoneType set to false.
        // File parameters list every photo of the media store (the connector lists one kind).
        TConnectorParameters oParameter = null;

        switch (a_DbId)
        {
            case CONTACT :
                oParameter = new TPimConnectorParameters( (Context)a_Param, a_GroupId, false, a_RefreshIfEmpty, false );
                break;

            case FILE :
                oParameter = new TFileParams( a_Param, FILE_SYNC_DB_NAME, TFileParams.TYPE_PHOTO, null, null );
                break;

            case SMS :
                oParameter = new TConnectorParameters( (Context)a_Param );
                break;

            default :
                break;
        }

        return oParameter;
    }
    
    public static String getUserReadableDataBaseName(Context a_Context, String a_DataBaseName)
    {
        String oUserReadableDataBaseName = null;

        // Uses the same case-insensitive name tests as getDataBaseId and returns the localized
        // resource label. An unknown name gives null, and a null name throws.
        if (a_DataBaseName.equalsIgnoreCase(ContactFactory.getDatabaseName()))
        	oUserReadableDataBaseName = a_Context.getString(R.string.database_contact);
        else if (a_DataBaseName.equalsIgnoreCase(SMS_SYNC_DB_NAME))
        	oUserReadableDataBaseName = a_Context.getString(R.string.database_sms);
        else if (a_DataBaseName.equalsIgnoreCase(FILE_SYNC_DB_NAME))
        	oUserReadableDataBaseName = a_Context.getString(R.string.database_file);

        return oUserReadableDataBaseName;
    }
}
