// Stand-in for the VoIP billing server, which can't be had: answers the dialer's login and getcli
// calls and access_number.php on 127.0.0.1:80 (stubs/hosts points sip.billing.example here),
// from the accounts and the access number list that its caller hands it.
package billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class BillingServer {
	private final HttpServer server;

	// accounts: username -> {password, balance, callback number (null: none), country code};
	// accessNumbers: the JSON array of {country, number, code, default} that access_number.php serves.
	public BillingServer(Map<String, String[]> accounts, String accessNumbers) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/a2billing/customer/androida2billing/index.php", exchange -> {
			Map<String, String> query = new HashMap<String, String>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			}
			String[] account = accounts.get(query.get("username"));
			boolean known = account != null && account[0].equals(query.get("password"));
			if ("login".equals(query.get("action"))) {
				send(exchange, known ? "<response><status>1</status><bal>" + account[1] + "</bal></response>"
						: "<response><status>0</status></response>");
			} else {
				send(exchange, known && account[2] != null ? "<root><status>1</status><cli>" + account[2]
						+ "</cli><country>" + account[3] + "</country></root>" : "<root><status>0</status></root>");
			}
		});
		server.createContext("/a2billing/customer/access_number.php", exchange -> send(exchange, accessNumbers));
		server.start();
	}

	private static void send(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public void stop() {
		server.stop(0);
	}
}
