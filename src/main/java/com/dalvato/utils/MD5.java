package com.dalvato.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a byte array, computed once by the constructor.
 */
public class MD5 {

	private byte[] _digest;

	public MD5(byte[] a_Data) {
		try {
			_digest = MessageDigest.getInstance("MD5").digest(a_Data);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform ships MD5
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the 16 bytes of the digest
	 */
	public byte[] getDigest() {
		return _digest;
	}
}
