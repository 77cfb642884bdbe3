/*
 * Provides a template for one license-server round trip. Subclasses supply the form arguments and
 * parse the decrypted reply. doAction builds the request, attaches the RSA processor and connects
 * with a five-second connect timeout. Once the request exists, it releases the connection whatever
 * the outcome.
 */
package com.galnovex.uap.ieop.licclient.http;

import com.galnovex.uap.ieop.licclient.encrypt.HttpServiceSafeProcessor;
import com.galnovex.uap.ieop.licclient.exception.LicenseCheckException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Http请求License服务器的Action
 */
public abstract class LicenseServerHttpAction {
    /* 设置请求参数 */
    protected abstract void setArguemnts(HttpPostRequest request);
    
    /* 处理返回值 */
    protected abstract Object processResult(String result) throws LicenseCheckException;
    
    public Object doAction(String aURL) throws IOException, LicenseCheckException {
	URL url = null;
	try {
	    url = new URL(aURL);
	} catch (MalformedURLException e) {
	    e.printStackTrace();
	    // A malformed address returns the boxed value -1 in place of a parsed result, and the
	    // server is never contacted.
	    return -1;
	}
	HttpPostRequest request = new HttpPostRequest(url);
	try {
	    // 设置加密方式
	    request.setSafeProcessor(new HttpServiceSafeProcessor());
	    // 设置参数
	    setArguemnts(request);
	    request.connect(5);
	    // 处理返回值
	    return processResult(request.getResponse());
	} finally {
	    // Runs after a successful parse and also after an exception from setting arguments,
	    // connecting or parsing.
	    if (request != null) {
		try {
		    request.destroy(); // 销毁链接
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	}
    }
}
