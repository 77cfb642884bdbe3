/*
 * Encrypts and decrypts text with an RSA public key given as Base64 X.509 text, cutting data into
 * blocks the PKCS#1 cipher can take. Both public methods rebuild the key with toPublicKey, get the
 * modulus length in bytes from blockSize, and pass the data to doFinalByBlock, which joins each
 * block's output. Encryption feeds chunks 11 bytes shorter than the modulus and Base64-encodes the
 * joined result. Decryption MIME-decodes the text and feeds modulus-length chunks.
 */
package com.galnovex.uap.ieop.licclient.utils;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA公钥加解密帮助类, 消息按密钥长度分块处理, 密文为Base64文本
 */
public class RSASecurityHelper {
	/**
	 * 用公钥加密消息
	 * @param message 明文(UTF-8)
	 * @param key Base64编码的X.509公钥
	 * @return Base64编码的密文
	 * @throws Exception
	 */
	public static String encryptByPublicKey(String message, String key) throws Exception {
		RSAPublicKey publicKey = toPublicKey(key);
		byte[] data = doFinalByBlock(Cipher.ENCRYPT_MODE, publicKey,
				message.getBytes("UTF-8"), blockSize(publicKey) - 11); // PKCS#1 填充占11字节
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * 用公钥解密私钥加密的消息
	 * @param message Base64编码的密文
	 * @param key Base64编码的X.509公钥
	 * @return 明文(UTF-8)
	 * @throws Exception 不是该公钥对应私钥生成的密文时
	 */
	public static String decryptByPublicKey(String message, String key) throws Exception {
		RSAPublicKey publicKey = toPublicKey(key);
		byte[] data = doFinalByBlock(Cipher.DECRYPT_MODE, publicKey,
				Base64.getMimeDecoder().decode(message), blockSize(publicKey));
		return new String(data, "UTF-8");
	}

	private static RSAPublicKey toPublicKey(String key) throws Exception {
		byte[] encoded = Base64.getMimeDecoder().decode(key); // 密钥中含有换行
		return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(encoded));
	}

	private static int blockSize(RSAPublicKey publicKey) {
		// Rounds bits up to bytes: a 1024-bit modulus gives (1024+7)/8 = 128, so encryption takes
		// 117-byte chunks and each one yields a 128-byte block.
		return (publicKey.getModulus().bitLength() + 7) / 8;
	}

	/**
	 * 分块进行加解密, 至少处理一块
	 */
	private static byte[] doFinalByBlock(int mode, RSAPublicKey publicKey,
			byte[] data, int blockSize) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, publicKey);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int offset = 0;
		// The do-while runs once even for empty data, so an empty message still encrypts to one
		// block.
		do {
			out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
			offset += blockSize;
		} while (offset < data.length);
		return out.toByteArray();
	}
}
