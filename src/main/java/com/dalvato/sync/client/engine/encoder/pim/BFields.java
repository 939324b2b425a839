package com.dalvato.sync.client.engine.encoder.pim;

import com.dalvato.sync.client.engine.engineclient.BPersistentObject;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The class <code>BFields</code> is specific to fields representation in PIM
 * (contacts, events, ...). It represents the list of fields for each object
 * type with a Name-Int table instead of ints only.
 * 
 * This class indicates which fields are supported and which are not for each
 * object (and each type).
 * 
 * Each field can have various attributes and components that are represented
 * by this class.
 */
public class BFields extends BPersistentObject implements IFields {
	
	/** The private object id. */
	private String _objectId;
	
	/** The _pim list. */
	private PIMList _pimList;
	
	/** The _fields by id. */
	private HashMap<Integer, TField> _fieldsById;
	
	/** The _fields by name. */
	private HashMap<String, TField> _fieldsByName;
	
	/**
	 * The Class TField.
	 */
	static class TField {
		
		/** The Attributes by id. */
		private HashMap<Integer, TNamedId> AttributesById;
		
		/** The Field. */
		private TNamedId Field;
		
		/** The Attributes by name. */
		private HashMap<String, TNamedId> AttributesByName;
		
		/** The Components. */
		private TNamedId[] Components;

		/** The Extended. */
		private boolean Extended;
		
		/** The Has preferred. */
		private boolean HasPreferred;
		
	}
	
	/**
	 * This class represents a named ID. A named ID is a simple element that can
	 * be referenced with a number.
	 */
	private static class TNamedId {
		
		/** The Name. */
		private String Name;
		
		/** The Supported. */
		private boolean Supported;
		
		/**
		 * Private constructor to initialize the object.
		 * 
		 * @param a_Id
		 *            The gived id of the component
		 * @param a_Name
		 *            The name of the component
		 * @param a_Supported
		 *            true if the component is supported
		 */
		private TNamedId(int a_Id, String a_Name, boolean a_Supported) {
			// Id is the value stored in the stream and used as a map key. For components it is the
			// array index.
			Id = a_Id;
			Name = a_Name;
			Supported = a_Supported;
		}
		
		/** The Id. */
		private int Id;
	}
	
	/**
	 * The public constructor of this class. It initialize the hashtables to
	 * store other objects.
	 */
	public BFields(final PIMList a_PimList) {
		// The PIM list is also used later to check which fields, attributes and components are
		// supported.
		super(a_PimList.getParameters());
		_pimList = a_PimList;
		_fieldsById = new HashMap<Integer, TField>();
		_fieldsByName = new HashMap<String, TField>();
	}
	
	/**
	 * Sets the id of this object. Each object from the same type has a unique
	 * id. This function allow to set this id.
	 * 
	 * @param a_ObjetctId
	 *            the id of the object
	 */
	public void setObjectId(final String a_ObjetctId) {
		_objectId = a_ObjetctId;
	}
	
	public boolean addField(final int a_Id, final String a_Name) {
		return addField(a_Id, a_Name, false);
	}
	
	public boolean addExtendedField(final int a_Id, final String a_Name) {
		return addField(a_Id, a_Name, true);
	}
	
	/**
	 * Add field. This function is called by addField and addExtendedField to
	 * add a new field to the field list.
	 * 
	 * @param a_Id
	 *            the field id to add
	 * @param a_Name
	 *            the field name to add
	 * @param a_Extended
	 *            true if the field is an extended field
	 * @return true, if successful
	 */
	private boolean addField(final int a_Id, final String a_Name,
			final boolean a_Extended) {
		if ((a_Name == null) || (a_Name.length() < 1) || (a_Id < 0))
			return false;
		// Extended fields are added whatever the PIM list says. Other fields are added only if the
		// list supports their id.
		if (a_Extended || _pimList.isSupportedField(a_Id)) {

		TField field = new TField();
		// New fields start as supported until resetSupported or a stream load clears them.
		field.Field = new TNamedId(a_Id, a_Name, true);
		field.HasPreferred = false;
		field.Extended = a_Extended;
		// Reusing an id or a name replaces the entry in that map only. The other map can still
		// hold the older field.
		_fieldsById.put(a_Id, field);
		_fieldsByName.put(a_Name, field);
		return true;
		} else
			return false;
	}
	
	public boolean addAttributes(final int a_FieldId, final int a_AttributesId,
			final String a_AttributesName) {
		if ((a_FieldId < 0) || (a_AttributesId < 0) || (a_AttributesName == null)
				|| (a_AttributesName.length() < 1))
			return false;
		// Search the field with the given id
		TField field = _fieldsById.get(new Integer(a_FieldId));
		if (field == null)
			return false;

		// Check that the attributes id is supported by the PIM list
		int foundId = 0;
		// The attribute id must be one the PIM list reports for this field. A null list rejects
		// every non-zero id.
		int[] supportedIds = _pimList.getSupportedAttributes(a_FieldId);
		if (supportedIds != null) {
			for (int I = 0; I < supportedIds.length; I++)
				if (a_AttributesId == supportedIds[I]) {
					foundId = supportedIds[I];
					break;
				}
		}

		if (foundId != a_AttributesId)
			return false;

		// Add attributes
		TNamedId attributes = new TNamedId(a_AttributesId, a_AttributesName,
				true);

		if (field.AttributesById == null)
			field.AttributesById = new HashMap<Integer, TNamedId>();
		// Reusing an attribute id or name replaces the earlier entry in that map.
		field.AttributesById.put(new Integer(a_AttributesId), attributes);

		if (field.AttributesByName == null)
			field.AttributesByName = new HashMap<String, TNamedId>();
		field.AttributesByName.put(a_AttributesName, attributes);

		return true;
	}
	
	public boolean setComponents(final int a_FieldId, final String[] a_Components) {
		if ((a_FieldId < 0) || (a_Components == null))
			return false;
		TField field = _fieldsById.get(a_FieldId);
		if (field == null)
			return false;
		else {
			// Replaces any earlier components. Each component's id is its index in the array, and
			// each starts unsupported.
			field.Components = new TNamedId[a_Components.length];
			for (int I = 0; I < a_Components.length; I++)
				field.Components[I] = new TNamedId(I, a_Components[I], false);
		}
		return true;
	}
	
	public boolean setPreferred(final int a_FieldId, final boolean a_Preferred) {
		if (a_FieldId < 0)
			return false;
		TField field = _fieldsById.get(a_FieldId);
		if (field == null)
			return false;
		else
			field.HasPreferred = a_Preferred;
		return true;
	}
	
	/**
	 * The attribute id is ignored. The flag applies to the whole field.
	 */
	public boolean hasPreferred(final int a_FieldId, final int a_AttributesId) {
		if (a_FieldId < 0)
			return false;
		TField field = _fieldsById.get(a_FieldId);
		if (field == null)
			return false;
		else
			return field.HasPreferred;
	}
	
	@Override
	public boolean isSupported(final int a_FieldId, final int a_AttributesId) {
		if (a_FieldId < 0)
			return false;

		// Search for the field
		TField field = _fieldsById.get(a_FieldId);
		if ((field == null) || (field.Field == null) || (field.Field.Supported == false))
			return false;

		// Check if we have to search for attributes
		if (a_AttributesId == 0)
			return true;

		// Search for attributes
		if (field.AttributesById == null)
			return false;
		TNamedId attributes = field.AttributesById.get(a_AttributesId);
		if (attributes == null)
			return false;
		return attributes.Supported;
	}
	
	/**
	 * Checks if is an extended field.
	 * 
	 * @param a_FieldId
	 *            the a_ field id
	 * @return true, if the field is an 'extended-field' else false
	 */
	public boolean isExtended(final int a_FieldId) {
		if (a_FieldId < 0)
			return false;
		TField field = _fieldsById.get(a_FieldId);
		if (field == null)
			return false;
		else
			return field.Extended;
	}
	
	public String getFieldName(final int a_FieldId) {
		if (a_FieldId < 0)
			return null;

		// Search for the field
		TField field = (TField) _fieldsById.get(a_FieldId);
		if (field == null)
			return null;

		return field.Field.Name;
	}
	
	public int getFieldId(final String a_FieldName) {
		if ((a_FieldName == null) || (a_FieldName.length() < 1))
			return -1;

		// Search for the field
		TField field = (TField) _fieldsByName.get(a_FieldName);
		if (field == null)
			return -1;

		return field.Field.Id;
	}
	
	public String getAttributesName(final int a_FieldId, final int a_AttributesId) {
		if ((a_FieldId < 0) || (a_AttributesId < 0))
			return null;

		// Search for the field
		TField field = (TField) _fieldsById.get(new Integer(a_FieldId));
		if (field == null)
			return null;

		// Search for the attributes
		if (field.AttributesById == null)
			return null;

		TNamedId attributes = (TNamedId) field.AttributesById.get(a_AttributesId);
		if (attributes == null)
			return null;

		return attributes.Name;
	}
	
	public int getAttributesId(final String a_FieldName,
			final String a_AttributesName) {
		if ((a_FieldName == null) || (a_FieldName.length() < 1)
				|| (a_AttributesName == null) || (a_AttributesName.length() < 1))
			return -1;

		// Search for the field
		TField field = (TField) _fieldsByName.get(a_FieldName);
		if (field == null)
			return -1;

		// Search for the attributes
		if (field.AttributesByName == null)
			return -1;
		TNamedId attributes = (TNamedId) field.AttributesByName.get(a_AttributesName);
		if (attributes == null)
			return -1;

		return attributes.Id;
	}
	
	public int[] getSupportedFields() {
		// Check if there are fields
		if (_fieldsById == null)
			return null;

		// Search for fields
		Iterator<TField> fields = _fieldsById.values().iterator();
		if (fields == null)
			return null;

		// Count the number of fields
		int nb = 0;
		int[] listId = null;
		ArrayList<TNamedId> temp = new ArrayList<TNamedId>();
		TField field = null;

		while (fields.hasNext()) {
			field = fields.next();
			if ((field != null) && (field.Field != null)) {
				if (field.Field.Supported == true) {
					temp.add(field.Field);
					nb++;
				}
			}
		}
		// Returns null, not an empty array, when nothing is supported. The ids come in HashMap
		// order.
		if (nb < 1)
			return null;
		else {
			// Fill the fields
			listId = new int[temp.size()];
			int i = 0;
			Iterator<TNamedId> ttp = temp.iterator();
			while (ttp.hasNext()) {
				TNamedId name = ttp.next();
				listId[i] = name.Id;
				i++;
			}
		}

		return listId;
	}
	
	@Override
	public boolean[] getSupportedComponents(final int a_FieldId) {
		if (a_FieldId < 0)
			return null;

		// Search for the field
		TField field = _fieldsById.get(a_FieldId);
		if ((field == null) || (field.Components == null)
				|| (field.Components.length < 1))
			return null;

		// Fill the map
		boolean[] supp = new boolean[field.Components.length];
		for (int I = 0; I < field.Components.length; I++)
			if (field.Components[I] != null)
				supp[I] = field.Components[I].Supported;

		return supp;
	}
	
	public String[] getSupportedComponentsName(final int a_FieldId) {
		if (a_FieldId < 0)
			return null;

		// Search for the field
		TField field = _fieldsById.get(a_FieldId);
		if ((field == null) || (field.Components == null)
				|| (field.Components.length < 1))
			return null;

		// Fill the map
		int nb = 0;
		for (int I = 0; I < field.Components.length; I++)
			if ((field.Components[I] != null) && (field.Components[I].Supported))
				nb++;
		if (nb == 0)
			return null;

		String[] comps = new String[nb];
		int c = 0;
		// Names keep component order, and unsupported ones are skipped.
		for (int I = 0; I < field.Components.length; I++)
			if ((field.Components[I] != null) && (field.Components[I].Supported))
				comps[c++] = field.Components[I].Name;

		return comps;
	}
	
	/**
	 * Gets the fields list.
	 * 
	 * @return the fields list
	 */
	public String[] getFieldsList() {
		// Check if there are fields
		if (_fieldsByName == null)
			return null;
		// Search for supported fields
		Iterator<TField> fields = _fieldsByName.values().iterator();
		if (fields == null)
			return null;

		// Count the number of fields
		int nb = 0;
		ArrayList<String> fieldNames = new ArrayList<String>();
		TField field = null;
		while (fields.hasNext()) {
			field = fields.next();
			if ((field != null) && (field.Field != null)
					&& (field.Field.Name != null))
				if (field.Extended || _pimList.isSupportedField(field.Field.Id)) {
					fieldNames.add(field.Field.Name);
					nb++;
				}
		}
		if (nb < 1)
			return null;

		// Fill the fields
		String[] fieldsList = new String[fieldNames.size()];
		fieldNames.toArray(fieldsList);

		return fieldsList;
	}
	
	/**
	 * Gets the list of supported attributes values of the given field.
	 * 
	 * @param a_FieldName
	 *            the name of the field
	 * @return the attributes list String[]
	 */
	public String[] getAttributesList(final String a_FieldName) {
		TField field = _fieldsByName.get(a_FieldName);
		if ((field == null) || (field.AttributesByName == null))
			return null;

		// Search attributes
		Iterator<TNamedId> attributes = field.AttributesByName.values().iterator();
		if (attributes == null)
			return null;

		// --------------------------------------------
		// Read the supported attributes for this field and combine them
		// into the first element of the array
		// --------------------------------------------
		int[] supportedAttributesName = _pimList.getSupportedAttributes(field.Field.Id);
		if ((supportedAttributesName == null) || (supportedAttributesName.length < 1))
			return null;

		int[] allSupportedAttributes = supportedAttributesName;
		// Element 0 becomes the OR of every supported attribute id and is used as a bit mask
		// below. With supported ids {1, 4} the mask is 5, so an attribute with id 5 is kept and
		// one with id 2 is dropped.
		for (int i = 1; i < supportedAttributesName.length; i++)
			allSupportedAttributes[0] = allSupportedAttributes[0]
					| supportedAttributesName[i];

		// Attributes list
		ArrayList<String> attributesList = new ArrayList<String>();
		TNamedId attributesValues = null;
		while (attributes.hasNext()) {
			attributesValues = (TNamedId) attributes.next();
			if ((attributesValues != null) && (attributesValues.Name != null))
				if ((attributesValues.Id & allSupportedAttributes[0]) == attributesValues.Id)
					attributesList.add(attributesValues.Name);
		}
		if (attributesList.size() < 1)
			return null;

		// List of attributes
		String[] attributesListNames = new String[attributesList.size()];
		attributesList.toArray(attributesListNames);

		return attributesListNames;
	}
	
	/**
	 * Gets the list of supported components values of the given field.
	 * 
	 * @param a_FieldName
	 *            the name of the field
	 * @return the components list
	 */
	public String[] getComponentsList(final String a_FieldName) {
		TField field = _fieldsByName.get(a_FieldName);
		if ((field == null) || ((field.Components == null) && (field.HasPreferred == false)))
			return null;

		// Components
		ArrayList<String> components = new ArrayList<String>();
		// "PREFERRED" always comes first when set, so a field with no components can still return
		// a list.
		if (field.HasPreferred)
			components.add("PREFERRED");
		int idx = 0;
		if (field.Components != null)
		{
			for (idx = 0; idx < field.Components.length; idx++) {
				if (field.Components[idx] != null)
					if (field.Components[idx].Name != null)
						if (_pimList.isSupportedArrayElement(field.Field.Id, field.Components[idx].Id))
								components.add(field.Components[idx].Name);
			}
		}
		if (components.size() < 1)
			return null;

		// Values
		String[] componentsNames = new String[components.size()];
		components.toArray(componentsNames);

		return componentsNames;
	}
	
	/**
	 * Attributes and components are cleared as well as fields. The object is marked changed so the
	 * cleared state gets persisted.
	 */
	public void resetSupported() {
		if ((_fieldsById == null) || (_fieldsById.size() < 1))
			return;

		// Fields
		Iterator<TField> fields = _fieldsById.values().iterator();
		TField field = null;
		TNamedId attributes = null;
		while (fields.hasNext()) {
			field = fields.next();
			if (field == null)
				continue;
			if (field.Field != null)
				field.Field.Supported = false;

			// Attributes
			if ((field.AttributesById != null) && (field.AttributesById.size() > 0)) {
				Iterator<TNamedId> iterAttributes = field.AttributesById.values().iterator();
				while (iterAttributes.hasNext()) {
					attributes = (TNamedId) iterAttributes.next();
					if (attributes != null)
						attributes.Supported = false;
				}
			}

			// Components
			if (field.Components != null)
				for (int I = 0; I < field.Components.length; I++)
					if (field.Components[I] != null)
						field.Components[I].Supported = false;
		}

		// Set the object as changed
		setHasChanged(true);
	}
	
	/**
	 * Unknown names are ignored. Only the field flag is set, and its attributes and components
	 * keep their state.
	 */
	public void setSupportedField(final String a_FieldName) {
		if (_fieldsByName == null)
			return;

		// Field
		TField field = _fieldsByName.get(a_FieldName);
		if ((field == null) || (field.Field == null))
			return;

		// Set it as supported
		field.Field.Supported = true;
	}
	
	public void setSupportedAttributes(final String a_FieldName,
			final String[] a_AttributesNames) {
		if (_fieldsByName == null)
			return;

		// Field
		TField field = _fieldsByName.get(a_FieldName);
		if ((field == null) || (field.AttributesByName == null))
			return;

		// Attributes
		TNamedId attributes = null;
		for (int I = 0; I < a_AttributesNames.length; I++) {
			// ------------------------------------------------------------------------------------------
			// Map some phone types to combined attributes
			// (attribute1,attribute2)
			// ------------------------------------------------------------------------------------------
			String sAttributesNameSplitted = a_AttributesNames[I];
			// The TEL check ignores case, but the map lookups below are exact. "CELL" becomes
			// "X-UNTYPED,CELL", which is tried in that order and then as "CELL,X-UNTYPED".
			if (a_FieldName.equalsIgnoreCase("TEL")) {
				if (a_AttributesNames[I].equalsIgnoreCase("HOME"))
					sAttributesNameSplitted = "HOME,VOICE";
				else if (a_AttributesNames[I].equalsIgnoreCase("WORK"))
					sAttributesNameSplitted = "WORK,VOICE";
				else if (a_AttributesNames[I].equalsIgnoreCase("CELL"))
					sAttributesNameSplitted = "X-UNTYPED,CELL";
			}

			String[] splitNames = sAttributesNameSplitted.split(",");
			// A single name is looked up as given, not as split. A combined name uses only its
			// first two parts.
			if (splitNames.length == 1) {
				// Case of a single attribute
				attributes = field.AttributesByName.get(a_AttributesNames[I]);
			} else {
				// Try to find the field directly
				StringBuilder temp = new StringBuilder(sAttributesNameSplitted.length()+1);
				temp.append(splitNames[0]).append(',').append(splitNames[1]);
				attributes = field.AttributesByName.get(temp.toString());
				if (attributes == null) {
					// The field is not find with the first parameters, try the
					// second
					StringBuilder temp1 = new StringBuilder(sAttributesNameSplitted.length()+1);
					temp1.append(splitNames[1]).append(',').append(splitNames[0]);
					attributes = field.AttributesByName.get(temp1.toString());
				}
			}

			// Names that match no registered attribute are skipped silently.
			if (attributes != null) // Set it as supported
				attributes.Supported = true;
		}
	}
	
	public void setSupportedComponents(final String a_FieldName,
			final String[] a_Components) {
		if (_fieldsByName == null)
			return;

		// Search for the field
		TField field = _fieldsByName.get(a_FieldName);
		if ((field == null) || (field.Components == null))
			return;

		// Set components
		for (int I = 0; I < field.Components.length; I++)
			for (int J = 0; J < a_Components.length; J++)
				if ((field.Components[I] != null) && (field.Components[I].Name != null)
						&& (field.Components[I].Name.equals(a_Components[J]))) {
					field.Components[I].Supported = true;
					break;
				}
	}
	
	@Override
	public String getObjectId() {
		return _objectId;
	}
	
	@Override
	public void setDefaultValues() {
	}
	
	@Override
	public void readInfosFromInputStream(final DataInputStream a_DataInputStream)
	throws IOException {
		int n = 0;
		int c = 0;
		// Read all fields
		boolean atLeastOneFiledIsOk = false;
		if (_fieldsById == null)
		{
			setLoadedSuccesfully(false);
			return;
		}
		
		// Everything is cleared first, so only the fields, attributes and components named in the
		// stream end up supported.
		resetSupported();
		
		// Each record is a field id, then attribute ids ending in -1, then component indices
		// ending in -1. The loop runs while at least one 4-byte int is left, so a trailing stub of
		// 1 to 3 bytes is ignored.
		while (a_DataInputStream.available() > 3) {
			n = a_DataInputStream.readInt();
			TField field = _fieldsById.get(new Integer(n));
			// get the current field and update it
			boolean currentFieldIsOk = false;

			// A field whose id is not registered is still read through, and its data is thrown
			// away.
			if ((field != null) && (field.Field != null))
				currentFieldIsOk = true;

			// Set the field to true in the global field list
			if (currentFieldIsOk) {
				// One known field is enough for the load to count as successful.
				atLeastOneFiledIsOk = true;
				field.Field.Supported = true;
			}

			// Read attributes
			while (a_DataInputStream.available() > 3) {
				n = a_DataInputStream.readInt();
				if (n == -1)
					break;
				// Ids under an unknown field are still read and skipped, so the next record starts
				// at the right place in the stream.
				if (!currentFieldIsOk)
					continue;

				if (field.AttributesById != null) {
					TNamedId attributes = (TNamedId) field.AttributesById.get(n);
					if (attributes != null)
						attributes.Supported = true;
				}
			}

			// Read components
			while (a_DataInputStream.available() > 3) {
				c = a_DataInputStream.readInt();
				if (c == -1)
					break;
				if (!currentFieldIsOk)
					continue;

				// Search components
				if (field.Components != null)
					for (int J = 0; J < field.Components.length; J++)
						if ((field.Components[J] != null) && (field.Components[J].Id == c))
							field.Components[J].Supported = true;
			}
		}

		// An empty stream, or one holding only unknown field ids, also counts as a failed load.
		if (!atLeastOneFiledIsOk)
		{
			setLoadedSuccesfully(false);
		}
	}
	
	@Override
	public void writeInfosToOutputStream(final DataOutputStream a_DataOutputStream)
	throws IOException {
		if (_fieldsById != null) {
			// Only supported fields are written. Their order follows the HashMap and is not
			// stable, but the reader finds each field by id, not by position.
			Iterator<TField> fields = _fieldsById.values().iterator();
			if (fields != null) {
				// iterate around the TField list
				TField field = null;
				while (fields.hasNext()) {
					field = fields.next();
					// Check if the field is supported
					if ((field == null) || (field.Field == null)
							|| (!field.Field.Supported))
						continue;

					// Write the field
					a_DataOutputStream.writeInt(field.Field.Id);

					// Write attributes
					if (field.AttributesById != null) {
						Iterator<TNamedId> attributes = field.AttributesById.values().iterator();
						if (attributes != null)
							while (attributes.hasNext()) {
								TNamedId attr = (TNamedId) attributes.next();
								if ((attr != null) && (attr.Supported))
									a_DataOutputStream.writeInt(attr.Id);
							}
					}
					// Always written, even with no attributes, because the reader relies on this
					// -1 to end the attribute list. A field with none writes just its id, -1, -1.
					a_DataOutputStream.writeInt(-1);

					// Write components
					if (field.Components != null)
						for (int I = 0; I < field.Components.length; I++)
							if ((field.Components[I] != null) && (field.Components[I].Supported))
								a_DataOutputStream.writeInt(field.Components[I].Id);
					a_DataOutputStream.writeInt(-1);
				}
			}

		}
	}
}
