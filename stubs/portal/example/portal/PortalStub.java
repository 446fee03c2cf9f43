// Stand-in for the portal's PHP backend at portal.example: an HTTPS server on this machine that takes
// the app's POSTs to register_push_native.php and diagnostic/diagnostic-log.php, keeps them and prints them.
// jdk.net.hosts.file points portal.example here; its key is the trust store that the build makes.
package example.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalStub implements AutoCloseable {

	private final HttpsServer server;
	private final List<String> received = new ArrayList<>();

	public PortalStub() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/register_push_native.php", this::receive);
		server.createContext("/diagnostic/diagnostic-log.php", this::receive);
		server.start();
	}

	private void receive(HttpExchange exchange) throws java.io.IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		boolean post = "POST".equals(exchange.getRequestMethod());
		if (post) {
			String line = exchange.getRequestURI().getPath() + " " + body;
			System.out.println("portal received POST " + line);
			synchronized (received) {
				received.add(line);
				received.notifyAll();
			}
		}
		byte[] answer = (post ? "{\"success\":true}" : "").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(post ? 200 : 405, answer.length == 0 ? -1 : answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	/** Waits up to 10 s for a POST to path whose body holds text, and returns that body, or null. */
	public String await(String path, String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 10_000;
		synchronized (received) {
			while (true) {
				for (String line : received) {
					if (line.startsWith(path + " ") && line.contains(text)) return line.substring(path.length() + 1);
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) return null;
				received.wait(left);
			}
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
