/*
 * Inherits all behaviour from BDefaultDevice unchanged; only its type differs.
 */
package com.dalvato.service.devices;

public class BSamsungDevice extends BDefaultDevice {
	@SuppressWarnings("unused")
	private static final String TAG = "BSamsungDevice - ";
}
