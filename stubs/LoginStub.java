// Stand-in for the maker's login service (a sign-in service, not rebuilt): the custom-auth login
// that AwsCustomAuthProvider calls, and the IAM login that jp.co.welrirel.iam.IAM calls.
// JDK only; run as `java LoginStub.java key=value ...` (see start.sh for the keys).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LoginStub {
	private static final Map<String, String> settings = new HashMap<>(Map.of(
			"host", "127.0.0.1", "httpPort", "18081", "httpsPort", "18444",
			"keystore", "certs/server.p12", "secret", "stub-secret",
			"iamUser", "iam-user", "iamPass", "iam-pass",
			"protocol", "sample", "platform", "stub", "region", "ap-northeast-1"));

	public static void main(String[] args) throws Exception {
		for (String arg : args) {
			String[] kv = arg.split("=", 2);
			settings.put(kv[0], kv[1]);
		}
		settings.putIfAbsent("reservedTopic", "reserved");
		settings.putIfAbsent("topicPolicyPrefix", settings.get("platform") + "/" + settings.get("region") + "/");
		String host = settings.get("host");

		HttpServer http = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(settings.get("httpPort"))), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(host, Integer.parseInt(settings.get("httpsPort"))), 0);
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(settings.get("keystore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext));

		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/login-iot", LoginStub::loginIot);
			server.createContext("/iam-login", LoginStub::iamLogin);
			server.start();
		}
		System.out.println("login stand-in on " + host + " http " + settings.get("httpPort") + ", https " + settings.get("httpsPort"));
	}

	/** Custom-auth login: the secret is checked, and the token is derived from the device ID and the secret. */
	private static void loginIot(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String secret = field(body, "iotAccessSecret");
		String launcherId = field(body, "launcherGlobalDeviceId");
		String deviceId = launcherId != null ? launcherId : field(body, "globalDeviceId");
		if (deviceId == null || !settings.get("secret").equals(secret)) {
			reply(exchange, 200, "{\"status\":\"failure\"}");
			return;
		}
		String signedToken = hmac(secret, "signed:" + deviceId);
		String parsedToken = hmac(secret, "parsed:" + deviceId);
		reply(exchange, 200, "{\"status\":\"success\",\"data\":{"
				+ "\"clientId\":\"" + json(deviceId) + "\","
				+ "\"signedToken\":\"" + signedToken + "\","
				+ "\"parsedToken\":\"" + parsedToken + "\","
				+ "\"authorizerName\":\"StubAuthorizer\","
				+ "\"platform\":\"" + json(settings.get("platform")) + "\","
				+ "\"topicPolicyPrefix\":\"" + json(settings.get("topicPolicyPrefix")) + "\","
				+ "\"region\":\"" + json(settings.get("region")) + "\","
				+ "\"protocol\":\"" + json(settings.get("protocol")) + "\","
				+ "\"reservedTopic\":\"" + json(settings.get("reservedTopic")) + "\","
				+ "\"globalDeviceId\":\"" + json(deviceId) + "\"}}");
	}

	/** IAM login: user and password are checked, and the credentials are derived from them. */
	private static void iamLogin(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String user = field(body, "username");
		String pass = field(body, "password");
		if (user == null || !settings.get("iamUser").equals(user) || !settings.get("iamPass").equals(pass)) {
			reply(exchange, 401, "{\"message\":\"unauthorized\"}");
			return;
		}
		String keyId = "ASIA" + hmac(pass, "key:" + user).replaceAll("[^A-Za-z0-9]", "").substring(0, 16).toUpperCase();
		reply(exchange, 200, "{\"credentials\":{"
				+ "\"AccessKeyId\":\"" + keyId + "\","
				+ "\"SecretKey\":\"" + hmac(pass, "secret:" + user) + "\","
				+ "\"SessionToken\":\"" + hmac(pass, "session:" + user + ":" + System.currentTimeMillis()) + "\"}}");
	}

	/** The string value of a top-level key in a flat JSON object, or null when absent or not a string. */
	private static String field(String body, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
		return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
	}

	private static String json(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String hmac(String key, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
