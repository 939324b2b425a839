package com.dalvato.sync.client.engine.encoder.pim;

import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.utils.BUtils;

import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Text codec of the vObjects (vCard 2.1): one "NAME;ATTRIBUTES:VALUE" line per value, names and
 * attributes taken from the fields table (BFields), compound values joined with ";", binary values
 * in base 64, lines longer than 75 characters folded (CRLF and one space). The subclasses read and
 * write the values of the item through the hooks.
 *
 * Field types returned by getFieldType: 1 binary, 2 int, 3 date, 4 string, 5 string array,
 * 6 boolean.
 */
public abstract class BVObjectEncoder {

	private static final int LINE_LENGTH = 75;

	private static final String CRLF = "\r\n";

	protected BFields _fields;

	private String _header;

	private String _footer;

	public BVObjectEncoder(String a_Header, String a_Footer) {
		_header = a_Header;
		_footer = a_Footer;
	}

	public BFields getFields() {
		return _fields;
	}

	public boolean isSupported(int a_FieldId, int a_AttributesId) {
		return getFields() != null && getFields().isSupported(a_FieldId, a_AttributesId);
	}

	protected String getFieldName(int a_FieldId) {
		return (getFields() == null) ? null : getFields().getFieldName(a_FieldId);
	}

	protected String getAttributesName(int a_FieldId, int a_AttributesId) {
		return (getFields() == null) ? null : getFields().getAttributesName(a_FieldId, a_AttributesId);
	}

	protected int getAttributesId(String a_FieldName, String a_AttributesName) {
		return (getFields() == null) ? -1 : getFields().getAttributesId(a_FieldName, a_AttributesName);
	}

	/**
	 * @return the field the device stamps itself at each change (never decoded), -1 if none
	 */
	protected int getRevisionId() {
		return -1;
	}

	/**
	 * A compound string field keeps its ";" separators: it is neither escaped nor unescaped.
	 */
	protected boolean isCompound(int a_FieldId) {
		return getFieldType(a_FieldId) == 5;
	}

	protected abstract int[] getFilledFields();

	protected abstract void removeField(int a_FieldId);

	protected abstract int getFieldType(int a_FieldId);

	protected abstract int countValues(int a_FieldId);

	protected abstract int getAttributes(int a_FieldId, int a_Pos);

	protected abstract byte[] getBinary(int a_FieldId, int a_Pos);

	protected abstract int getInt(int a_FieldId, int a_Pos);

	protected abstract long getDate(int a_FieldId, int a_Pos);

	protected abstract String getString(int a_FieldId, int a_Pos);

	protected abstract String[] getStringArray(int a_FieldId, int a_Pos);

	protected abstract String getBoolean(int a_FieldId, int a_Pos);

	protected abstract void setInt(int a_FieldId, int a_AttributesId, String a_Value);

	protected abstract void setDate(int a_FieldId, int a_AttributesId, String a_Value);

	protected abstract void setString(int a_FieldId, int a_AttributesId, String a_Value);

	protected abstract void setStringArray(int a_FieldId, int a_AttributesId, String[] a_Values);

	protected abstract void setBoolean(int a_FieldId, int a_AttributesId, String a_Value);

	protected abstract void setBinary(int a_FieldId, int a_AttributesId, byte[] a_Value);

	protected abstract void setForUpdate(boolean a_Update);

	/**
	 * Called for each value whose field or attributes the fields table does not support.
	 */
	protected abstract void checkUnsupported(int[] a_FieldIds, OutputStream a_Out, int a_FieldId,
			int a_AttributesId) throws SyncException;

	protected abstract String dateToUTC(long a_Date);

	/**
	 * @return the value as written in the vObject (escaped), null when there is none
	 */
	protected String get(int a_FieldType, int a_FieldId, int a_Index) throws SyncException {
		switch (a_FieldType) {
		case 1:
			byte[] binary = getBinary(a_FieldId, a_Index);
			return (binary == null) ? null : Base64.encodeBase64String(binary);
		case 2:
			return Integer.toString(getInt(a_FieldId, a_Index));
		case 3:
			return dateToUTC(getDate(a_FieldId, a_Index));
		case 5:
			String[] values = getStringArray(a_FieldId, a_Index);
			if (values == null) {
				return null;
			}
			StringBuilder compound = new StringBuilder();
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					compound.append(';');
				}
				if (values[i] != null) {
					compound.append(escape(values[i]));
				}
			}
			return compound.toString();
		case 6:
			return getBoolean(a_FieldId, a_Index);
		default:
			String value = getString(a_FieldId, a_Index);
			return isCompound(a_FieldId) ? value : escape(value);
		}
	}

	/**
	 * Escapes "\", ";" and the line breaks of a value.
	 */
	protected String escape(String a_Value) {
		if (a_Value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(a_Value.length() + 8);
		String value = a_Value.replace("\r\n", "\n");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == ';') {
				escaped.append('\\').append(c);
			} else if (c == '\n' || c == '\r') {
				escaped.append("\\n");
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	private static String unescape(String a_Value) {
		StringBuilder value = new StringBuilder(a_Value.length());
		for (int i = 0; i < a_Value.length(); i++) {
			char c = a_Value.charAt(i);
			if (c == '\\' && i + 1 < a_Value.length()) {
				c = a_Value.charAt(++i);
				value.append((c == 'n' || c == 'N') ? '\n' : c);
			} else {
				value.append(c);
			}
		}
		return value.toString();
	}

	public byte[] encode() throws SyncException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(512);
		write(out, _header);
		int[] fieldIds = getFilledFields();
		if (fieldIds != null) {
			for (int i = 0; i < fieldIds.length; i++) {
				int count = countValues(fieldIds[i]);
				for (int j = 0; j < count; j++) {
					int attributes = getAttributes(fieldIds[i], j);
					if (isSupported(fieldIds[i], attributes)) {
						int type = getFieldType(fieldIds[i]);
						encode(out, fieldIds[i], attributes, get(type, fieldIds[i], j),
								(type == 1) ? "ENCODING=BASE64" : null);
					} else {
						checkUnsupported(fieldIds, out, fieldIds[i], attributes);
					}
				}
			}
		}
		write(out, _footer);
		return out.toByteArray();
	}

	/**
	 * Writes one property line; a null value writes nothing.
	 *
	 * @param a_Parameters
	 *            parameters written after the attributes (such as the encoding), or null
	 */
	protected void encode(OutputStream a_Out, int a_FieldId, int a_AttributesId, String a_Value,
			String a_Parameters) throws SyncException {
		if (a_Value == null) {
			return;
		}
		StringBuilder line = new StringBuilder(getFieldName(a_FieldId));
		String attributes = getAttributesName(a_FieldId, a_AttributesId);
		if (attributes != null) {
			line.append(';').append(attributes);
		}
		if (a_Parameters != null) {
			line.append(';').append(a_Parameters);
		}
		line.append(':');
		line.append(a_Value);
		// Fold the line: CRLF and a space before each further 74 characters
		for (int pos = LINE_LENGTH; pos < line.length(); pos += LINE_LENGTH + 2) {
			line.insert(pos, CRLF + " ");
		}
		line.append(CRLF);
		if (a_Parameters != null && a_Parameters.startsWith("ENCODING=BASE64")) {
			// vCard 2.1: an empty line ends a base 64 value
			line.append(CRLF);
		}
		write(a_Out, line.toString());
	}

	private static void write(OutputStream a_Out, String a_Text) throws SyncException {
		try {
			a_Out.write(a_Text.getBytes("UTF-8"));
		} catch (IOException e) {
			throw new SyncException(SyncException.ITEM_ACCESS_ERROR, e.getMessage());
		}
	}

	/**
	 * Sets the values of a vObject into the item. When updating, the supported fields the item
	 * holds are emptied first, so that the values the vObject leaves out are removed.
	 *
	 * @return the number of values set
	 */
	public int decode(boolean a_Update, byte[] a_Data) throws SyncException {
		String text;
		try {
			text = new String(a_Data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new SyncException(SyncException.ITEM_PARSING_ERROR, e.getMessage());
		}
		// Unfold: a line break followed by a space or a tab continues the line
		text = text.replace(CRLF, "\n").replace('\r', '\n').replace("\n ", "").replace("\n\t", "");
		String begin = _header.substring(0, _header.indexOf(CRLF));
		if (!text.trim().toUpperCase().startsWith(begin)) {
			throw new SyncException(SyncException.ITEM_PARSING_ERROR, "not a " + begin);
		}
		setForUpdate(a_Update);
		int[] filledFields = getFilledFields();
		if (a_Update && filledFields != null) {
			for (int i = 0; i < filledFields.length; i++) {
				if (isSupported(filledFields[i], 0)) {
					removeField(filledFields[i]);
				}
			}
		}
		int count = 0;
		String[] lines = BUtils.split(text, '\n', false);
		for (int i = 0; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0 && decode(lines[i].substring(0, colon), lines[i].substring(colon + 1))) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Sets the value of one property line.
	 *
	 * @param a_Name
	 *            the name and the parameters ("TEL;HOME,CELL", "PHOTO;ENCODING=BASE64;JPEG")
	 * @return true when the value was set
	 */
	private boolean decode(String a_Name, String a_Value) throws SyncException {
		String[] names = BUtils.split(a_Name.toUpperCase(), ';', false);
		int fieldId = (getFields() == null) ? -1 : getFields().getFieldId(names[0]);
		if (fieldId < 0 || fieldId == getRevisionId() || !isSupported(fieldId, 0)) {
			return false;
		}
		StringBuilder attributesName = new StringBuilder();
		for (int i = 1; i < names.length; i++) {
			// the encoding and charset are not attributes; TYPE= is the vCard 3.0 form of them
			if (!names[i].startsWith("ENCODING=") && !names[i].startsWith("CHARSET=")) {
				if (attributesName.length() > 0) {
					attributesName.append(',');
				}
				attributesName.append(names[i].startsWith("TYPE=") ? names[i].substring(5) : names[i]);
			}
		}
		int attributes = (attributesName.length() == 0) ? 0 : getAttributesId(names[0], attributesName.toString());
		if (attributes < 0) {
			attributes = 0;
		}
		switch (getFieldType(fieldId)) {
		case 1:
			setBinary(fieldId, attributes, Base64.decodeBase64(a_Value));
			break;
		case 2:
			setInt(fieldId, attributes, unescape(a_Value));
			break;
		case 3:
			setDate(fieldId, attributes, unescape(a_Value));
			break;
		case 5:
			BStringTokenizer tokens = new BStringTokenizer(a_Value, ";", true);
			String[] values = new String[tokens.getNbTokens()];
			for (int i = 0; i < values.length; i++) {
				String token = tokens.getNextToken();
				values[i] = (token == null) ? null : unescape(token);
			}
			setStringArray(fieldId, attributes, values);
			break;
		case 6:
			setBoolean(fieldId, attributes, unescape(a_Value));
			break;
		default:
			setString(fieldId, attributes, isCompound(fieldId) ? a_Value : unescape(a_Value));
			break;
		}
		return true;
	}
}
