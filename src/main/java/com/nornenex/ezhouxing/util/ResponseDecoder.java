/*
 * RSA-encrypts request text and decrypts responses with one embedded public key.
 * RSA/ECB/PKCS1Padding handles one key-sized block per doFinal, so data is cut into blocks.
 * encrypt turns text into UTF-8 bytes, encrypts them block by block, and Base64-encodes the
 * result. decryptResponse does the reverse, from Base64 through block decryption to a String. Each
 * step catches its own exceptions and yields null instead of throwing.
 */
package com.nornenex.ezhouxing.util;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class ResponseDecoder {
	private static String algorithm = "RSA";
	/** The server's public key (Base64 X.509); it encrypts requests and decrypts responses. */
	public static String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCs66hT6pKXpTGyUxH8UBR2lm/xgwCVSMtKoNlLAfv/V93Ggtkm59L8u8Q1rGtG+LWttUoMTkXrMenkUdmTQ8KaZnuU/RHqITTnHS7GhN1AE0YD2DdcwwLmuz5Nz37ykwts07hzfqOOpNEDVjMOy/fyHZH9SEUH5aZ2oAxsmz6pbwIDAQAB";

	/**
	 * Returns null when Base64 decoding, key loading or any block fails.
	 */
	public static String decryptResponse(String data) {
		String result = null;
		try {
			byte decrypted[] = decryptWithPublicKey(Base64Codec.decode(data));
			result = new String(decrypted);
			CommonUtils.log("http", (new StringBuilder("response.raw=")).append(result).toString());
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return result;
	}

	/**
	 * keyBytes must be a DER X.509 SubjectPublicKeyInfo for the algorithm field.
	 */
	public static PublicKey loadPublicKey(byte keyBytes[]) throws NoSuchAlgorithmException, InvalidKeySpecException {
		X509EncodedKeySpec x509encodedkeyspec = new X509EncodedKeySpec(keyBytes);
		KeyFactory keyfactory = KeyFactory.getInstance(algorithm);
		return keyfactory.generatePublic(x509encodedkeyspec);
	}

	public static byte[] encryptWithPublicKey(byte data[], PublicKey key) {
		// RSA with PKCS#1 padding takes at most 117 plaintext bytes per block for this key size
		int blockSize = 117;
		byte result[] = null;
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			int length = data.length;
			int offset = 0;
			java.io.ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			int blockCount = 0;
			// Each pass advances the offset by one block. For example, 300 bytes are encrypted as
			// slices of 117, 117 and 66, each giving one full ciphertext block, so three blocks
			// come out.
			for (; length - offset > 0; offset = blockCount * blockSize) {
				byte block[];
				if (length - offset > blockSize)
					block = cipher.doFinal(data, offset, blockSize);
				else
					block = cipher.doFinal(data, offset, length - offset);
				outputStream.write(block, 0, block.length);
				blockCount = blockCount + 1;
			}

			result = outputStream.toByteArray();
			outputStream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return result;
	}

	public static String encrypt(String text) {
		String result = null;
		try {
			// The key is parsed again from its Base64 text on every call.
			PublicKey publickey = loadPublicKey(Base64Codec.decode(publicKey));
			byte encrypted[] = encryptWithPublicKey(text.getBytes("utf-8"), publickey);
			result = Base64Codec.encode(encrypted);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return result;
	}

	private static byte[] decryptWithPublicKey(byte bytes[]) {
		byte result[] = null;
		// ciphertext is processed in 128-byte blocks
		int blockSize = 128;
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			// Decrypting with the public key works only on data produced by the matching
			// private-key operation.
			cipher.init(Cipher.DECRYPT_MODE,
					loadPublicKey(Base64Codec.decode(publicKey)));
			int length = bytes.length;
			int offset = 0;
			int blockCount = 0;
			java.io.ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			for (; length - offset > 0; offset = blockCount * blockSize) {
				byte block[];
				if (length - offset > blockSize)
					block = cipher.doFinal(bytes, offset, blockSize);
				else
					block = cipher.doFinal(bytes, offset, length - offset);
				outputStream.write(block, 0, block.length);
				// Incrementing before recomputing the offset moves to the next 128-byte slice, and
				// the loop ends once the offset reaches the input length.
				blockCount++;
			}

			result = outputStream.toByteArray();
			outputStream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return result;
	}
}
