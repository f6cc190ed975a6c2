/*
 * Runs one round trip from the command line: it fetches a custom-auth token and builds a
 * general-service client whose appProtocol and both topicProtocol arguments take the same value.
 * It then connects, subscribes, publishes to that topic and prints the first message seen. Each
 * MQTT step blocks on its token before the next starts, so the subscription is in place before the
 * publish.
 */
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.AwsCustomAuthProvider;
import jp.co.welrirel.CustomAuthToken;
import jp.co.welrirel.SharpIotMqttClientBuilder;
import jp.co.welrirel.SharpMqttClient;

/**
 * A caller's part: fetch a token, build a client with it, connect, subscribe, publish, print what
 * arrives, disconnect and close.
 * Arguments: loginUrl globalDeviceId iotAccessSecret brokerUrl appProtocol topic message
 */
public class Example {
	public static void main(String[] args) throws Exception {
		String loginUrl = args[0], deviceId = args[1], secret = args[2], brokerUrl = args[3],
				appProtocol = args[4], topic = args[5], message = args[6];

		// The false argument means no proxy, and the null last argument is the launcher id, so the
		// token is issued for deviceId.
		CustomAuthToken token = new AwsCustomAuthProvider(false).fetchToken(loginUrl, deviceId, secret, null);

		SharpMqttClient client = SharpIotMqttClientBuilder.newBuilder()
				.service("general")
				.requestUrl(brokerUrl)
				.customAuthToken(token)
				.appProtocol(appProtocol)
				.topicProtocol(appProtocol, appProtocol)
				.mqttClientId(deviceId)
				.build();
		client.connect().waitForCompletion();

		CompletableFuture<String> received = new CompletableFuture<>();
		client.subscribe(topic, 1, (t, m) -> received.complete(t + " " + new String(m.getPayload(), StandardCharsets.UTF_8)))
				.waitForCompletion();
		client.publish(topic, message.getBytes(StandardCharsets.UTF_8), 1, false).waitForCompletion();
		// If nothing arrives within ten seconds, a TimeoutException leaves main and skips
		// disconnect and close.
		System.out.println("received: " + received.get(10, TimeUnit.SECONDS));

		client.disconnect().waitForCompletion();
		client.close();
	}
}
