/*
 * Tests building an aws-service client with IAM auth. build logs in at the login URL and turns the
 * returned credentials into a SigV4-signed wss URL for the AWS endpoint, and the client then
 * round-trips a message. The failure cases check that a login giving no usable credentials makes
 * build throw InvalidParameterException.
 */
package jp.co.welrirel;

import static jp.co.welrirel.StandIns.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class IamConnectionTest {

	/**
	 * Shared builder with the general settings, a wss URL on the AWS endpoint, the IAM login user
	 * and password, and the PEM CA for server trust.
	 */
	private static SharpIotMqttClientBuilder iam(String loginUrl, String deviceId) throws Exception {
		return general("wss://" + AWS_ENDPOINT + "/mqtt", deviceId).service("aws").awsAuthType("iam")
				.iamAuthInfo(loginUrl, "iam-user", "iam-pass").serverAuth("pem", CA, null);
	}

	@Test
	void iamSignedWssUrlConnects() throws Exception {
		SharpMqttClient client = iam(IAM_LOGIN, "dev-iam").build();
		URI uri = new URI(client.getServerURI());
		assertEquals(AWS_ENDPOINT, uri.getHost());
		assertEquals("/mqtt", uri.getPath());
		String query = uri.getQuery();
		assertTrue(query.contains("X-Amz-Algorithm=AWS4-HMAC-SHA256"), query);
		// The credential scope must hold an access key id of ASIA plus sixteen characters, an
		// eight-digit date, region ap-northeast-1 and service iotdata.
		assertTrue(query.matches(".*X-Amz-Credential=ASIA[A-Z0-9]{16}/\\d{8}/ap-northeast-1/iotdata/aws4_request.*"), query);
		for (String param : new String[] { "X-Amz-Date=", "X-Amz-SignedHeaders=host", "X-Amz-Signature=", "X-Amz-Security-Token=" }) {
			assertTrue(query.contains(param), param);
		}
		assertEquals(PREFIX + "/sample/iam/reserved/dev-iam hello", roundTrip(client, "iam"));
	}

	@Test
	void loginServerAskingForAuthGetsNoProxyCredentials() throws Exception {
		List<String> authorizations = new CopyOnWriteArrayList<>();
		HttpServer server = loopbackServer(authorizations);
		try {
			String login = "http://127.0.0.1:" + server.getAddress().getPort() + "/ask";
			SharpIotMqttClientBuilder builder = iam(login, "dev-iam-ask").enableProxy(true)
					.proxyInfo(PROXY_HOST, PROXY_PORT, "proxy-user", "proxy-pass");
			// build itself performs the login, so the failure surfaces from build rather than from
			// connect.
			Exception failure = assertThrows(Exception.class, builder::build);
			assertEquals(List.of("null"), authorizations);
			assertInstanceOf(InvalidParameterException.class, failure);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void responseWithoutCredentialsFailsBuild() throws Exception {
		HttpServer server = loopbackServer(new CopyOnWriteArrayList<>());
		try {
			String page = "http://127.0.0.1:" + server.getAddress().getPort() + "/html";
			assertThrows(InvalidParameterException.class, () -> iam(page, "dev-iam-html").build());
			// The custom-auth login answers 200 with JSON that holds no "credentials".
			assertThrows(InvalidParameterException.class, () -> iam(LOGIN_HTTP, "dev-iam-json").build());
		} finally {
			server.stop(0);
		}
	}
}
