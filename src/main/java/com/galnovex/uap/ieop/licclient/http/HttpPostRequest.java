/*
 * Sends one form-encoded POST over plain HTTP and keeps the whole response body as a string.
 * Callers add arguments, optionally set an ISafeProcessor, call connect once and read getResponse.
 * They then call destroy to close the stream and connection. The processor encrypts the body
 * before it is written and decrypts the raw response after it is read; without one, both pass
 * through unchanged.
 */
package com.galnovex.uap.ieop.licclient.http;

import com.galnovex.uap.ieop.licclient.encrypt.ISafeProcessor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * http post 参数请求
 * 
 */
public class HttpPostRequest {
	/**
	 * This is the <code>URL</code> that opened the <code>URL</code> connection
	 * to the remote server.
	 */
	private URL url;

	/**
	 * This is the <code>HttpURLConnection</code> that connected to the remote
	 * server.
	 */
	private HttpURLConnection conn;
	/**
	 * Null means a direct connection; otherwise the connection is opened through this proxy.
	 */
	private Proxy proxy;
	/**
	 * The response stream is kept here so that destroy can close it.
	 */
	private InputStream input;
	/**
	 * Properties keeps one value per name, so setting a name again replaces the earlier value.
	 */
	private Properties arguments;
	/**
	 * Stays null until connect has read the body and, if a processor is set, decrypted it.
	 */
	private String response;

	/**
	 * 安全处理器
	 */
	private ISafeProcessor safeProcessor;

	/**
	 * 
	 * @param url
	 */
	public HttpPostRequest(URL url) {
		this(url, null);
	}

	/**
	 * 
	 * @param url
	 * @param proxy
	 */
	public HttpPostRequest(URL url, Proxy proxy) {
		this.url = url;
		this.proxy = proxy;
		this.arguments = new Properties();
	}

	/**
	 * 
	 * @param name
	 * @param value
	 */
	public HttpPostRequest setRequestArgument(String name, String value) {
		this.arguments.setProperty(name, value);
		return this;
	}

	/**
	 * 销毁链接
	 */
	public void destroy() {
		// Close errors are ignored so that disconnect still runs. Both fields are then nulled, so
		// a repeated destroy does nothing and connect may be called again.
		if(this.input!=null){
			try {
				this.input.close();
			} catch (IOException e) {}
		}
		if (this.conn != null){
			this.conn.disconnect();
		}
		this.conn = null;
		this.input = null;
	}

	/**
	 * @return
	 */
	public String getResponse() {
		return this.response;
	}

	/**
	 * 
	 * @param timeoutInSecond
	 * @throws IOException
	 */
	public void connect(int timeoutInSecond) throws IOException {
		String protocol = this.url.getProtocol();

		// Only the http scheme passes; https and any other scheme are rejected before a connection
		// is opened.
		if (!protocol.equalsIgnoreCase("http")) {
			throw new IOException("Illegal Protocol " + this.url.getProtocol());
		}

		// A second connect fails here while conn is still set, that is, until destroy clears it.
		if (this.conn != null)
			throw new IllegalStateException(
					"attempt to reprepare remote channel for write: " + this.url);
		if (this.proxy != null) {
			this.conn = (HttpURLConnection) this.url.openConnection(proxy);
		} else {
			this.conn = (HttpURLConnection) this.url.openConnection();
		}
		conn.setUseCaches(false);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		// A chunk length of zero or less makes HttpURLConnection use its default chunk size, so
		// the body is sent chunked without a Content-Length.
		conn.setChunkedStreamingMode(-1);
		conn.setRequestProperty("Content-type",
				"application/x-www-form-urlencoded");
		conn.setInstanceFollowRedirects(true);
		// Seconds are converted to milliseconds, for example 5 becomes 5000. This value limits
		// only establishing the connection.
		conn.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutInSecond));
		conn.connect();
		String aPostContent = this.processPostContent(this.arguments);
		// With no arguments nothing is written, and the request goes out with an empty body.
		if ((aPostContent != null) && (aPostContent.length() > 0)) {
			aPostContent = this.safeProcess(true, aPostContent);  // 进行加密
			DataOutputStream os = new DataOutputStream(conn.getOutputStream());
			try {
				os.writeBytes(aPostContent);
				os.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
		}
		// getInputStream waits for the reply and throws IOException when the server answers with
		// an error status.
		this.input = conn.getInputStream();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] rawbuf = new byte[1024];
		int len;
		while ((len = this.input.read(rawbuf)) != -1) {
			buffer.write(rawbuf, 0, len);
		}
		// ISO-8859-1 maps each byte to exactly one char, so the raw bytes reach the decrypter
		// unchanged.
		String rawResponse = new String(buffer.toByteArray(), "ISO-8859-1");
		// Unlike encryption, a decryption failure is raised to the caller as an IOException that
		// carries the cause.
		if (this.safeProcessor != null) {
			try {
				this.response = this.safeProcessor.decrypt(rawResponse); // 进行解密
			} catch (Exception e) {
				throw new IOException("Failed to decrypt response from " + this.url, e);
			}
		} else {
			this.response = rawResponse;
		}
	}
	/**
	 * 进行加解密
	 * @param isEncrypt
	 * @param source
	 * @return
	 */
	private String safeProcess(boolean isEncrypt, String source) {
		// With no processor, or when the processor throws, the source is returned as it is; any
		// exception is only printed.
		if(safeProcessor!=null){
			try{
				if(isEncrypt){
					return this.safeProcessor.encrypt(source);
				}else{
					return this.safeProcessor.decrypt(source);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return source;
	}

	/**
	 * 根据参数转换为post内容
	 * @param arguments
	 * @return
	 */
	protected String processPostContent(Properties arguments) {
		// A null result tells connect to write no body.
		if ((arguments == null) || (arguments.isEmpty())) {
			return null;
		}
		StringBuilder buffer = new StringBuilder();
		Set<Object> keySet = arguments.keySet();
		Iterator<Object> it = keySet.iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			String value = arguments.getProperty(key);
			// Pairs are joined as key=value with & between them, for example username=a&uuid=b.
			// The order is whatever the Properties table iteration yields.
			if (buffer.length() > 0)
				buffer.append("&");
			buffer.append(key);
			buffer.append("=");
			buffer.append(value);
		}
		return buffer.toString();
	}

	public ISafeProcessor getSafeProcessor() {
		return safeProcessor;
	}

	/**
	 * Must be set before connect to affect both the request body and the response.
	 */
	public void setSafeProcessor(ISafeProcessor safeProcessor) {
		this.safeProcessor = safeProcessor;
	}
}
