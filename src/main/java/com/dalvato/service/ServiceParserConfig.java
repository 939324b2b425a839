/*
 * Reads the app's servicefactory XML resource with a pull parser and turns it into plain records.
 * Each service element becomes a TServiceComponentClass whose parameter children fill its map, and
 * it is appended to the list when the element closes. Separate database-provider and database
 * elements fill a second list and a single name and version. Service elements flagged as database
 * providers also feed a third list. loadAndParse must run before the getters, which return the
 * live lists, and calling it again appends to them.
 */
package com.dalvato.service;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.MobileBackup2.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServiceParserConfig
{
   /**
    * Tracks whether the parser is inside a service element, so that parameter tags outside any
    * service are ignored.
    */
   private final static int TAG_UNKNOWN = 0;
   private final static int TAG_SERVICE = 1;

    /**
     * One service element. A new instance has _enable and _autoStart false, and only the parser
     * sets both to true as defaults.
     */
    public static class TServiceComponentClass
    {
        public String                   _name;
        public String                   _class;
        public boolean                  _enable;
        public boolean                  _autoStart;
        public boolean					_database;
        public int						_databaseVersion;
        /**
         * Parameter name to value, from parameter child elements. A repeated name keeps the last
         * value.
         */
        public Map<String, String>      _parameters = new HashMap<String, String>();

    }
    
    /**
     * A class name and version pair, used for both database-provider elements and service elements
     * marked as providers.
     */
    public static class TDatabaseComponentClass
    {
        public String                   _class;
        public int      				_version;
        
        public TDatabaseComponentClass(String a_Class,
        		int a_Version) {
        	_class = a_Class;
        	_version = a_Version;
        }
    }

    protected int                           _currentTag;
    protected TServiceComponentClass        _currentServiceComponent;
    protected List<TServiceComponentClass>  _services            = new ArrayList<TServiceComponentClass>();
    
    /**
     * Filled from service elements with database-provider="true" and returned by
     * getDatabaseComponents.
     */
    protected List<TDatabaseComponentClass>  _databasesList            = new ArrayList<TDatabaseComponentClass>();
    /**
     * Filled from standalone database-provider elements and returned by getDatabases.
     */
    protected List<TDatabaseComponentClass>  _databases            = new ArrayList<TDatabaseComponentClass>();
    protected String						_databaseName;
    protected int							_databaseVersion;



    public void loadAndParse(Resources a_Ressources)
    {
        // The resource is fixed, so the caller's Resources only selects the configuration variant.
        XmlResourceParser service = a_Ressources.getXml(R.xml.servicefactory);
        try
        {
            boolean parse = true;
            while (parse)
            {
                // The loop acts on the current event and advances afterwards. START_DOCUMENT and
                // TEXT events match no case and are just skipped.
                switch (service.getEventType())
                {
                    case XmlPullParser.END_TAG:
                        if (service.getName().equalsIgnoreCase("service"))
                        {
                            // Appended only when the service element closes, so its parameter
                            // children are already in the map.
                            _services.add(_currentServiceComponent);
                            _currentTag = TAG_UNKNOWN;
                            _currentServiceComponent = null;
                        }
                        break;
                    case XmlPullParser.START_TAG:
                        if (service.getName().equalsIgnoreCase("service"))
                        {
                            _currentTag = TAG_SERVICE;
                            _currentServiceComponent = new TServiceComponentClass();
                            _currentServiceComponent._enable = true; // Default is enable
                            _currentServiceComponent._autoStart = true; // Default is autostart

                            String attributeName;
                            for (int i = 0; i < service.getAttributeCount(); ++i)
                            {
                                attributeName = service.getAttributeName(i);
                                // Attribute names here are matched ignoring case. Values are
                                // stored as they are.
                                if (attributeName.equalsIgnoreCase("name")) {
                                	_currentServiceComponent._name = service.getAttributeValue(i);
                                }
                                else if (attributeName.equalsIgnoreCase("class")) {
                                	_currentServiceComponent._class = service.getAttributeValue(i);
                                }
                                else if (attributeName.equalsIgnoreCase("enable"))
                                {
                                    String enable = service.getAttributeValue(i);
                                    // Only "false", in any case, disables the service. Any other
                                    // value, such as "no", leaves the default true.
                                    if(enable != null && "false".equalsIgnoreCase(enable)) _currentServiceComponent._enable = false;
                                }
                                else if (attributeName.equalsIgnoreCase("auto-start"))
                                {
                                    String autoStart = service.getAttributeValue(i);
                                    if(autoStart != null && "false".equalsIgnoreCase(autoStart)) _currentServiceComponent._autoStart = false;
                                }
                                else if (attributeName.equalsIgnoreCase("database-provider"))
                                {
                                    String database = service.getAttributeValue(i);
                                    // Only "true", in any case, marks a provider. Anything else
                                    // leaves it false.
                                    if(database != null && "true".equalsIgnoreCase(database)) _currentServiceComponent._database = true;
                                }
                                else if (attributeName.equalsIgnoreCase("database-version"))
                                {
                                	// A non-numeric value throws NumberFormatException. Neither
                                	// catch below handles it, so it leaves the method after the
                                	// finally block closes the parser.
                                	_currentServiceComponent._databaseVersion = Integer.parseInt(service.getAttributeValue(i));
                                }
                            }
                            // Recorded from the start tag alone. For example, class="a.B"
                            // database-provider="true" database-version="3" adds (a.B, 3), while
                            // the same element with enable="false" or no class adds nothing.
                            if(_currentServiceComponent._enable && _currentServiceComponent._database &&
                               !TextUtils.isEmpty(_currentServiceComponent._class)) {
                            	_databasesList.add(new TDatabaseComponentClass(_currentServiceComponent._class, _currentServiceComponent._databaseVersion));
                            }
                        }
                        else if (service.getName().equalsIgnoreCase("database-provider")) {
                        	
                        	// A class is required and the version defaults to 0 when absent.
                        	// Entries with no class are dropped.
                        	String className = null;
                        	int databaseVersion = 0;
                        	for (int j = 0; j < service.getAttributeCount(); ++j)
                            {
                                String attributeName = service.getAttributeName(j);
                                if (attributeName.equalsIgnoreCase("class")) {
                                	className  = service.getAttributeValue(j);
                                }
                                else if (attributeName.equalsIgnoreCase("version")) {
                                	databaseVersion = Integer.parseInt(service.getAttributeValue(j));
                                }
                            }
                        	
                        	if(!TextUtils.isEmpty(className)) {
                        		_databases.add(new TDatabaseComponentClass(className, databaseVersion));
                            }
                        }
                        else if (service.getName().equalsIgnoreCase("database")) {
                        	
                        	// Only one name and version are kept. A later database element
                        	// overwrites an earlier one.
                        	for (int j = 0; j < service.getAttributeCount(); ++j)
                            {
                                String attributeName = service.getAttributeName(j);
                                if (attributeName.equalsIgnoreCase("name")) {
                                	_databaseName  = service.getAttributeValue(j);
                                }
                                else if (attributeName.equalsIgnoreCase("version")) {
                                	_databaseVersion = Integer.parseInt(service.getAttributeValue(j));
                                }
                            }
                        }
                        
                        // This is a separate check from the tag chain above. Unlike service
                        // attributes, "name" and "value" here are matched case-sensitively, so
                        // name="interval" value="60" stores interval=60, but Name="interval" is
                        // ignored.
                        if (service.getAttributeCount() > 0 && service.getName().equalsIgnoreCase("parameter") && _currentTag == TAG_SERVICE)
                        {
                            String param = null;
                            String value = null;
                            for(int i = 0; i < service.getAttributeCount(); i++) {
                                String attributeName = service.getAttributeName(i);
                                if(attributeName.equals("name")) {
                                    param = service.getAttributeValue(i);
                                }
                                else if(attributeName.equals("value")) {
                                    value = service.getAttributeValue(i);
                                }
                            }
                            // A parameter missing either attribute is skipped.
                            if(param != null && value != null) {
                                _currentServiceComponent._parameters.put(param, value);
                            }
                        }
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        parse = false;
                        break;
                }
                // next() is not called once END_DOCUMENT is reached, which would otherwise keep
                // returning the same event.
                if (parse) service.next();
            }
        }
        catch (IOException ex)
        {
            // After a read or parse error, whatever was parsed so far stays in the lists. A
            // service element that was opened but not closed is not added.
            if (AppConfig.DEBUG) Log.e("MOBILEBACKUP", "SyncConfig", ex);
        }
        catch (XmlPullParserException ex)
        {
            if (AppConfig.DEBUG) Log.e("MOBILEBACKUP", "SyncConfig", ex);
        }
        finally
        {
            // Runs on success and on any exception, releasing the resource parser.
            service.close();
        }
    }

    public List<TServiceComponentClass> getServiceComponents()
    {
        // The parser's own list, not a copy. It is empty rather than null when no service element
        // was read.
        return _services;
    }
    
    public List<TDatabaseComponentClass> getDatabaseComponents()
    {
        return _databasesList;
    }
    
    public List<TDatabaseComponentClass> getDatabases()
    {
        return _databases;
    }
    
    public String getDatabaseName()
    {
        return _databaseName;
    }
    
    public int getDatabaseVersion()
    {
        // 0 when the XML had no database element or it had no version attribute.
        return _databaseVersion;
    }

}
