/*
 * Turns bytes into DES-encrypted uppercase hex strings and back, using DES in ECB mode with PKCS5
 * padding and the single defaultKey for both directions. Because ECB with a fixed key maps equal
 * input to equal output, the same text always encrypts to the same hex, which lets callers use the
 * result as a lookup key. Errors are printed and turned into null or empty results instead of
 * being thrown.
 */
package com.nornenex.ezhouxing.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipherUtil {
	/**
	 * Key bytes handed to DESKeySpec by both encryptDes and decryptDes; the two must match for
	 * decryption to succeed.
	 */
	private static byte[] defaultKey = { 0, 0, 0, 0, 0, 0, 0, 0 };
	
	/*
	 * 将字节数组转换为16进制字符串的形式
	 */
	public static String toHex(byte[] buffer) {
		if (buffer == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(buffer.length * 2);
		for (int i = 0; i < buffer.length; i++) {
			appendHexByte(sb, buffer[i]);
		}
		return sb.toString();
	}

	private static void appendHexByte(StringBuffer sb, byte b) {
		String s16 = "0123456789ABCDEF";
		// Masking with 0x0F after the shift drops sign extension: byte -1 (0xFF) gives indexes 15
		// and 15, so "FF", and byte 10 gives "0A".
		sb.append(s16.charAt((b >> 4) & 0x0F)).append(s16.charAt(b & 0x0F));
	}

	/*
	 * 将16进制字符串转换为字节数组的形式
	 */
	public static byte[] fromHex(String hex) {
		// Reads two characters per byte, in either letter case. An odd final character is dropped,
		// and a non-hex pair throws NumberFormatException. "FF" parses to 255, which byteValue
		// turns into -1.
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = Integer.valueOf(hex.substring(i * 2, i * 2 + 2), 16)
					.byteValue();
		}
		return result;
	}

	/**
	 * DES 加密
	 * @param datasource byte[]
	 * @param passwordBytes byte[]
	 * @return byte[]
	 */
	private static byte[] encryptDes(byte[] datasource, byte[] passwordBytes) {
		SecureRandom random = new SecureRandom();
		byte[] result = null;
		try {
			DESKeySpec desKey = new DESKeySpec(passwordBytes);
			// 创建一个密匙工厂，然后用它把DESKeySpec转换成SecretKey
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(desKey);
			// Cipher对象实际完成加密操作
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			// 用密匙初始化Cipher对象
			cipher.init(Cipher.ENCRYPT_MODE, securekey, random);
			// 现在，获取数据并加密
			// 正式执行加密操作
			result = cipher.doFinal(datasource);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// PKCS5 padding makes the output a multiple of 8 bytes: 5 input bytes give 8, and 8 give
		// 16. Any failure leaves result null.
		return result;
	}
	
	public static String encryptToHex(byte[] source){
		if(source != null){
			try {
				byte[] encryptedBytes = encryptDes(source, defaultKey);
				// When encryptDes fails, its null makes toHex return "", so this method yields ""
				// on cipher failure and null only for a null source.
				return toHex(encryptedBytes);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * DES 解密
	 * @param src byte[]
	 * @param passwordBytes byte[]
	 * @return byte[]
	 */
	private static byte[] decryptDes(byte[] src, byte[] passwordBytes) {
		SecureRandom random = new SecureRandom();
		byte[] result = null;
		try {
			DESKeySpec desKey = new DESKeySpec(passwordBytes);
			// 创建一个密匙工厂，然后用它把DESKeySpec转换成SecretKey
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(desKey);
			// Cipher对象实际完成解密操作
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			// 用密匙初始化Cipher对象
			cipher.init(Cipher.DECRYPT_MODE, securekey, random);
			// 现在，获取数据并解密
			// 正式执行解密操作
			result = cipher.doFinal(src);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String decryptToString(byte[] source){
		if(source != null){
			try {
				byte[] result = decryptDes(source, defaultKey);
				if(result != null){
					// Decrypted bytes are read as UTF-8, matching how DataStore encodes its values
					// before encrypting them.
					return new String(result, "UTF-8");
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}
}
