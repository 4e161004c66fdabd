/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters, or "" if MD5
 * is unavailable.
 */
package com.nornenex.ezhouxing.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
	public static String md5(String origin){
	    String result = "";  
	    try {
	        MessageDigest md = MessageDigest.getInstance("MD5");  
	        // getBytes uses the platform default charset, so non-ASCII text can hash differently
	        // under other charsets. A null origin throws NullPointerException, which the catch
	        // does not handle.
	        md.update(origin.getBytes());  
	        byte b[] = md.digest();  
	        int i;  
	  
	        StringBuffer buf = new StringBuffer("");  
	        for (int offset = 0; offset < b.length; offset++) {
	            i = b[offset];  
	            // Converts the signed byte to 0..255 and zero-pads values below 16, so byte -1
	            // gives "ff" and byte 10 gives "0a".
	            if (i < 0)
	                i += 256;  
	            if (i < 16)
	                buf.append("0");  
	            buf.append(Integer.toHexString(i));  
	        }
	        result = buf.toString();  
	     
	    } catch (NoSuchAlgorithmException e) {  
	        e.printStackTrace();
	    } 
	    
	    return result;
	}
}
