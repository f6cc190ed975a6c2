/*
 * Checks token fetching against local login servers, reached through statically imported URLs and
 * constants: plain HTTP, HTTPS trusted through a PEM CA or a keystore, and a proxy that needs
 * credentials. The failure cases assert the exception type and, where it matters, its message or
 * cause. They cover a rejected secret, a URL with no scheme, HTTPS with default trust, a proxy
 * enabled with no host, and a login server that asks for credentials.
 */
package jp.co.welrirel;

import static jp.co.welrirel.StandIns.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class AwsCustomAuthProviderTest {

	@Test
	void fetchesAppTokenOverHttp() throws Exception {
		CustomAuthToken token = new AwsCustomAuthProvider(false).fetchToken(LOGIN_HTTP, "app-01", SECRET, null);
		assertEquals("app-01", token.getGlobalDeviceId());
		assertEquals(PROTOCOL, token.getProtocol());
		assertEquals(PREFIX, token.getTopicPolicyPrefix());
		// The client id prefix is the topic policy prefix plus a slash.
		assertEquals(PREFIX + "/", token.getMqttClientIdPrefix());
		assertEquals("StubAuthorizer", token.getWebsocketCustomHeaders().get("X-Amz-CustomAuthorizer-Name"));
		// Only that the signature is non-empty is checked, not its value.
		assertFalse(token.getWebsocketCustomHeaders().getProperty("X-Amz-CustomAuthorizer-Signature").isEmpty());
	}

	@Test
	void fetchesLauncherToken() throws Exception {
		// With a null device id, the launcher id passed last becomes the token's global device id.
		CustomAuthToken token = new AwsCustomAuthProvider(false).fetchToken(LOGIN_HTTP, null, SECRET, "launcher-01");
		assertEquals("launcher-01", token.getGlobalDeviceId());
	}

	@Test
	void wrongSecretIsNotSuccess() {
		CustomAuthException e = assertThrows(CustomAuthException.class,
				() -> new AwsCustomAuthProvider(false).fetchToken(LOGIN_HTTP, "app-01", "wrong", null));
		// A wrong secret is reported through the message text "status is not success", not through
		// a particular cause.
		assertTrue(e.getMessage().contains("status is not success"), e.getMessage());
	}

	@Test
	void malformedUrl() {
		CustomAuthException e = assertThrows(CustomAuthException.class,
				() -> new AwsCustomAuthProvider(false).fetchToken("no-scheme/login-iot", "app-01", SECRET, null));
		// The URL parse error reaches the caller as the cause of a CustomAuthException.
		assertInstanceOf(MalformedURLException.class, e.getCause());
	}

	@Test
	void httpsTrustedThroughPemCa() throws Exception {
		AwsCustomAuthProvider provider = new AwsCustomAuthProvider(false);
		provider.setServerAuth("pem", CA, null);
		provider.setConnectTimeout(5);
		provider.setReadTimeout(5);
		assertEquals("app-02", provider.fetchToken(LOGIN_HTTPS, "app-02", SECRET, null).getGlobalDeviceId());
	}

	@Test
	void httpsTrustedThroughKeyStore() throws Exception {
		AwsCustomAuthProvider provider = new AwsCustomAuthProvider(false);
		provider.setServerAuth("keyStore", null, TRUSTSTORE);
		assertEquals("app-03", provider.fetchToken(LOGIN_HTTPS, "app-03", SECRET, null).getGlobalDeviceId());
	}

	@Test
	void httpsWithoutTrustFails() {
		// With no setServerAuth call the provider uses default trust, which does not accept this
		// login server's certificate.
		assertThrows(CustomAuthException.class,
				() -> new AwsCustomAuthProvider(false).fetchToken(LOGIN_HTTPS, "app-04", SECRET, null));
	}

	@Test
	void fetchesThroughProxyWithBasicAuth() throws Exception {
		AwsCustomAuthProvider provider = new AwsCustomAuthProvider(true);
		provider.setProxyInfo(PROXY_HOST, PROXY_PORT, "proxy-user", "proxy-pass");
		assertEquals("app-05", provider.fetchToken(LOGIN_HTTP, "app-05", SECRET, null).getGlobalDeviceId());
		// The same provider is reused: the proxy settings stay in effect, and the newly set CA
		// lets the HTTPS fetch through the proxy succeed.
		provider.setServerAuth("pem", CA, null);
		assertEquals("app-06", provider.fetchToken(LOGIN_HTTPS, "app-06", SECRET, null).getGlobalDeviceId());
	}

	@Test
	void loginServerAskingForAuthGetsNoProxyCredentials() throws Exception {
		List<String> authorizations = new CopyOnWriteArrayList<>();
		HttpServer server = loopbackServer(authorizations);
		try {
			AwsCustomAuthProvider provider = new AwsCustomAuthProvider(true);
			provider.setProxyInfo(PROXY_HOST, PROXY_PORT, "proxy-user", "proxy-pass");
			String login = "http://127.0.0.1:" + server.getAddress().getPort() + "/ask";
			assertThrows(CustomAuthException.class, () -> provider.fetchToken(login, "app-07", SECRET, null));
			// One request reached the login server and it carried no Authorization value, so the
			// proxy password was not offered to it.
			assertEquals(List.of("null"), authorizations);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void proxyEnabledWithoutHost() {
		CustomAuthException e = assertThrows(CustomAuthException.class,
				() -> new AwsCustomAuthProvider(true).fetchToken(LOGIN_HTTP, "app-01", SECRET, null));
		assertEquals("Invalid proxy setting.", e.getMessage());
	}
}
