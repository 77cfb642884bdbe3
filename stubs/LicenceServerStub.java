/*
 * 许可服务器的替身 (stand-in): 真正的许可服务器在此无法获得.
 * 它总是拒绝: 没有 message 参数时回 400, 否则回 403. 它从不返回库会接受的应答.
 * 运行: java stubs/LicenceServerStub.java PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class LicenceServerStub {
    public static void main(String[] args) throws Exception {
	HttpServer server = HttpServer.create(
		new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
	server.createContext("/service/batchLicenseCheckServlet", exchange -> {
	    String body = new BufferedReader(new InputStreamReader(
		    exchange.getRequestBody(), "UTF-8")).readLine();
	    String message = null;
	    for (String pair : body == null ? new String[0] : body.split("&")) {
		if (pair.startsWith("message=")) {
		    message = URLDecoder.decode(pair.substring(8), "UTF-8");
		}
	    }
	    System.out.println(exchange.getRequestMethod() + " "
		    + exchange.getRequestURI().getPath() + " message "
		    + (message == null ? "missing" : message.length() + " chars"));
	    exchange.sendResponseHeaders(message == null ? 400 : 403, -1);
	    exchange.close();
	});
	server.start();
	System.out.println("licence server stand-in on http://localhost:" + args[0]);
    }
}
