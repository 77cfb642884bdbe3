/*
 * JUnit tests that drive the licence client's HTTP classes against an in-process server started
 * fresh for each test. The handler records the method and path and the first body line, then
 * replies with the status and answer fields. Each test sets those fields, calls the client, and
 * then checks what was recorded. The fields are volatile because the handler runs on the server's
 * thread.
 */
package com.galnovex.uap.ieop.licclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galnovex.uap.ieop.licclient.encrypt.ISafeProcessor;
import com.galnovex.uap.ieop.licclient.http.HttpPostRequest;
import com.galnovex.uap.ieop.licclient.http.LicenseServerHttpAction;
import com.galnovex.uap.ieop.licclient.service.IServerService;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 针对测试中本地HTTP服务的各项任务测试
 */
public class LicenceClientTest {
	private HttpServer server;
	private String base;
	private volatile String request;
	private volatile String body;
	private volatile int status = 200;
	private volatile String answer = "";

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
			body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")).readLine();
			byte[] out = answer.getBytes("ISO-8859-1");
			// An empty answer is sent as length -1, meaning no response body; 0 would announce a
			// body of unknown length.
			exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void licenceRequestGoesOutEncryptedAndTheRefusalIsReported() throws Exception {
		status = 403;
		try {
			// The server answers 403, and getLicence must raise an IOException whose message names
			// that status.
			ClientLicenceHelper.getLicence(base, "alice", "110101199003071234", "P1", 0L);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("403"));
		}
		assertEquals("POST " + IServerService.SERVLET_URL, request);
		assertTrue(body, body.startsWith("message="));
		// Drops the 8-character message= prefix, then URL-decodes and Base64-decodes the rest, so
		// the ciphertext length can be pinned at 128 bytes.
		byte[] blocks = Base64.getDecoder().decode(URLDecoder.decode(body.substring(8), "UTF-8"));
		assertEquals(128, blocks.length);

		// Cleared so that assertNull proves the https call was refused before anything reached the
		// server.
		request = null;
		try {
			ClientLicenceHelper.getLicence(base.replace("http:", "https:"), "alice", "1", "P1", 0L);
			fail();
		} catch (IOException e) {
			assertEquals("Illegal Protocol https", e.getMessage());
		}
		assertNull(request);
	}

	@Test
	public void postRequestSendsArgumentsAndReadsTheAnswer() throws Exception {
		answer = "hello";
		HttpPostRequest post = new HttpPostRequest(new URL(base + "/form"))
				.setRequestArgument("a", "1").setRequestArgument("b", "2");
		post.connect(5);
		assertEquals("hello", post.getResponse());
		// Sorted so the check holds whatever order the arguments are written in.
		String[] pairs = body.split("&");
		Arrays.sort(pairs);
		assertEquals("[a=1, b=2]", Arrays.toString(pairs));
		try {
			// A second connect on the same request throws IllegalStateException; in the next test,
			// a connect after destroy gets past this and fails only on decryption.
			post.connect(5);
			fail();
		} catch (IllegalStateException expected) {
		}
		post.destroy();
	}

	@Test
	public void postRequestEncryptsTheBodyAndDecryptsTheAnswer() throws Exception {
		// encrypt reverses the body and prefixes sealed=, so a=1 goes out as sealed=1=a; decrypt
		// needs the sealed: prefix and strips its 7 characters, so sealed:ok reads as ok.
		ISafeProcessor sealer = new ISafeProcessor() {
			public String encrypt(String message) {
				return "sealed=" + new StringBuilder(message).reverse();
			}

			public String decrypt(String message) throws Exception {
				if (!message.startsWith("sealed:")) {
					throw new Exception("not sealed");
				}
				return message.substring(7);
			}
		};
		answer = "sealed:ok";
		HttpPostRequest post = new HttpPostRequest(new URL(base + "/form")).setRequestArgument("a", "1");
		post.setSafeProcessor(sealer);
		post.connect(5);
		post.destroy();
		assertEquals("sealed=1=a", body);
		assertEquals("ok", post.getResponse());

		answer = "plain";
		try {
			post.connect(5);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to decrypt response from " + base));
		}
	}

	@Test
	public void customActionWithMalformedUrlReturnsMinusOne() throws Exception {
		// The call only checks that a URL that cannot be parsed makes doAction return -1 instead
		// of throwing.
		LicenseServerHttpAction action = new LicenseServerHttpAction() {
			protected void setArguemnts(HttpPostRequest request) {
			}

			protected Object processResult(String result) {
				return result;
			}
		};
		assertEquals(-1, action.doAction("no url"));
	}
}
