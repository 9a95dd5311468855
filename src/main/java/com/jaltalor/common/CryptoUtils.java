/*
 * Encrypts and decrypts strings with the RC4 stream cipher and wraps the ciphertext in Base64.
 * Both directions run the same transform. createKeyState builds a fresh 256-byte permutation from
 * the key on each call, and transform XORs the content with the keystream, so applying it twice
 * with one key restores the input.
 */
package com.jaltalor.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class CryptoUtils {

	public static String defaultKey = "YOUR_RC4_KEY";

	/**
	 * base64(RC4(content))
	 * @throws UnsupportedEncodingException
	 */
	public static String encrypt(String content, String key, String charset) throws UnsupportedEncodingException {
		if(null == content || null == key) {
			return null;
		}
		byte[] d = encryptToBytes(content, key, charset);

		return  Base64.encodeToString(d, Base64.DEFAULT);
	}

	public static byte[] encryptToBytes(String content, String key, String charset) throws UnsupportedEncodingException {
		if(null == content || null == key) {
			return null;
		}
		// Without a charset the platform default encodes the text, so decrypt must use the same
		// charset choice to get the same text back.
		if(null == charset || charset.isEmpty()) {
			return transform(content.getBytes(), key); // use default charset
		}
		return transform(content.getBytes(charset), key);
	}
	
	/**
	 * RC4(base64Decoding(content))
	 * @return 解密后的明文
	 * @throws UnsupportedEncodingException
	 */
	public static String decrypt(String content, String key, String charset) throws UnsupportedEncodingException {
		if(null == content || null == key) {
			return null;
		}
		// Decoding Base64 first undoes encrypt's last step, and the XOR keystream is the same one
		// encrypt used.
		byte[] d = Base64.decode(content, Base64.DEFAULT);
		if(null == charset || charset.isEmpty()) {
			return new String(transform(d, key)); // use default charset
		}
		return new String(transform(d, key), charset);
	}
	
	private static byte[] createKeyState(String strKey) {
		
		byte[] key = strKey.getBytes();
		
		byte[] state = new byte[256];
		int sLen = 256;
		int kLen = key.length;
		int index1 = 0;
		int index2 = 0;

		for (int counter = 0; counter < sLen; counter++) {
			state[counter] = (byte) counter;
		}
		// An empty key yields null instead of a state table.
		if (kLen == 0){
			return null;
		}
		for (int counter = 0; counter < sLen; counter++) {
			// In the key schedule, index1 reuses the key bytes cyclically, and & 0xff keeps index2
			// in 0..255, so 200 + 100 + 0 = 300 becomes 44.
			index2 = ((key[index1] & 0xff) + (state[counter] & 0xff) + index2) & 0xff;
			byte tmp = state[counter];
			state[counter] = state[index2];
			state[index2] = tmp;
			index1++;
			index1 %= kLen;
		}
		return state;		
		
	}
	
	/**
	 * cipher
	 * @param content
	 * @param key
	 * @return 密文
	 */
	private static byte[] transform(byte[] content, String key) {
		byte[] state = createKeyState(key);
		byte[] tmp = new byte[content.length];
		
		int iIndex = 0; // 重新从0开始
		int jIndex = 0;
		for (int counter = 0; counter < content.length; counter++) {
			iIndex = ((iIndex + 1) & 0xff); // 取一个字节
			jIndex = (jIndex + (state[iIndex] & 0xff)) & 0xff; // 如果超过1个字节，会溢出，& 0xff 的话上溢不影响结果（尽管不规范）
			byte tmpi = state[iIndex];
			state[iIndex] = state[jIndex];
			state[jIndex] = tmpi;
			// The byte at the sum of the two swapped entries, modulo 256, is the keystream byte
			// XORed with the input.
			int index = ((state[iIndex] & 0xff) + (state[jIndex] & 0xff)) & 0xff;
			tmp[counter] = (byte) (state[index] ^ content[counter]);
		}
		return tmp;
	}
}
