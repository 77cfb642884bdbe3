/*
 * Fetches license values for one product by wrapping its code and last timestamp in one-element
 * arrays for the shared HTTP service.
 */
package com.galnovex.uap.ieop.licclient;

import com.galnovex.uap.ieop.licclient.service.HttpSeviceImpl;
import com.galnovex.uap.ieop.licclient.service.IServerService;

/**
 * 管理端获取客户端强制进行注册的帮助类
 */
public class ClientLicenceHelper {
    /**
     * One shared implementation serves every call; the shown class has no fields, so calls share
     * no state.
     */
    private static IServerService service = new HttpSeviceImpl();

    public static long[] getLicence(String serverUrl, String username,
	    String identity, String productCode, long lastTs)
	    throws Exception {
	// The result has two entries: index 0 holds this product's value and index 1 the server time.
	return service.getLicense(serverUrl, username, identity,
		new String[] { productCode }, new long[] { lastTs });
    }
}
