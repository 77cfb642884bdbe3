/*
 * Checks the RSA helper and the request processor with a 1024-bit key pair made once for the
 * class. byPrivateKey plays the other side with the private half, so the tests can open what the
 * client seals and seal what it opens.
 */
package com.galnovex.uap.ieop.licclient.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galnovex.uap.ieop.licclient.encrypt.HttpServiceSafeProcessor;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 许可协议的加解密测试, 密钥对只在测试中生成
 */
public class RSASecurityHelperTest {
	/**
	 * The UTF-8 form is 126 bytes, because each Chinese character takes 3, which is over 117, so
	 * it encrypts as two 128-byte blocks: the 256 asserted below.
	 */
	private static final String REQUEST = "username=张三&uuid=110101199003071234-workstation-0042"
			+ "&lastts=1700000000000,1700000000001,1700000000002&productCode=P1,P2,P3";
	private static KeyPair pair;
	private static String publicKey;

	@BeforeClass
	public static void makeKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		pair = generator.generateKeyPair();
		// The MIME encoder wraps lines with CRLF and a trailing CRLF is added, so the helper's
		// MIME decoder has to skip line breaks.
		publicKey = Base64.getMimeEncoder().encodeToString(pair.getPublic().getEncoded()) + "\r\n";
	}

	/** 用私钥按块处理, 如同服务端 */
	private static byte[] byPrivateKey(int mode, byte[] data, int blockSize) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, pair.getPrivate());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Unlike the helper's do-while, this loop handles no block for empty data.
		for (int i = 0; i < data.length; i += blockSize) {
			out.write(cipher.doFinal(data, i, Math.min(blockSize, data.length - i)));
		}
		return out.toByteArray();
	}

	@Test
	public void severalBlocksRoundTripWithThePrivateHalf() throws Exception {
		byte[] sent = Base64.getDecoder().decode(RSASecurityHelper.encryptByPublicKey(REQUEST, publicKey));
		assertEquals(256, sent.length);
		assertEquals(REQUEST, new String(byPrivateKey(Cipher.DECRYPT_MODE, sent, 128), "UTF-8"));

		String answer = Base64.getEncoder().encodeToString(
				byPrivateKey(Cipher.ENCRYPT_MODE, REQUEST.getBytes("UTF-8"), 117));
		assertEquals(REQUEST, RSASecurityHelper.decryptByPublicKey(answer, publicKey));
	}

	@Test
	public void safeProcessorSendsWholeBlocksAndRejectsAnswersNotMadeByTheServer() throws Exception {
		HttpServiceSafeProcessor processor = new HttpServiceSafeProcessor();
		String body = processor.encrypt(REQUEST);
		assertTrue(body.startsWith("message="));
		assertEquals(256, Base64.getDecoder().decode(URLDecoder.decode(body.substring(8), "UTF-8")).length);

		// Text sealed by the test's key, the same text unsealed and an empty string must each make
		// decrypt throw.
		String forged = Base64.getEncoder().encodeToString(
				byPrivateKey(Cipher.ENCRYPT_MODE, "1700000000000@1&2".getBytes("UTF-8"), 117));
		for (String answer : new String[] { forged, "1700000000000@1&2", "" }) {
			try {
				processor.decrypt(answer);
				fail("decrypted: " + answer);
			} catch (Exception expected) {
			}
		}
	}
}
