package com.dalvato.sync.client.engine.engineclient;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;

import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object kept in the private preferences of the context it is given, under the key
 * custom prefix + object id. Subclasses write and read their fields as a stream.
 */
public abstract class BPersistentObject {

	/** Set by the setters of the subclasses; save() writes only when it is set */
	protected boolean _hasChanged;

	protected PersistenceManager _persistenceManager;

	private String _objectIdCustomPrefix = "";

	private boolean _loadedSuccessfully;

	/**
	 * Stores the objects as Base64 strings in one private preferences file.
	 */
	public static class PersistenceManager {

		private static final String PREFERENCES_NAME = "persistent_objects";

		private final Context _context;

		public PersistenceManager(Object a_Context) {
			_context = (Context) a_Context;
		}

		private SharedPreferences getPreferences() {
			return _context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		}

		/**
		 * @return the stored bytes of the object, or null when none are stored
		 */
		public byte[] read(BPersistentObject a_Object) {
			String value = getPreferences().getString(a_Object.getKey(), null);
			return (value == null) ? null : Base64.decodeBase64(value);
		}

		public void write(BPersistentObject a_Object, byte[] a_Data) {
			getPreferences().edit().putString(a_Object.getKey(), Base64.encodeBase64String(a_Data)).commit();
		}

		public void clean(BPersistentObject a_Object) {
			getPreferences().edit().remove(a_Object.getKey()).commit();
		}

		public boolean alreadyExist(BPersistentObject a_Object) {
			return getPreferences().contains(a_Object.getKey());
		}
	}

	public BPersistentObject(Object a_Context) {
		_persistenceManager = new PersistenceManager(a_Context);
	}

	public abstract void readInfosFromInputStream(DataInputStream a_DataInputStream) throws IOException;

	public abstract void writeInfosToOutputStream(DataOutputStream a_DataOutputStream) throws IOException;

	/** Called by load() when nothing could be read */
	public abstract void setDefaultValues();

	public abstract String getObjectId();

	public void setObjectIdCustomPrefix(String a_Prefix) {
		_objectIdCustomPrefix = (a_Prefix == null) ? "" : a_Prefix;
	}

	String getKey() {
		return _objectIdCustomPrefix + getObjectId();
	}

	/**
	 * Reads the stored object, or sets the default values when none is stored or it cannot be
	 * read.
	 */
	public void load() {
		byte[] data = _persistenceManager.read(this);
		_loadedSuccessfully = (data != null);
		if (data != null) {
			try {
				DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
				readInfosFromInputStream(input);
				input.close();
				_hasChanged = false;
			} catch (IOException e) {
				if (AppConfig.DEBUG) BSyncDBLogger.error(e);
				_loadedSuccessfully = false;
			}
		}
		if (!_loadedSuccessfully) {
			setDefaultValues();
		}
	}

	/**
	 * Writes the object when it has changed since it was loaded or saved.
	 */
	public void save() {
		if (_hasChanged) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream output = new DataOutputStream(bytes);
				writeInfosToOutputStream(output);
				output.close();
				_persistenceManager.write(this, bytes.toByteArray());
				_hasChanged = false;
			} catch (IOException e) {
				if (AppConfig.DEBUG) BSyncDBLogger.error(e);
			}
		}
	}

	/**
	 * Removes the stored object.
	 */
	public void clean() {
		_persistenceManager.clean(this);
	}

	public void setHasChanged(boolean a_HasChanged) {
		_hasChanged = a_HasChanged;
	}

	public void setLoadedSuccesfully(boolean a_LoadedSuccessfully) {
		_loadedSuccessfully = a_LoadedSuccessfully;
	}

	public boolean isLoadSuccessfully() {
		return _loadedSuccessfully;
	}
}
