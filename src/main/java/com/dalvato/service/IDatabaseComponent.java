package com.dalvato.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * This interface must be implemented by all classes containing a database definition. 
 */
public interface IDatabaseComponent {
	/**
	 * Return the provider id associated to this database component
	 * @return the provider id
	 */
	String getProviderId(); 
	/**
	 * Open the database component with the given database open helper
	 * @param a_Context used to open the database 
	 * @param a_OpenHelper to open the database
	 */
	void open(Context a_Context, SQLiteOpenHelper a_OpenHelper);
	/**
	 * Is called each time an opened database does not have the same version that the external one
	 * Nb if the database is empty (created) the onCreate method will be called with a_Upgrading to false
	 * @param a_Db the database already open
	 * @param a_Upgrading if true, this mean that we are currently on upgrading mode
	 */
	void onCreate(SQLiteDatabase a_Db, boolean a_Upgrading);
	/**
	 *	Is called each time an opened database does not have the same version that the external one
	 * Nb the opened database __must__ have each time the same version that the external database
	 * @param a_Db the database already open
	 * @param a_OldVersion internal database version
	 * @param a_NewVersion external database version
	 */
	void onUpgrade(SQLiteDatabase a_Db, int a_OldVersion, int a_NewVersion);
	/**
	 * Return the content type
	 * @param a_Uri 
	 * @return the content type
	 */
	String getType(Uri a_Uri);
	/**
	 * Insert data in the table
	 * @param a_Uri
	 * @param a_Values
	 * @return 
	 */
	Uri insert(Uri a_Uri, ContentValues a_Values);
	/**
	 * Update data in the table
	 * @param a_Uri
	 * @param a_Values 
	 * @param a_Where
	 * @param a_WhereArgs
	 * @return
	 */
	int update(Uri a_Uri, ContentValues a_Values, String a_Where, String[] a_WhereArgs);
	/**
	 * Delete data in the table
	 * @param a_Uri
	 * @param a_Where
	 * @param a_WhereArgs
	 * @return
	 */
	int delete(Uri a_Uri, String a_Where, String[] a_WhereArgs);
	/**
	 * Query data from the table/view
	 * @param a_Uri
	 * @param a_Projection
	 * @param a_Selection
	 * @param a_SelectionArgs
	 * @param a_SortOrder
	 * @return
	 */
	Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_SortOrder);
}
