package jp.co.welrirel;

import static jp.co.welrirel.StandIns.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;

import org.junit.jupiter.api.Test;

class IamConnectionTest {

	@Test
	void iamSignedWssUrlConnects() throws Exception {
		SharpMqttClient client = general("wss://" + AWS_ENDPOINT + "/mqtt", "dev-iam").service("aws").awsAuthType("iam")
				.iamAuthInfo(IAM_LOGIN, "iam-user", "iam-pass").serverAuth("pem", CA, null).build();
		URI uri = new URI(client.getServerURI());
		assertEquals(AWS_ENDPOINT, uri.getHost());
		assertEquals("/mqtt", uri.getPath());
		String query = uri.getQuery();
		assertTrue(query.contains("X-Amz-Algorithm=AWS4-HMAC-SHA256"), query);
		assertTrue(query.matches(".*X-Amz-Credential=ASIA[A-Z0-9]{16}/\\d{8}/ap-northeast-1/iotdata/aws4_request.*"), query);
		for (String param : new String[] { "X-Amz-Date=", "X-Amz-SignedHeaders=host", "X-Amz-Signature=", "X-Amz-Security-Token=" }) {
			assertTrue(query.contains(param), param);
		}
		assertEquals(PREFIX + "/sample/iam/reserved/dev-iam hello", roundTrip(client, "iam"));
	}
}
