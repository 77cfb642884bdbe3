package com.galnovex.uap.ieop.licclient.service;

import com.galnovex.uap.ieop.licclient.exception.LicenseCheckException;

import java.io.IOException;

/**
 * License服务端
 */
public interface IServerService {
    final String SERVLET_URL = "/service/batchLicenseCheckServlet";
    
    /**
     * 获取传入产品代码的License 最后更新时间
     * 
     * @param serverUrl
     *            服务端地址.如:http://server.example http://server.example:8080
     * @param username
     *            用户名称.如: xxx
     * @param identity
     *            包含用户的标识符.如:身份证等
     * @param modules
     *            产品
     * @return
     * @throws LicenseCheckException
     *             按照服务路口约定，返回的数组长度为传入的产品数量+1, +1的最后部分有服务端的时间. 如果服务端发生异常，最后部分的服务端时间为-1
     * @throws IOException
     */
    long[] getLicense(String serverUrl, String username, String identity,
	    String[] modules, long[] lastServices) throws IOException,
	    LicenseCheckException;
}
