package com.dalvato.sync.client.engine.pim.api;

/**
 * Thrown when a field is not supported by the item.
 */
public class UnsupportedFieldException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnsupportedFieldException(String message) {
		super(message);
	}
}
