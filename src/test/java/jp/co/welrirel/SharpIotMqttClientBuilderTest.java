/*
 * Exercises the client builder against local brokers on tcp port 11883 and ws port 18080. It
 * covers a round trip in the default token-driven topic layout, and another with custom topics, a
 * user callback and an external executor. It then checks the many settings that build rejects.
 */
package jp.co.welrirel;

import static java.nio.charset.StandardCharsets.UTF_8;
import static jp.co.welrirel.StandIns.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.Test;

class SharpIotMqttClientBuilderTest {

	@Test
	void tcpRoundTripInTokenLayout() throws Exception {
		SharpMqttClient client = general("tcp://127.0.0.1:11883", "dev-tcp").build();
		// With the general helper's device id, the MQTT client id becomes the token prefix, a
		// slash and that id.
		assertEquals(PREFIX + "/dev-tcp", client.getClientId());
		assertEquals(PREFIX + "/sample/greeting/reserved/dev-tcp hello", roundTrip(client, "greeting"));
	}

	@Test
	void wsRoundTripWithCallbackCustomTopicAndExecutor() throws Exception {
		ScheduledExecutorService executor = Executors.newScheduledThreadPool(8);
		SharpMqttClient client = SharpIotMqttClientBuilder.newBuilder().service("general")
				.requestUrl("ws://127.0.0.1:18080").customAuthToken(token("dev-ws")).appProtocol(PROTOCOL)
				.customTopic(true).executorServiceForPaho(executor).build();
		// No mqttClientId is set here, yet the id still starts with the prefix and a slash and has
		// something after them.
		assertTrue(client.getClientId().startsWith(PREFIX + "/") && client.getClientId().length() > PREFIX.length() + 1);
		CompletableFuture<String> arrived = new CompletableFuture<>();
		// Arrivals reach this callback because subscribe is called without a listener.
		client.setCallback(new MqttCallback() {
			public void connectionLost(Throwable cause) {
			}

			public void messageArrived(String topic, MqttMessage message) {
				arrived.complete(topic + " " + new String(message.getPayload(), UTF_8));
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		client.connect().waitForCompletion(10000);
		client.subscribe("/custom/in", 1).waitForCompletion(10000);
		client.publish("/custom/in", new MqttMessage("hi".getBytes(UTF_8))).waitForCompletion(10000);
		// With customTopic the topic is only prefixed, so "/custom/in" arrives as the prefix
		// followed by "/custom/in", without the layout seen in the tcp round trip.
		assertEquals(PREFIX + "/custom/in hi", arrived.get(10, TimeUnit.SECONDS));
		client.unsubscribe("/custom/in").waitForCompletion(10000);
		client.disconnect().waitForCompletion(10000);
		client.close();
		executor.shutdown();
	}

	@Test
	void rejectsInvalidSettings() throws Exception {
		CustomAuthToken token = token("dev-bad");
		// Cases in order: nothing set, an unknown service, an http scheme, a space in the host, an
		// ssl URI with no host part, and no token.
		assertThrows(InvalidParameterException.class, () -> SharpIotMqttClientBuilder.newBuilder().build());
		assertThrows(InvalidParameterException.class, () -> general("tcp://127.0.0.1:11883", "d").service("azure").build());
		assertThrows(InvalidParameterException.class, () -> general("http://127.0.0.1:11883", "d").build());
		assertThrows(InvalidParameterException.class, () -> general("tcp://bad host:1", "d").build());
		assertThrows(InvalidParameterException.class, () -> general("ssl:opaque", "d").build());
		assertThrows(InvalidParameterException.class, () -> SharpIotMqttClientBuilder.newBuilder().service("general")
				.requestUrl("tcp://127.0.0.1:11883").appProtocol(PROTOCOL).build());
		// A token issued for a protocol other than appProtocol fails with
		// DifferentProtocolException.
		assertThrows(DifferentProtocolException.class, () -> SharpIotMqttClientBuilder.newBuilder().service("general")
				.requestUrl("tcp://127.0.0.1:11883").customAuthToken(token).appProtocol("other").build());
	}

	@Test
	void rejectsInvalidAwsSettings() {
		// For the aws service an auth type is required and "basic" is refused; customauth also
		// needs wss, so tcp and ws URLs are rejected.
		assertThrows(InvalidParameterException.class, () -> general("wss://localhost/mqtt", "d").service("aws").build());
		assertThrows(InvalidParameterException.class,
				() -> general("wss://localhost/mqtt", "d").service("aws").awsAuthType("basic").build());
		assertThrows(InvalidParameterException.class,
				() -> general("tcp://localhost:11883", "d").service("aws").awsAuthType("customauth").build());
		assertThrows(InvalidParameterException.class,
				() -> general("ws://localhost:18080", "d").service("aws").awsAuthType("customauth").build());
	}

	@Test
	void rejectsIncompleteProxy() {
		// An enabled proxy needs a host and a non-zero port.
		assertThrows(InvalidParameterException.class,
				() -> general("tcp://127.0.0.1:11883", "d").enableProxy(true).proxyInfo(null, PROXY_PORT, "u", "p").build());
		assertThrows(InvalidParameterException.class,
				() -> general("tcp://127.0.0.1:11883", "d").enableProxy(true).proxyInfo(PROXY_HOST, 0, "u", "p").build());
	}
}
