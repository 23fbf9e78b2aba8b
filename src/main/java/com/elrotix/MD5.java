package com.elrotix;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5 {
	// MD5 of the text's UTF-8 bytes, as 32 lowercase hex digits
	public static String stringMD5(String src)
	{
		try{
			byte[] digest = MessageDigest.getInstance("MD5").digest(src.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		}catch(Exception e){
			throw new IllegalStateException(e);
		}
	}
}
