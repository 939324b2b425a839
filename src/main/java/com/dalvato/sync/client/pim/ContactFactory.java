/*
 * Builds the contact list that matches the running Android version. From API level Eclair upward
 * it builds a pim20 BContactList with a device object and the sync-adapter flag; below that it
 * builds a pim16 BContactList that takes neither. getDatabaseName supplies the fixed name the
 * lists report.
 */
package com.dalvato.sync.client.pim;

import android.content.Context;
import android.os.Build;

import com.dalvato.service.devices.AndroidDeviceFactory;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.pim20.BContactList;

import java.io.IOException;

public class ContactFactory {

    /**
     * On Eclair and later a_Param must be a Context, because it is cast to one to create the
     * device; any other object throws ClassCastException.
     */
    public final static PIMList getContactList(final int a_DbId,
                                               final Object a_Param,
                                               final IListAdditionalPIMFactory a_IListAdditionalPIMFactory,
                                               final boolean a_IsSyncAdapter) throws IOException {
        PIMList lPIMList = null;
        int lApiVersion = Integer.parseInt( Build.VERSION.SDK );
        if (lApiVersion >= Build.VERSION_CODES.ECLAIR ) {
            lPIMList = new BContactList(a_DbId, a_Param, a_IListAdditionalPIMFactory,
                                                AndroidDeviceFactory.createDevice((Context)a_Param), a_IsSyncAdapter);
        }
        else {
            lPIMList = new com.dalvato.sync.client.pim16.BContactList(a_DbId, a_Param, a_IListAdditionalPIMFactory);
        }
        return lPIMList;
    }

    public final static String getDatabaseName() {
        return "./Address";
    }

}
