package com.dalvato.sync.client.config;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Writes one column of a provider row: the row of the cursor (its _id appended to the uri), or
 * the uri itself when there is no cursor.
 */
public class TDbUtils {

	public static void setString(ContentResolver a_Resolver, Uri a_Uri, Cursor a_Cursor, String a_Column, String a_Value) {
		ContentValues values = new ContentValues(1);
		values.put(a_Column, a_Value);
		update(a_Resolver, a_Uri, a_Cursor, values);
	}

	public static void setInt(ContentResolver a_Resolver, Uri a_Uri, Cursor a_Cursor, String a_Column, int a_Value) {
		ContentValues values = new ContentValues(1);
		values.put(a_Column, a_Value);
		update(a_Resolver, a_Uri, a_Cursor, values);
	}

	private static void update(ContentResolver a_Resolver, Uri a_Uri, Cursor a_Cursor, ContentValues a_Values) {
		Uri uri = a_Uri;
		if (a_Cursor != null) {
			uri = ContentUris.withAppendedId(a_Uri, a_Cursor.getLong(a_Cursor.getColumnIndexOrThrow("_id")));
		}
		a_Resolver.update(uri, a_Values, null, null);
	}
}
