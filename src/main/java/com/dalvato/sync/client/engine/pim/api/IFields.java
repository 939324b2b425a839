package com.dalvato.sync.client.engine.pim.api;

/**
 * The interface provide the "supported components" for a field.
 */
public interface IFields {
	/**
	 * Return true if <code>field</code> is supported for the <code>component</code>.
	 * @param field The field to test
	 * @param component The component
	 */
	boolean isSupported(int field, int component);

	/**
	 * Get all components that support the given field.
	 * @param field the field to get the supported component
	 * @return the slots that support the field
	 */
	boolean[] getSupportedComponents(int field);
}
