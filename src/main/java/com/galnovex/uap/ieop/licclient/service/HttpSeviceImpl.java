/*
 * Posts the username, the identity, the comma-joined last timestamps and the comma-joined product
 * codes to the batch license servlet, then turns the reply into a long array. The reply must look
 * like serverTime@v1&v2&...; the values land at indices 0 to n-1 and the server time at index n.
 * getLicense then rejects a server time that is missing or more than 24 hours away from the local
 * clock.
 */
package com.galnovex.uap.ieop.licclient.service;

import com.galnovex.uap.ieop.licclient.exception.LicenseCheckException;
import com.galnovex.uap.ieop.licclient.http.HttpPostRequest;
import com.galnovex.uap.ieop.licclient.http.LicenseServerHttpAction;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

/**
 * 基于HttpService的服务端
 */
public class HttpSeviceImpl implements IServerService{
    @Override
    public long[] getLicense(String serverUrl, final String username,
	    final String identity, final String[] modules, long[] lastServices)
	    throws IOException, LicenseCheckException {
	LicenseServerHttpAction checkAction = new LicenseServerHttpAction() {
	    @Override
	    protected void setArguemnts(HttpPostRequest request) {
		// 设置参数
		request.setRequestArgument("username", username)
			.setRequestArgument("uuid", identity)
			.setRequestArgument("lastts", join(lastServices))
			.setRequestArgument("productCode", join(modules)); // 产品代码.
	    }

	    @Override
	    protected Object processResult(String response)
		    throws LicenseCheckException {
		// 解析返回值.并进行校验
		String[] split = response.split("@");
		// Exactly one @ is required; for example, 123@5&7 splits into the time 123 and the value
		// list 5&7.
		if (split.length != 2) {
		    String msg = MessageFormat.format(
			    "服务端返回数据异常. 返回数据为 {0}, 后续操作无法进行.", response);
		    throw new LicenseCheckException(msg);
		}
		long[] results = new long[modules.length + 1];
		// The -1 stays if the time does not parse, and getLicense then reports this as a server
		// failure.
		results[modules.length] = -1;
		try {
		    results[modules.length] = Long.parseLong(split[0]);
		} catch (NumberFormatException e) {
		    e.printStackTrace();
		}
		String[] resultSplits = split[1].split("&");
		// Values beyond the module count are ignored, and missing or unparsable ones stay 0. For
		// example, two modules with the reply 9@5 give [5, 0, 9].
		for (int i = 0; i < resultSplits.length && i < modules.length; i++) {
		    try {
			results[i] = Long.parseLong(resultSplits[i]);
		    } catch (NumberFormatException e) {
			e.printStackTrace();
		    }
		}
		return results;
	    }

	};
	long[] results = (long[]) checkAction.doAction(serverUrl
		+ SERVLET_URL); // 调用方法
	if (results.length != modules.length + 1) {
	    throw new LicenseCheckException("批量注册失败!");
	}
	int index = modules.length;
	if (results[index] == -1) {
	    throw new LicenseCheckException("获取服务端信息失败. 请联系管理员.");
	}
	// With local time T, a server time more than 86,400,000 ms before or after T fails this check.
	if (Math.abs(results[index] - System.currentTimeMillis()) > TimeUnit.HOURS
		.toMillis(24)) {
	    throw new LicenseCheckException("本地时间和服务端时间超过了24小时. 请联系管理员.");
	}
	return results;
    }

    /**
     * String 数组转换为 , 分隔的字符串
     * @param array
     * @return
     */
    protected String join(String[] array){
	// An empty array gives an empty string; {a, b} gives a,b.
	StringBuilder sb=new StringBuilder();
	for(int i=0;i<array.length;i++){
	    sb.append(array[i]);
	    if(i!=array.length-1)
		sb.append(",");
	}
	return sb.toString();
    }
    /**
     * long 数组转换为 , 分隔的字符串
     * @param array
     * @return
     */
    protected String join(long[] array){
	// Works like the String version; for example, {3, 4} gives 3,4.
	StringBuilder sb=new StringBuilder();
	for(int i=0;i<array.length;i++){
	    sb.append(array[i]);
	    if(i!=array.length-1)
		sb.append(",");
	}
	return sb.toString();
    }
}
