/*
 * Part of the servers' replacements (stubs/server): an HTTPS server on loopback with the key pair that
 * tools/make-tls.sh makes at build time for the servers' host names (see README).
 */
package stubs.server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LoopbackHttps {
	private LoopbackHttps() {
	}

	/** Binds port on the loopback address upay.loopback (default 127.0.0.1); the key store is the system property upay.tls.keystore (default target/tls/server.p12). */
	public static HttpsServer create(int port) throws Exception {
		char[] pass = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("upay.tls.keystore", "target/tls/server.p12"))) {
			keyStore.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, pass);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("upay.loopback", "127.0.0.1")), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		return server;
	}
}
