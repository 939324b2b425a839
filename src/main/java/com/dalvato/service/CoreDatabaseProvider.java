package com.dalvato.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class provides access to all database
 */
public class CoreDatabaseProvider extends ContentProvider {

	/** Tag for the logs */
	private static final String TAG = "CoreDatabaseProvider - "; //$NON-NLS-1$
	/** Core database helper */
	private CoreDatabaseHelper mOpenHelper;
	/** Components managed by the core database provider */
	private HashMap<String, IDatabaseComponent>	mComponents = new HashMap<String, IDatabaseComponent>();

	/**
	 * Internal class
	 */
	public static class TDatabaseVersion {
		/** Configured version of database */
		ServiceParserConfig.TDatabaseComponentClass configVersion;
		/** Last version of database */
		int	lastVersion;

		/**
		 * Construction
		 * @param a_VersionConfig new configuration version
		 * @param a_LastVersion last version of database
		 */
		public TDatabaseVersion (ServiceParserConfig.TDatabaseComponentClass a_VersionConfig, int a_LastVersion) {
			// lastVersion is -1 when no version was ever stored for configVersion._class.
			configVersion = a_VersionConfig;
			lastVersion = a_LastVersion;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		if (AppConfig.DEBUG)
			Log.d("MOBILEBACKUP", TAG+"onCreate"); //$NON-NLS-1$

		// Get the list of services/databases to create
		ServiceParserConfig oParser = new ServiceParserConfig();
		Map<IDatabaseComponent, TDatabaseVersion> oDatabasesVersions = new HashMap<IDatabaseComponent, TDatabaseVersion>(); 

		SharedPreferences oPref = getContext().getSharedPreferences("coredb", Context.MODE_PRIVATE);

		oParser.loadAndParse(getContext().getResources());
		final List<ServiceParserConfig.TDatabaseComponentClass> oComponents = oParser.getDatabaseComponents();
		final List<ServiceParserConfig.TDatabaseComponentClass> oDatabases = oParser.getDatabases();

		// With nothing configured, the provider still reports success but creates no helper and no
		// component.
		if ((oComponents == null || oComponents.isEmpty()) && 
				(oDatabases == null || oDatabases.isEmpty())) {
			return true;
		}

		String sDatabaseName = oParser.getDatabaseName();
		int iDatabaseVersion = oParser.getDatabaseVersion();

		// SQLiteOpenHelper rejects a version below 1 with IllegalArgumentException, so a bad
		// version is logged and nothing is set up.
		if (TextUtils.isEmpty(sDatabaseName) || iDatabaseVersion <= 0) {
			Log.e("MOBILEBACKUP", TAG+"onCreate, no database name or bad version, database name = "+sDatabaseName+", database version = "+iDatabaseVersion); //$NON-NLS-1$//$NON-NLS-2$
			return true;
		}
		
		// Create and open core database helper
		mOpenHelper = new CoreDatabaseHelper(getContext(), sDatabaseName, iDatabaseVersion);
		
		IDatabaseComponent oDatabaseComponent;
		
		// Open components (databases)

		mComponents = new HashMap<String, IDatabaseComponent>(oComponents.size());
		IDatabaseProviderComponent oProvider;
		int iLastDatabaseVersion;

		for (ServiceParserConfig.TDatabaseComponentClass oConfigComponent : oDatabases) {
			oDatabaseComponent = ServiceFactory.newDatabaseComponent(oConfigComponent._class);
			if (oDatabaseComponent != null) {
				if (AppConfig.DEBUG)
					Log.d("MOBILEBACKUP", TAG+"onCreate, new providerId = "+oDatabaseComponent.getProviderId()); //$NON-NLS-1$
				// open receives the helper before setComponents runs at the end, so opening the
				// database inside open would reach the helper's callbacks with no version map.
				oDatabaseComponent.open(getContext(), mOpenHelper);
				// Calls are routed by provider id, so a duplicate id replaces the earlier entry
				// here. Both instances stay in the version map, which is keyed by instance, and
				// both still get onCreate or onUpgrade.
				mComponents.put(oDatabaseComponent.getProviderId(), oDatabaseComponent);
				
				// Get last version of database
				iLastDatabaseVersion = oPref.getInt(oConfigComponent._class, -1);
				
				// Add to list of databases
				oDatabasesVersions.put(oDatabaseComponent, new TDatabaseVersion(oConfigComponent, iLastDatabaseVersion));
								
				if (AppConfig.DEBUG)
					Log.d("MOBILEBACKUP", TAG+"onCreate, providerId = "+oDatabaseComponent.getProviderId()+", last version = "+iLastDatabaseVersion+", new version = "+oConfigComponent._version); //$NON-NLS-1$ //$NON-NLS-3$ //$NON-NLS-5$
			}
			else 
				Log.e("MOBILEBACKUP", TAG+"onCreate, impossible to create the component : "+oConfigComponent); //$NON-NLS-1$
		}

		for (ServiceParserConfig.TDatabaseComponentClass oConfigComponent : oComponents) {
			oProvider = ServiceFactory.newDatabaseProviderComponent(oConfigComponent._class);
			if (oProvider != null) {			
				// Every database component of one provider shares the version key of the
				// provider's class, so all of them are created or upgraded against one stored
				// version.
				List<IDatabaseComponent> oDatabaseComponents = oProvider.getDatabaseComponents();
				if (oDatabaseComponents != null) {
					for (Iterator iter = oDatabaseComponents.iterator(); iter.hasNext();) {
						oDatabaseComponent = (IDatabaseComponent)iter.next();
						if (AppConfig.DEBUG)
							Log.d("MOBILEBACKUP", TAG+"onCreate, new providerId = "+oDatabaseComponent.getProviderId()); //$NON-NLS-1$
						oDatabaseComponent.open(getContext(), mOpenHelper);
						mComponents.put(oDatabaseComponent.getProviderId(), oDatabaseComponent);
						
						// Get last version of database
						iLastDatabaseVersion = oPref.getInt(oConfigComponent._class, -1);						
						// Add to list of databases
						oDatabasesVersions.put(oDatabaseComponent, new TDatabaseVersion(oConfigComponent, iLastDatabaseVersion));
										
						if (AppConfig.DEBUG)
							Log.d("MOBILEBACKUP", TAG+"onCreate, providerId = "+oDatabaseComponent.getProviderId()+", last version = "+iLastDatabaseVersion+", new version = "+oConfigComponent._version); //$NON-NLS-1$ //$NON-NLS-3$ //$NON-NLS-5$
					}
				} else {
					Log.e("MOBILEBACKUP", TAG+"onCreate, the component : "+oConfigComponent+" have no IDatabaseComponent interface"); //$NON-NLS-1$//$NON-NLS-2$
				}
			}
			else {
				Log.e("MOBILEBACKUP", TAG+"onCreate, impossible to create the component : "+oConfigComponent); //$NON-NLS-1$
			}
		}

		// This must come last and before the database is first opened, because the helper's
		// onCreate and onOpen read this map.
		mOpenHelper.setComponents(oDatabasesVersions);
		
		return true;
	}

	//*** CONTENT PROVIDER METHODS ***

	/**
	 * The first path segment is the name of the class the uri must point on
	 * @param a_Uri Uri to query or modify
	 * @return Returns the name of the instance to retrieve
	 */
	private String getFirstPathSegment(final Uri a_Uri) {
		String sRet = null;
		List<String> oPathSegments = a_Uri.getPathSegments();
		if ((oPathSegments != null) && (oPathSegments.size() > 0))
			sRet = oPathSegments.get(0);
		if (AppConfig.VERBOSE)
			Log.v("MOBILEBACKUP", TAG + "getFirstPathSegment, return " + sRet); //$NON-NLS-1$
		return sRet;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri a_Uri, String a_Where, String[] a_Args) {
		
		if (AppConfig.VERBOSE)
			Log.v("MOBILEBACKUP", TAG+"delete, uri = "+a_Uri+", where = "+a_Where); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Get the provider id
		String sProviderId = getFirstPathSegment(a_Uri);
		// Every CRUD method routes the same way: the first path segment picks the component, and a
		// missing or unknown id is logged and answered with 0 or null, not an exception.
		if (sProviderId != null) {
			// Get the database component
			final IDatabaseComponent oComponent = mComponents.get(sProviderId);
			if (oComponent != null)
				return oComponent.delete(a_Uri, a_Where, a_Args);
			else 
				Log.e("MOBILEBACKUP", TAG+"delete, unknown provider-id = "+sProviderId); //$NON-NLS-1$
		}
		else
			Log.e("MOBILEBACKUP", TAG+"delete, no provider-id"); //$NON-NLS-1$

		return 0;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri a_Uri) {
		
		if (AppConfig.VERBOSE)
			Log.v("MOBILEBACKUP", TAG+"getType, uri = "+a_Uri); //$NON-NLS-1$
		
		// Get the provider id
		String sProviderId = getFirstPathSegment(a_Uri);
		if (sProviderId != null) {
			// Get the database component
			final IDatabaseComponent oComponent = mComponents.get(sProviderId);
			if (oComponent != null)
				return oComponent.getType(a_Uri);
			else 
				Log.e("MOBILEBACKUP", TAG+"getType, unknown provider-id = "+sProviderId); //$NON-NLS-1$
		}
		else
			Log.e("MOBILEBACKUP", TAG+"getType, no provider-id"); //$NON-NLS-1$
		
		return null;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri a_Uri, ContentValues a_Value) {
		
		if (AppConfig.VERBOSE)
			Log.v("MOBILEBACKUP", TAG+"insert, uri = "+a_Uri); //$NON-NLS-1$
		
		// Get the provider id
		String sProviderId = getFirstPathSegment(a_Uri);
		if (sProviderId != null) {
			// Get the database component
			final IDatabaseComponent oComponent = mComponents.get(sProviderId);
			if (oComponent != null)
				return oComponent.insert(a_Uri, a_Value);
			else 
				Log.e("MOBILEBACKUP", TAG+"insert, unknown provider-id = "+sProviderId); //$NON-NLS-1$
		}
		else
			Log.e("MOBILEBACKUP", TAG+"insert, no provider-id"); //$NON-NLS-1$

		return null;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_SortOrder) {
		
		if (AppConfig.VERBOSE)
			Log.v("MOBILEBACKUP", TAG+"query, uri = "+a_Uri); //$NON-NLS-1$
		
		// Get the provider id
		String sProviderId = getFirstPathSegment(a_Uri);
		// An unrouted URI returns a null cursor, so callers must check for null.
		if (sProviderId != null) {
			// Get the database component
			final IDatabaseComponent oComponent = mComponents.get(sProviderId);
			if (oComponent != null)
				return oComponent.query(a_Uri, a_Projection, a_Selection, a_SelectionArgs, a_SortOrder);
			else 
				Log.e("MOBILEBACKUP", TAG+"query, unknown provider-id = "+sProviderId); //$NON-NLS-1$
		}
		else
			Log.e("MOBILEBACKUP", TAG+"query, no provider-id"); //$NON-NLS-1$

		return null;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri a_Uri, ContentValues a_Value, String a_Where,	String[] a_Args) {
		
		if (AppConfig.VERBOSE)
			Log.v("MOBILEBACKUP", TAG+"update, uri = "+a_Uri+", where = "+a_Where); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Get the provider id
		String sProviderId = getFirstPathSegment(a_Uri);
		if (sProviderId != null) {
			// Get the database component
			final IDatabaseComponent oComponent = mComponents.get(sProviderId);
			if (oComponent != null)
				return oComponent.update(a_Uri, a_Value, a_Where, a_Args);
			else 
				Log.e("MOBILEBACKUP", TAG+"update, unknown provider-id = "+sProviderId); //$NON-NLS-1$
		}
		else
			Log.e("MOBILEBACKUP", TAG+"update, no provider-id"); //$NON-NLS-1$
		
		return 0;
	}
}
