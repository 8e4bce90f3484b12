/*
 * Hashes a string's bytes in the platform default charset with MD5 and returns the digest as
 * lowercase hexadecimal, or null when no MD5 provider is available.
 */
package com.weldavex.file.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {
	public static String md5(String data) {
		String result = null;
        
        try {
        	byte[] dataBytes = data.getBytes();
        	
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            
            messageDigest.update(dataBytes, 0, dataBytes.length);
            
            // Signum 1 reads the 16 digest bytes as an unsigned number, so the hex text never
            // carries a minus sign.
            BigInteger bigInt = new BigInteger(1,messageDigest.digest());
            
            result = bigInt.toString(16);
        } catch (NoSuchAlgorithmException e) {
            // Algorithm is missing, print out stack trace for debugging
            e.printStackTrace();
        }
        return result;
	}
}
