package jp.co.welrirel;

import static jp.co.welrirel.StandIns.*;
import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.jupiter.api.Test;

class ProxyConnectionTest {

	private static SharpIotMqttClientBuilder proxied(String url, String deviceId, String pass) throws Exception {
		return proxied(url, deviceId, PROXY_HOST, pass);
	}

	private static SharpIotMqttClientBuilder proxied(String url, String deviceId, String proxyHost, String pass) throws Exception {
		return general(url, deviceId).enableProxy(true).proxyInfo(proxyHost, PROXY_PORT, "proxy-user", pass);
	}

	@Test
	void tcpThroughProxy() throws Exception {
		SharpMqttClient client = proxied("tcp://127.0.0.1:11883", "dev-ptcp", "proxy-pass").build();
		assertEquals(PREFIX + "/sample/proxy/reserved/dev-ptcp hello", roundTrip(client, "proxy"));
	}

	@Test
	void wssThroughProxy() throws Exception {
		SharpMqttClient client = proxied("wss://localhost:443", "dev-pwss", "proxy-pass").serverAuth("pem", CA, null).build();
		assertEquals(PREFIX + "/sample/proxy/reserved/dev-pwss hello", roundTrip(client, "proxy"));
	}

	@Test
	void wrongProxyPasswordIsRefused() throws Exception {
		// The JDK keeps accepted proxy credentials per proxy host name and port for the whole JVM, so this
		// names the proxy in a way that no accepted connection has used.
		// With no password the proxy's request goes unanswered: the connect fails at once and the client closes.
		SharpMqttClient none = proxied("tcp://127.0.0.1:11883", "dev-pnone", "localhost", null).build();
		MqttException e = assertThrows(MqttException.class, () -> none.connect().waitForCompletion(10000));
		assertNotEquals(MqttException.REASON_CODE_CLIENT_TIMEOUT, e.getReasonCode());
		none.close();
		SharpMqttClient tcp = proxied("tcp://127.0.0.1:11883", "dev-pbad", "localhost", "wrong").build();
		assertThrows(MqttException.class, () -> tcp.connect().waitForCompletion(10000));
		tcp.close();
		SharpMqttClient wss = proxied("wss://localhost:443", "dev-pbad", "localhost", "wrong").serverAuth("pem", CA, null).build();
		assertThrows(MqttException.class, () -> wss.connect().waitForCompletion(10000));
		wss.close();
	}

	@Test
	void awsCustomAuthThroughProxy() throws Exception {
		SharpMqttClient client = proxied("wss://localhost/mqtt", "dev-paws", "proxy-pass").service("aws")
				.awsAuthType("customauth").serverAuth("keyStore", null, TRUSTSTORE).build();
		assertEquals(PREFIX + "/sample/proxy/reserved/dev-paws hello", roundTrip(client, "proxy"));
	}
}
