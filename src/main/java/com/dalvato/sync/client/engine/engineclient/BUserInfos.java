/*
 * Holds a user's login, password and MSISDN as a persistent object with the fixed id "userinfos".
 * The setters trim their input, turn null or empty into "", and raise _hasChanged only when the
 * stored value really differs. save() passes to the base class only when something changed and
 * both login and password are non-empty. Serialization covers login and password only, and read
 * and write must keep the same field order.
 */
package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BUserInfos extends BPersistentObject {


	/**
	 * User infos id constant
	 */
	private static final String OBJECT_ID = "userinfos"; //$NON-NLS-1$
	private Object				_parameter;
	private String              _login;
	private String              _password;
	private String              _msisdn;

	public BUserInfos(Object a_Parameter, String a_Login, String a_Password, String a_Msisdn) {
		super(a_Parameter);

		_parameter = a_Parameter;
		_login = a_Login;
		_password = a_Password;
		_msisdn = a_Msisdn;
	}
	
	/**
	 * Leaves login, password and msisdn null until a load or a setter fills them, so the getters
	 * may return null before then.
	 */
	public BUserInfos(Object a_Parameter) {
		super(a_Parameter);

		_parameter = a_Parameter;
	}
	
	public Object getParameter() {
		return _parameter;
	}

	@Override
	public void readInfosFromInputStream(DataInputStream a_DataInputStream) throws IOException {
		if(AppConfig.DEBUG) {
			BSyncDBLogger.debug("Settings user loaded");  //$NON-NLS-1$
		}
		// The order must match writeInfosToOutputStream: login first, then password.
		_login = a_DataInputStream.readUTF();
		_password = a_DataInputStream.readUTF();
	}

	@Override
	public void writeInfosToOutputStream(DataOutputStream a_DataOutputStream) throws IOException {
		// DataOutputStream.writeUTF throws NullPointerException on a null string, so both fields
		// must be set before this runs.
		a_DataOutputStream.writeUTF(getLogin());
		a_DataOutputStream.writeUTF(getPassword());
	}

	@Override
	public void setDefaultValues() {
		if(AppConfig.DEBUG) {
			BSyncDBLogger.debug("setDefaultSettingsUser"); //$NON-NLS-1$
		}
	}

	@Override
	public String getObjectId() {
		return OBJECT_ID;
	}

	public void setLogin(String a_Login) {
        String temp;
        if (a_Login != null && a_Login.length() != 0) {
            temp = a_Login.trim();
        }
        else {
            temp = "";  //$NON-NLS-1$
        }
        // For example, setLogin("  bob ") stores "bob", and a second call with "bob" leaves
        // _hasChanged alone; "   " trims to "".
        if (_login == null || _login.compareTo(temp) != 0) {
            _login = temp;
            _hasChanged = true;
        }
	}
	public String getLogin() {
		return _login;
	}

    @Override
	public void save()
    {
		// Skips the write when nothing changed or when either credential is empty, so half-filled
		// credentials are not stored.
		if(_hasChanged && isValidLogin() && isValidPassword()) {
			super.save();
		}
    }

	public void setPassword(String a_Password) {
        String temp;
        if (a_Password != null && a_Password.length() != 0) {
            temp = a_Password.trim();
        }
        else {
            temp = "";  //$NON-NLS-1$
        }
        if (_password == null || _password.compareTo(temp) != 0) {
            _password = temp;
            _hasChanged = true;
        }
	}
	public String getPassword() {
		return _password;
	}

	public void setMsisdn(String a_Msisdn) {
        String temp;
        if (a_Msisdn != null && a_Msisdn.length() != 0) {
            temp = a_Msisdn.trim();
        }
        else {
            temp = "";  //$NON-NLS-1$
        }
        if (_msisdn == null || _msisdn.compareTo(temp) != 0) {
            _msisdn = temp;
            _hasChanged = true;
        }
	}
	public String getMsisdn() {
		return _msisdn;
	}

    /**
     * The login is checked first, so with both login and password missing the error code is 2.
     */
    public void validateMandatoryValues() throws SyncException {
        if (!isValidLogin()) {
            throw new SyncException(2);
        }
        if (!isValidPassword()) {
            throw new SyncException(3);
        }
    }
    public boolean isValidLogin() {
    	return isValidLogin(getLogin());
    }
    /**
     * Checks only for null and empty, not whitespace; values that came through the setters are
     * already trimmed.
     */
    public boolean isValidLogin(String a_Login) {
        return (a_Login != null
                && a_Login.length() > 0);
    }
    public boolean isValidPassword() {
    	return isValidPassword(getPassword());
    }
    public boolean isValidPassword(String a_Password) {
        return (a_Password != null
                && a_Password.length() > 0);
    }

}
