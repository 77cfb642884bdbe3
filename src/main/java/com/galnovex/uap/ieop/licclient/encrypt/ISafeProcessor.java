/*
 * Defines how a plain message is turned into its wire form and back.
 */
package com.galnovex.uap.ieop.licclient.encrypt;

/**
 * 消息加解密处理接口
 * 
 */
public interface ISafeProcessor {
	public String encrypt(String message) throws Exception;

	public String decrypt(String message) throws Exception;
}
