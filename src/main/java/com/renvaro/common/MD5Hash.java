/*
 * Supplies the Hash base class with an MD5 MessageDigest instance.
 */
package com.renvaro.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Hash extends Hash {
	public MD5Hash() throws NoSuchAlgorithmException {
		super(MessageDigest.getInstance("MD5"));
	}
}
