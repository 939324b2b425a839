package com.dalvato.sync.client.engine.pim.api;

/**
 * Thrown when a value is added to a field which holds no more values.
 */
public class FieldFullException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FieldFullException(String message) {
		super(message);
	}
}
