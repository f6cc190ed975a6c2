package jp.co.welrirel;

import static jp.co.welrirel.StandIns.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.jupiter.api.Test;

class TlsConnectionTest {

	@Test
	void sslWithClientCertificateWhereBrokerRequiresOne() throws Exception {
		// With type "pem" the trust comes from the CA file and the keystore argument is null;
		// clientAuth adds the PEM certificate and key that port 8884 asks for.
		SharpMqttClient client = general("ssl://localhost:8884", "dev-ssl").serverAuth("pem", CA, null)
				.clientAuth(CLIENT_CRT, CLIENT_KEY).build();
		// Subscribing to "tls" as dev-ssl is expected to deliver on
		// "stub/ap-northeast-1/sample/tls/reserved/dev-ssl", so the client expands the short topic
		// with the token's prefix, protocol, reserved segment and device ID.
		assertEquals(PREFIX + "/sample/tls/reserved/dev-ssl hello", roundTrip(client, "tls"));
	}

	@Test
	void sslWithoutClientCertificateIsRefusedWhereRequired() throws Exception {
		SharpMqttClient client = general("ssl://localhost:8884", "dev-ssl2").serverAuth("pem", CA, null).build();
		// Without clientAuth the handshake is refused, so connect throws.
		assertThrows(MqttException.class, () -> client.connect().waitForCompletion(10000));
		client.close();
	}

	@Test
	void wssTrustedThroughKeyStore() throws Exception {
		// Type "keyStore" reads trust from the JKS path and leaves the PEM argument null.
		SharpMqttClient client = general("wss://localhost:443", "dev-wss").serverAuth("keyStore", null, TRUSTSTORE).build();
		assertEquals(PREFIX + "/sample/tls/reserved/dev-wss hello", roundTrip(client, "tls"));
	}

	@Test
	void untrustedCertificateNeedsDisabledValidation() throws Exception {
		SharpMqttClient untrusted = general("ssl://localhost:8883", "dev-untrusted").build();
		// With no serverAuth the broker certificate on 8883 is not trusted, so connect fails.
		assertThrows(MqttException.class, () -> untrusted.connect().waitForCompletion(10000));
		untrusted.close();
		// The same device ID is reused after the first client is closed.
		SharpMqttClient client = general("ssl://localhost:8883", "dev-untrusted").disableCertValidation(true).build();
		assertEquals(PREFIX + "/sample/tls/reserved/dev-untrusted hello", roundTrip(client, "tls"));
	}

	@Test
	void awsCustomAuthOverWssFillsPort443() throws Exception {
		SharpMqttClient client = general("wss://localhost/mqtt", "dev-aws-wss").service("aws").awsAuthType("customauth")
				.serverAuth("pem", CA, null).build();
		// The URL had no port, and the aws customauth setting inserts 443 ahead of the path.
		assertEquals("wss://localhost:443/mqtt", client.getServerURI());
		assertEquals(PREFIX + "/sample/aws/reserved/dev-aws-wss hello", roundTrip(client, "aws"));
	}

	@Test
	void awsCustomAuthOverSslFillsPort8883() throws Exception {
		SharpMqttClient client = general("ssl://localhost", "dev-aws-ssl").service("aws").awsAuthType("customauth")
				.serverAuth("pem", CA, null).clientAuth(CLIENT_CRT, CLIENT_KEY).build();
		assertEquals("ssl://localhost:8883", client.getServerURI());
		assertEquals(PREFIX + "/sample/aws/reserved/dev-aws-ssl hello", roundTrip(client, "aws"));
	}

	@Test
	void awsCustomAuthSendsAuthorizerHeadersOnUpgrade() throws Exception {
		// mosquitto ignores the headers, so a TLS socket on loopback reads the upgrade request instead.
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// The server presents the certificate from server.p12, and the client trusts it through
		// the CA PEM.
		try (FileInputStream in = new FileInputStream("stubs/certs/server.p12")) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		CompletableFuture<String> request = new CompletableFuture<>();
		try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1,
				InetAddress.getByName("127.0.0.1"))) {
			// The thread accepts one connection and reads lines up to the blank line that ends the
			// request head, but it never replies.
			new Thread(() -> {
				try (Socket socket = server.accept();
						BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
					StringBuilder lines = new StringBuilder();
					for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
						lines.append(line).append('\n');
					}
					request.complete(lines.toString());
				} catch (Exception e) {
					request.completeExceptionally(e);
				}
			}).start();
			CustomAuthToken token = token("dev-headers");
			SharpMqttClient client = SharpIotMqttClientBuilder.newBuilder().service("aws").awsAuthType("customauth")
					.requestUrl("wss://localhost:" + server.getLocalPort() + "/mqtt").customAuthToken(token)
					.appProtocol(PROTOCOL).serverAuth("pem", CA, null).build();
			// With no reply to the upgrade, connect fails within its 3-second wait.
			assertThrows(MqttException.class, () -> client.connect().waitForCompletion(3000));
			// If the reader thread failed, get rethrows that failure instead of returning headers.
			String headers = request.get(5, TimeUnit.SECONDS);
			assertTrue(headers.startsWith("GET /mqtt "), headers);
			// Each custom header carried by the token must appear as a "name: value" line in the
			// upgrade request.
			token.getWebsocketCustomHeaders().forEach((name, value) -> assertTrue(headers.contains(name + ": " + value), headers));
		}
	}
}
