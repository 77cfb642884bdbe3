/*
 * Checked exception whose only state is the message given to its single constructor.
 */
package com.galnovex.uap.ieop.licclient.exception;

/**
 * License校验异常
 */
public class LicenseCheckException extends Exception {
    public LicenseCheckException(String message) {
	super(message);
    }
}
