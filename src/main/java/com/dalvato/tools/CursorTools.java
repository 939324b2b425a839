package com.dalvato.tools;

import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Tools for Cursor response. ie, verify cursor validity...
 */
public class CursorTools {
	/*** TAG */
	private static final String TAG = "CursorTools - ";

	/**
	 * Checking cursor validity
	 * 
	 * @param a_Cursor
	 *            Cursor to check
	 * @return true if cursor is valid, false otherwise
	 */
	public static boolean checkCursor(final Cursor a_Cursor) {
		// Returns true only for a non-null cursor with at least one row that is now on its first
		// row. When it returns false on a non-null cursor, that cursor has already been closed and
		// must not be used again.
		boolean retcode = false;

		if (a_Cursor == null) {
			if (AppConfig.DEBUG) {
				Log.e("MOBILEBACKUP", TAG + "invalid cursor: ");
			}
		} else if (a_Cursor.getCount() > 0) {
			// A positive count does not guarantee the move succeeds. The cursor is closed here so
			// that a false result always means a closed cursor.
			if (!a_Cursor.moveToFirst()) {
				if (AppConfig.DEBUG) {
					Log.e("MOBILEBACKUP", TAG + "invalid cursor: ");
				}
				a_Cursor.close();
			} else {
				retcode = true;
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.e("MOBILEBACKUP", TAG + "invalid uri: ");
			}
			// An empty cursor is closed as well, so the caller never has to close it on a false
			// result.
			a_Cursor.close();
		}
		return retcode;
	}

	/**
	 * Get the int contained in the first row of the cursor and close the cursor
	 * 
	 * @param a_cursor
	 *            cursor to extract the int from
	 * @param a_columnIndex
	 *            index of the column that contains the int
	 * @return the int contained in the cursor or -1 if there is no int. Note that if the
	 *         cursor does not contain any row, this method will also return -1.
	 */
	public static int getFirstIntAndClose(final Cursor a_cursor, final int a_columnIndex) {
		// The finally block always closes the cursor, including on the early -1 returns and when
		// getInt throws. The cursor must not be null.
		try {
			if (!a_cursor.moveToFirst()) {
				return -1;
			}

			// A NULL column and an empty cursor both give -1, so a stored value of -1 cannot be
			// told apart from "no value".
			if (a_cursor.isNull(a_columnIndex)) {
				return -1;
			}

			return a_cursor.getInt(a_columnIndex);
		} finally {
			a_cursor.close();
		}
	}

	/**
	 * Get the long contained in the first row of the cursor and close the cursor
	 * 
	 * @param a_cursor
	 *            cursor to extract the long from
	 * @param a_columnIndex
	 *            index of the column that contains the long
	 * @return the long contained in the cursor or -1 if there is no long. Note that
	 *         if the cursor does not contain any row, this method will also return -1.
	 */
	public static long getFirstLongAndClose(final Cursor a_cursor, final int a_columnIndex) {
		try {
			if (!a_cursor.moveToFirst()) {
				return -1;
			}

			if (a_cursor.isNull(a_columnIndex)) {
				return -1;
			}

			return a_cursor.getLong(a_columnIndex);
		} finally {
			a_cursor.close();
		}
	}

	/**
	 * Get the blob contained in the first row of the cursor and close the cursor
	 * 
	 * @param a_cursor
	 *            cursor to extract the blob from
	 * @param a_columnIndex
	 *            index of the column that contains the blob
	 * @return the blob contained in the cursor or null if there is no blob. Note that
	 *         if the cursor does not contain any row, this method will also return
	 *         null.
	 */
	public static byte[] getFirstBlobAndClose(final Cursor a_cursor, final int a_columnIndex) {
		try {
			if (!a_cursor.moveToFirst()) {
				return null;
			}

			if (a_cursor.isNull(a_columnIndex)) {
				return null;
			}

			return a_cursor.getBlob(a_columnIndex);
		} finally {
			a_cursor.close();
		}
	}

	/**
	 * Get the string contained in the first row of the cursor and close the cursor
	 * 
	 * @param a_cursor
	 *            cursor to extract the string from
	 * @param a_columnIndex
	 *            index of the column that contains the string
	 * @return the string contained in the cursor or null if there is no string. Note
	 *         that if the cursor does not contain any row, this method will also
	 *         return null.
	 */
	public static String getFirstStringAndClose(final Cursor a_cursor, final int a_columnIndex) {
		try {
			if (!a_cursor.moveToFirst()) {
				return null;
			}

			if (a_cursor.isNull(a_columnIndex)) {
				return null;
			}

			return a_cursor.getString(a_columnIndex);
		} finally {
			a_cursor.close();
		}
	}

	/**
	 * Reads the current row only. It neither moves nor closes the cursor, so the caller must have
	 * positioned it first.
	 */
	public static long getLong(final Cursor a_cursor, final int a_columnIndex,
			final long a_defaultValue) {
		if (a_cursor.isNull(a_columnIndex)) {
			return a_defaultValue;
		}

		return a_cursor.getLong(a_columnIndex);
	}

	/**
	 * Same contract as getLong: the current row is read, and the default is returned only for a
	 * NULL column.
	 */
	public static int getInt(final Cursor a_cursor, final int a_columnIndex,
			final int a_defaultValue) {
		if (a_cursor.isNull(a_columnIndex)) {
			return a_defaultValue;
		}

		return a_cursor.getInt(a_columnIndex);
	}
}
