package com.fenvetix.mpos.sdk.connect;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;

/** One shared client; https uses the JVM's default trust store. */
public class HttpClientFactory {

	private static DefaultHttpClient client;

	public static synchronized HttpClient getHttpClient() {
		if (client == null) {
			client = new DefaultHttpClient(new PoolingClientConnectionManager(
					SchemeRegistryFactory.createSystemDefault()));
		}
		return client;
	}
}
