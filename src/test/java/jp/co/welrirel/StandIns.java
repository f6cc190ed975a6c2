package jp.co.welrirel;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

/** Addresses and settings of the stand-ins that stubs/start.sh runs, and a caller's round trip. */
final class StandIns {
	static final String LOGIN_HTTP = "http://127.0.0.1:18081/login-iot";
	static final String LOGIN_HTTPS = "https://localhost:18444/login-iot";
	static final String IAM_LOGIN = "http://127.0.0.1:18081/iam-login";
	static final String SECRET = "stub-secret";
	static final String PROTOCOL = "sample";
	static final String PREFIX = "stub/ap-northeast-1";
	static final String AWS_ENDPOINT = "stub-ats.iot.ap-northeast-1.amazonaws.com";
	static final String PROXY_HOST = "127.0.0.1";
	static final int PROXY_PORT = 18888;
	static final String CA = "stubs/certs/ca.crt";
	static final String TRUSTSTORE = "stubs/certs/truststore.jks";
	static final String CLIENT_CRT = "stubs/certs/client.crt";
	static final String CLIENT_KEY = "stubs/certs/client.key";

	private StandIns() {
	}

	static CustomAuthToken token(String deviceId) throws CustomAuthException {
		return new AwsCustomAuthProvider(false).fetchToken(LOGIN_HTTP, deviceId, SECRET, null);
	}

	/** A builder for a general broker with a fresh token, as a caller sets it up. */
	static SharpIotMqttClientBuilder general(String url, String deviceId) throws CustomAuthException {
		return SharpIotMqttClientBuilder.newBuilder().service("general").requestUrl(url)
				.customAuthToken(token(deviceId)).appProtocol(PROTOCOL).topicProtocol(PROTOCOL, PROTOCOL)
				.mqttClientId(deviceId);
	}

	/**
	 * A server on loopback that a login URL may name: /ask answers 401 with a Basic challenge and keeps
	 * each Authorization header it gets ("null" when none), /html answers 200 with a page.
	 */
	static HttpServer loopbackServer(List<String> authorizations) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ask", exchange -> {
			exchange.getRequestBody().readAllBytes();
			authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"login\"");
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
		});
		server.createContext("/html", exchange -> {
			exchange.getRequestBody().readAllBytes();
			byte[] page = "<html><body>ok</body></html>".getBytes(UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Connects, subscribes, publishes, waits for the message, unsubscribes, disconnects and closes; gives "topic payload". */
	static String roundTrip(SharpMqttClient client, String topic) throws Exception {
		CompletableFuture<String> arrived = new CompletableFuture<>();
		try {
			client.connect().waitForCompletion(20000);
			client.subscribe(topic, 1, (t, m) -> arrived.complete(t + " " + new String(m.getPayload(), UTF_8)))
					.waitForCompletion(10000);
			client.publish(topic, "hello".getBytes(UTF_8), 1, false).waitForCompletion(10000);
			String got = arrived.get(10, TimeUnit.SECONDS);
			client.unsubscribe(topic).waitForCompletion(10000);
			client.disconnect().waitForCompletion(10000);
			return got;
		} finally {
			if (client.isConnected()) {
				client.disconnectForcibly(1000);
			}
			client.close();
		}
	}
}
