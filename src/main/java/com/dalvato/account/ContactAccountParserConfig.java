/*
 * Reads an XML resource, by default R.xml.account, with a pull parser and builds one
 * ContactAccount per "account" element. These are collected in the list that
 * getContactAccountComponents returns. Attributes "displayname" and "icon" are resolved as
 * resource names in this package, falling back to default resources. "name", "type" and
 * "manufacturer" are copied verbatim. Each loadAndParse call appends to the same list.
 * ContactAccountAccess20.addAccountFromXml is where these entries are merged into the device's
 * accounts.
 */
package com.dalvato.account;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.MobileBackup2.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The class for parsing the account config (account.xml)
 */
public class ContactAccountParserConfig {
    /**
     * The temp variable for loading contactaccount.
     */
    protected ContactAccount _currentContactAccountComponent;

    /**
     * The contactaccount list.
     */
    protected List<ContactAccount> _contactaccount = new ArrayList<ContactAccount>();

    public void loadAndParse(Context a_Context) {
        this.loadAndParse(a_Context, R.xml.account);
    }
    /**
     * Load, parse xml.
     *
     * @param a_XmlRessourceId the xml resource id.
     */
    public void loadAndParse(Context a_Context, int a_XmlRessourceId) {
        // The parser is closed in the finally block, whether parsing ends normally or by an
        // exception.
        XmlResourceParser parser = a_Context.getResources().getXml(a_XmlRessourceId);

        try {
            int parserEvent = parser.getEventType();

            // Read all xml file nodes.
            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                switch (parserEvent) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                    {
                        String name = parser.getName();

                        // On start contactaccount tag, create temp variable.
                        if (name.equalsIgnoreCase("account")) {
                            // Built without a context; which ContactAccount class is used depends
                            // on the API level. The name is hidden for every config entry.
                            _currentContactAccountComponent = ContactAccountFactory.createEmpty();
                            _currentContactAccountComponent.setNameVisible(false);

                            // Attribute names are matched case-insensitively, and unknown
                            // attributes are ignored.
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String strAttrtName = parser.getAttributeName(i);
                                if (strAttrtName.equalsIgnoreCase("displayname")) {
                                    String tmp = parser.getAttributeValue(i);
                                    // Starting at -1 forces the fallback when the attribute is
                                    // empty. getIdentifier returns 0 for an unknown name, so the
                                    // check below also covers that case.
                                    int resID = -1;
                                    if (!TextUtils.isEmpty(tmp)) {
                                        resID = a_Context.getResources().getIdentifier(tmp, "string", a_Context.getPackageName());
                                    }
                                    if (resID > 0) {
                                        _currentContactAccountComponent.displayLabel = a_Context.getResources().getString(resID);
                                    } else {
                                        _currentContactAccountComponent.displayLabel = a_Context.getResources().getString(R.string.phone_account_name);
                                    }
                                } else {
                                    if (strAttrtName.equalsIgnoreCase("icon")) {

                                        String tmp = parser.getAttributeValue(i);
                                        int resID = -1;
                                        if (!TextUtils.isEmpty(tmp)) {
                                            resID = a_Context.getResources().getIdentifier(tmp, "drawable", a_Context.getPackageName());
                                        }
                                        if (resID > 0) {
                                            _currentContactAccountComponent.icon = a_Context.getResources().getDrawable(resID);
                                        } else {
                                            _currentContactAccountComponent.icon = a_Context.getResources().getDrawable(R.drawable.icon_phone);
                                        }

                                    } else {
                                        // A missing or empty name makes addAccountFromXml fill it
                                        // from the matching device account.
                                        if (strAttrtName.equalsIgnoreCase("name"))
                                            _currentContactAccountComponent.name = parser.getAttributeValue(i);
                                        else if (strAttrtName.equalsIgnoreCase("type"))
                                            _currentContactAccountComponent.type = parser.getAttributeValue(i);
                                        else if (strAttrtName.equalsIgnoreCase("manufacturer"))
                                            _currentContactAccountComponent._manufacturer = parser.getAttributeValue(i);
                                    }
                                }
                            }
                        }
                        break;

                    }
                    case XmlPullParser.END_TAG:
                        // On end contactaccount tag, add contactaccount to list.
                        if (parser.getName().equalsIgnoreCase("account")) {
                            // The account is added only when its end tag is reached, so an element
                            // cut off by a parse error is never stored.
                            _contactaccount.add(_currentContactAccountComponent);
                            _currentContactAccountComponent = null;
                        }
                        break;
                }

                parserEvent = parser.next();
            }
        } catch (IOException ex) {
            // Any IO or parse error stops the loop; accounts added before it stay in the list, and
            // the error is logged only in debug builds.
            if (AppConfig.DEBUG) {
                Log.e("MOBILEBACKUP", "SyncConfig", ex);
            }
        } catch (XmlPullParserException ex) {
            if (AppConfig.DEBUG) {
                Log.e("MOBILEBACKUP", "SyncConfig", ex);
            }
        } finally {
            parser.close();
        }
    }

    /**
     * Get the list of contactaccount components.
     *
     * @return List<ContactAccount> the list of contactaccount components.
     */
    public List<ContactAccount> getContactAccountComponents() {
        // Returns the live list, not a copy, so changes the caller makes are seen by this object.
        return _contactaccount;
    }
}
