package jp.co.welrirel;

import static jp.co.welrirel.StandIns.*;
import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.jupiter.api.Test;

class TlsConnectionTest {

	@Test
	void sslWithClientCertificateWhereBrokerRequiresOne() throws Exception {
		SharpMqttClient client = general("ssl://localhost:8884", "dev-ssl").serverAuth("pem", CA, null)
				.clientAuth(CLIENT_CRT, CLIENT_KEY).build();
		assertEquals(PREFIX + "/sample/tls/reserved/dev-ssl hello", roundTrip(client, "tls"));
	}

	@Test
	void sslWithoutClientCertificateIsRefusedWhereRequired() throws Exception {
		SharpMqttClient client = general("ssl://localhost:8884", "dev-ssl2").serverAuth("pem", CA, null).build();
		assertThrows(MqttException.class, () -> client.connect().waitForCompletion(10000));
		client.close();
	}

	@Test
	void wssTrustedThroughKeyStore() throws Exception {
		SharpMqttClient client = general("wss://localhost:443", "dev-wss").serverAuth("keyStore", null, TRUSTSTORE).build();
		assertEquals(PREFIX + "/sample/tls/reserved/dev-wss hello", roundTrip(client, "tls"));
	}

	@Test
	void untrustedCertificateNeedsDisabledValidation() throws Exception {
		SharpMqttClient untrusted = general("ssl://localhost:8883", "dev-untrusted").build();
		assertThrows(MqttException.class, () -> untrusted.connect().waitForCompletion(10000));
		untrusted.close();
		SharpMqttClient client = general("ssl://localhost:8883", "dev-untrusted").disableCertValidation(true).build();
		assertEquals(PREFIX + "/sample/tls/reserved/dev-untrusted hello", roundTrip(client, "tls"));
	}

	@Test
	void awsCustomAuthOverWssFillsPort443() throws Exception {
		SharpMqttClient client = general("wss://localhost/mqtt", "dev-aws-wss").service("aws").awsAuthType("customauth")
				.serverAuth("pem", CA, null).build();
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
}
