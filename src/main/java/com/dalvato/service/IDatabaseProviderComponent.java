package com.dalvato.service;

import java.util.List;

/**
 * This interface must be implemented by all classes containing one or more database definition. 
 */
public interface IDatabaseProviderComponent {
	/**
	 * Return the database components managed by this class
	 * @return A list of database components, null if unknown 
	 */
	List<IDatabaseComponent> getDatabaseComponents();
}
