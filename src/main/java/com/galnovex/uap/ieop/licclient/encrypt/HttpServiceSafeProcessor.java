/*
 * Encrypts outgoing request text with RSASecurityHelper under the fixed key, and sends the cipher
 * text as a single form field named message. Responses are decrypted with the same key.
 */
package com.galnovex.uap.ieop.licclient.encrypt;

import com.galnovex.uap.ieop.licclient.utils.RSASecurityHelper;

import java.net.URLEncoder;

/**
 * Http服务请求的消息加解密实现
 */
public class HttpServiceSafeProcessor implements ISafeProcessor {
	protected final String KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCC1mfJQoW16hvUzLtND4IUdpbAR0ICdQZL+yvj\r\n" +
            "d4AgLIw55iEQQw2Qpar47kUrMo3wbwJXLC0s2q2Nnt0xAsmPxKCoDfbvToXq5VeJsV8HQWED2D0X\r\n" +
            "rf2oaE7e7Ac4bEBveIwBEFiyDa62dq0H3E/c7YTRA3TWptgl1/YchnGlpQIDAQAB\r\n";
	
	@Override
	public String encrypt(String message) throws Exception {
		// UTF-8 URL encoding stops reserved characters in the cipher text from being read as form
		// syntax.
		return "message=" + URLEncoder.encode(RSASecurityHelper.encryptByPublicKey(
				message, KEY), "UTF-8");
	}

	@Override
	public String decrypt(String message) throws Exception {
		return RSASecurityHelper.decryptByPublicKey(message, KEY);
	}
}
