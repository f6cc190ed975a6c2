/*
 * Collects MQTT connection settings through chained setters and, in build(), checks them, rewrites
 * the request URL for AWS endpoints, merges in values from a custom auth token and returns a
 * proxy-aware Paho asynchronous client. The setters only store values, and nothing is checked
 * until build(). Before build() is called, the service, request URL, custom auth token and a
 * matching app protocol must be set. For AWS over wss with IAM auth, build() first logs in through
 * IAM and replaces the URL with a signed one. Enabling a proxy also installs a process-wide
 * Authenticator that reads the proxy credentials from this builder's config whenever it is asked.
 */
package jp.co.welrirel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ScheduledExecutorService;

import jp.co.welrirel.iam.AwsIotWebSocketUrlSigner;
import jp.co.welrirel.iam.IAM;
import jp.co.welrirel.mqtt.MqttClientWithProxySupport;
import jp.co.welrirel.mqtt.MqttConnectConfig;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;

public class SharpIotMqttClientBuilder {
	/**
	 * Reaches the built client only through a clone taken at the end of build(). build() also
	 * writes derived values back into it: the rewritten URL, the client id and the topic data.
	 */
	MqttConnectConfig	config;
	/**
	 * Used only when service is aws, the URL scheme is wss and awsAuthType is iam; in every other
	 * case it is ignored.
	 */
	private String   	IAMLoginUrl;
	private String   	IAMLoginUsername;
	private String   	IAMLoginPassword;
	/**
	 * Required: build() throws InvalidParameterException while this is still null.
	 */
	private CustomAuthToken  mCustomAuthToken = null;
	/**
	 * Optional; when it is null, build() uses a Paho-generated id. In both cases the token's
	 * client id prefix is put in front.
	 */
	private String		clientId;
	/**
	 * Must equal the token's protocol, ignoring case, or build() throws
	 * DifferentProtocolException.
	 */
	private String		appProtocol;

	/**
	 * Private, so instances come only from newBuilder().
	 */
	private SharpIotMqttClientBuilder() {
		config = new MqttConnectConfig();
		this.IAMLoginUrl = null;
		this.IAMLoginUsername = null;
		this.IAMLoginPassword = null;
	}

	public static SharpIotMqttClientBuilder newBuilder() {
		return new SharpIotMqttClientBuilder();
	}

	/**
     * Service (general or aws)
     *
     * @param service
     * @return
     */
    public SharpIotMqttClientBuilder service(String service) {
		// Checked in build() against general and aws, ignoring case; any other value, or null,
		// fails there.
		config.setService(service);
		return this;
	}

    /**
     * awsAuthType (iam or customauth)
     *
     * @param awsAuthType
     * @return
     */
	public SharpIotMqttClientBuilder awsAuthType(String awsAuthType) {
		// Read only when service is aws.
		config.setAwsAuthType(awsAuthType);
		return this;
	}

	/**
     * executorServiceForPaho
     *
     * @param executorService
     * @return
     */
	public SharpIotMqttClientBuilder executorServiceForPaho(ScheduledExecutorService executorService) {
		// build() clears this from the builder's own config after cloning it, so a second build()
		// on the same builder starts without an executor unless this is called again.
		config.setExecutorService(executorService);
		return this;
	}

	/**
     * mqttClientId
     *
     * @param mqttClientId
     * @return
     */
	public SharpIotMqttClientBuilder mqttClientId(String mqttClientId) {
		this.clientId = mqttClientId;
		return this;
	}

	/**
     * requestUrl
     *
     * @param requestUrl
     * @return
     */
	public SharpIotMqttClientBuilder requestUrl(String requestUrl) {
		// Parsed as a URI in build(). The scheme must be tcp, ssl, ws or wss and the host must be
		// present. For aws the URL may be replaced.
		config.setRequestUrl(requestUrl);
		return this;
	}

	/**
     * iamAuthInfo
     *
     * @param IAMLoginUrl
     * @param IAMLoginUsername
     * @param IAMLoginPassword
     * @return
     */
	public SharpIotMqttClientBuilder iamAuthInfo(String IAMLoginUrl, String IAMLoginUsername, String IAMLoginPassword) {
		this.IAMLoginUrl = IAMLoginUrl;
		this.IAMLoginUsername = IAMLoginUsername;
		this.IAMLoginPassword = IAMLoginPassword;
		return this;
	}

	/**
     * enableProxy
     *
     * @param enableProxy
     * @return
     */
	public SharpIotMqttClientBuilder enableProxy(boolean enableProxy) {
		// When false, build() wipes any values given through proxyInfo.
		config.setEnableProxy(enableProxy);
		return this;
	}

	/**
     * proxyInfo
     *
     * @param proxyHost
     * @param proxyPort
     * @param proxyUser
     * @param proxyPass
     * @return
     */
	public SharpIotMqttClientBuilder proxyInfo(String proxyHost, int proxyPort, String proxyUser, String proxyPass) {
		// Port 0 counts as unset: with the proxy enabled, build() rejects a null host or a zero
		// port.
		config.setProxyHost(proxyHost);
		config.setProxyPort(proxyPort);
		config.setProxyUser(proxyUser);
		config.setProxyPass(proxyPass);
		return this;
	}

    /**
     * customTopic
     *
     * @param customTopic
     * @return
     */
	public SharpIotMqttClientBuilder customTopic(boolean customTopic) {
		config.setCustomTopic(customTopic);
		return this;
	}

	/**
     * topicProtocol
     *
     * @param subProtocol
     * @param pubProtocol
     * @return
     */
    public SharpIotMqttClientBuilder topicProtocol(String subProtocol, String pubProtocol) {
	    config.setSubProtocol(subProtocol);
	    config.setPubProtocol(pubProtocol);
	    return this;
	}

    /**
     * appProtocol
     *
     * @param appProtocol
     * @return
     */
    public SharpIotMqttClientBuilder appProtocol(String appProtocol) {
	    this.appProtocol = appProtocol;
	    return this;
	}

    /**
     * disableCertValidation
     *
     * @param disableCertValidation
     * @return
     */
	public SharpIotMqttClientBuilder disableCertValidation(boolean disableCertValidation) {
		config.setDisableCertValidation(disableCertValidation);
		return this;
	}

	/**
     * clientAuth
     *
     * @param crtFile
     * @param keyFile
     * @return
     */
	public SharpIotMqttClientBuilder clientAuth(String crtFile, String keyFile) {
		config.setCrtFile(crtFile);
		config.setKeyFile(keyFile);
		return this;
	}

	/**
     * serverAuth
     *
     * @param caCrtType
     * @param caCrtFile
     * @param keyStoreFile
     * @return
     */
	public SharpIotMqttClientBuilder serverAuth(String caCrtType, String caCrtFile, String keyStoreFile) {
		config.setCaCrtType(caCrtType);
		config.setCaCrtFile(caCrtFile);
		config.setKeyStoreFile(keyStoreFile);
		return this;
	}

	/**
     * customAuthToken
     *
     * @param mCustomAuthToken
     * @return
     */
	public SharpIotMqttClientBuilder customAuthToken(CustomAuthToken mCustomAuthToken) {
		this.mCustomAuthToken = mCustomAuthToken;
		return this;
	}

	/**
	 * The steps run in a fixed order: service and auth type, proxy, URL, AWS rewrite, token,
	 * client id, then the copy. The proxy step must come before the AWS rewrite, because the IAM
	 * login reads the proxy host and port from config. Without a proxy, those values must already
	 * be cleared to null and 0.
	 */
	public SharpMqttClient build()
			throws MqttException
	 		, InvalidParameterException
			, DifferentProtocolException
			{
		if (config.getService() == null || (!config.getService().equalsIgnoreCase("general") && !config.getService().equalsIgnoreCase("aws"))) {
			throw new InvalidParameterException("Service is invalid. service[" + config.getService() + "]");
		}
		if (config.getService().equalsIgnoreCase("aws")) {
			if (config.getAwsAuthType() == null || (!config.getAwsAuthType().equalsIgnoreCase("iam") && !config.getAwsAuthType().equalsIgnoreCase("customauth"))) {
				throw new InvalidParameterException("authType is invalid. authType[" + config.getAwsAuthType() + "]");
			}
		}
		// With a proxy enabled, a JVM-wide default Authenticator is installed; it replaces any
		// earlier one and answers proxy credential requests for the whole process.
		if (config.isEnableProxy() == true) {
			if (config.getProxyHost() == null || config.getProxyPort() == 0) {
				throw new InvalidParameterException("Proxy Info is invalid. proxyHost[" + config.getProxyHost() + "]"
						+ ", proxyPort[" + config.getProxyPort() + "]");
			}
			// config proxy
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					// Returning null declines the request, so non-proxy prompts, and proxies with
					// no configured password, get no credentials from here. The config is read at
					// call time, so later proxyInfo calls on this builder change the answer.
					if (getRequestorType() != RequestorType.PROXY || config.getProxyPass() == null) {
						return null;
					}
					return new PasswordAuthentication(config.getProxyUser(),
						config.getProxyPass().toCharArray());
				}
			});
		} else {
			// Clearing these makes the IAM login below connect directly even if proxyInfo was
			// called.
			config.setProxyHost(null);
			config.setProxyPort(0);
			config.setProxyUser(null);
			config.setProxyPass(null);
		}
		// validate requestUrl
		URI uri = null;
		try {
			uri = new URI(config.getRequestUrl());
		} catch(URISyntaxException e) {
			e.printStackTrace();
			throw new InvalidParameterException("requestURL is invalid.", e);
		}

		String scheme = uri.getScheme();
		String endpoint = uri.getHost();
		String path = uri.getPath();
		// Holds -1 when the URL names no port; the AWS branches below use that to pick a default.
		int port = uri.getPort();

		if (scheme == null || (!scheme.equalsIgnoreCase("tcp") && !scheme.equalsIgnoreCase("ssl")
		 && !scheme.equalsIgnoreCase("ws") && !scheme.equalsIgnoreCase("wss"))) {
         throw new InvalidParameterException("URL scheme is invalid. scheme[" + scheme + "]");
		}
		if (endpoint == null) {
			throw new InvalidParameterException("URL endpoint is null.");
		}

		if (config.getService().equalsIgnoreCase("aws")) {
			if (!scheme.equalsIgnoreCase("ssl") && !scheme.equalsIgnoreCase("wss")) {
				throw new InvalidParameterException("URL scheme for AWS is invalid. scheme[" + scheme + "]");
			}
			String requestUrl = null;
			if (scheme.equalsIgnoreCase("wss")) {
			    if (config.getAwsAuthType().equalsIgnoreCase("iam")) {
			    	requestUrl = this.generateURLUsingIAMAuth(endpoint, config.getProxyHost(), config.getProxyPort(), this.IAMLoginUrl, this.IAMLoginUsername, this.IAMLoginPassword);
			    } else if (config.getAwsAuthType().equalsIgnoreCase("customauth")) {
			    	if (port == -1) {
			    		port = 443;
			    	}
			    	requestUrl = "wss://" + endpoint + ":" + port;
			    	if (path != null) {
			    		requestUrl = requestUrl + path;
			    	}
			    	//sample "wss://endpoint.iot.region.amazonaws.com/mqtt"
			    }
			}
			else if (scheme.equalsIgnoreCase("ssl")) {
				if (port == -1) {
					port = 8883;
				}
				requestUrl = "ssl://" + endpoint + ":" + port;
			}
			// Every branch above sets requestUrl; a failed IAM login throws instead of leaving the
			// configured URL unsigned.
			if (requestUrl != null){
				printLog("update requestUrl.");
				config.setRequestUrl(requestUrl);
			}
		}
		// validate cusomAuthToken
		if (mCustomAuthToken == null) {
			throw new InvalidParameterException("CustomAuthToken is invalid.");
		}
		String protocol = mCustomAuthToken.getProtocol();
		// An appProtocol that was never set differs from the token's; the comparison ignores case.
		if (!mCustomAuthToken.getProtocol().equalsIgnoreCase(this.appProtocol)) {
			throw new DifferentProtocolException("protocol in token:[" + protocol + "]");
		}

		// Example: a token prefix p- and clientId dev1 give the MQTT client id p-dev1.
		StringBuilder sb = new StringBuilder();
		if (this.clientId != null) {
			sb.append(mCustomAuthToken.getMqttClientIdPrefix()).append(this.clientId);
		} else {
			sb.append(mCustomAuthToken.getMqttClientIdPrefix()).append(MqttClient.generateClientId());
		}
		config.setMqttClientId(sb.toString());
		// The topic prefix, reserved topic, device id and websocket headers come only from the
		// token; no setter on this builder supplies them.
		config.setTopicPrefix(mCustomAuthToken.getTopicPolicyPrefix());
		config.setReservedTopic(mCustomAuthToken.getReservedTopic());
		config.setGlobalDeviceId(mCustomAuthToken.getGlobalDeviceId());
		config.setWebsocketCustomHeaders(mCustomAuthToken.getWebsocketCustomHeaders());
		// プロキシクラスを返す時、scheduledExecutor をnullにするためにコピーする
		MqttConnectConfig mqttConfig;
		try {
			mqttConfig = config.clone();
		} catch (CloneNotSupportedException e) {
			printLog("MqttConnectConfig clone create error.");
			e.printStackTrace();
			mqttConfig = new MqttConnectConfig();
		}
		config.setExecutorService(null);
		// return MqttClient
		return new MqttClientWithProxySupport(mqttConfig);
	}

	/**
     * Generate URL for IAM auth
     *
     * @param endpoint
     * @param proxyHost
     * @param proxyPort
     * @param IAMLoginUrl
     * @param IAMLoginUsername
     * @param IAMLoginPassword
     * @return
     * @throws InvalidParameterException
     */
	private String generateURLUsingIAMAuth(String endpoint, String proxyHost, int proxyPort, String IAMLoginUrl, String IAMLoginUsername, String IAMLoginPassword)
			throws InvalidParameterException {
		// Logs in at the IAM URL, through the proxy when build() left one in config. It then signs
		// the wss endpoint with the returned temporary credentials. Only the host is passed to the
		// signer, so any port or path from the configured URL is not carried into the signed URL.
		IAM iam = new IAM();

		String result = iam.getCredential(IAMLoginUrl, proxyHost, proxyPort, IAMLoginUsername, IAMLoginPassword);

		String awsAccessKeyId = null;
		String awsSecretAccessKey = null;
		String sessionToken = null;

        ObjectMapper mapper = new ObjectMapper();
        try{
            // The response must hold a "credentials" object with AccessKeyId, SecretKey and
            // SessionToken. A failed login (null result), a body that is not JSON, or a missing
            // field fails the build.
            JsonNode node = mapper.readTree(result);
            awsAccessKeyId = node.required("credentials").required("AccessKeyId").asText();
            awsSecretAccessKey = node.required("credentials").required("SecretKey").asText();
            sessionToken = node.required("credentials").required("SessionToken").asText();

            AwsIotWebSocketUrlSigner urlSigner = new AwsIotWebSocketUrlSigner(endpoint, awsAccessKeyId, awsSecretAccessKey, sessionToken);
            return urlSigner.getSignedUrl(null);

        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            throw new InvalidParameterException("IAM auth is failed.", e);
        }
	}

	private void printLog(String msg) {
		// Writes one line to standard output: a timestamp to the millisecond in the yyyy-MM-dd
		// HH:mm:ss,SSS pattern, two spaces, this class's full name, a space, then the message.
		LocalDateTime ldt = LocalDateTime.now();
		StringBuilder sb = new StringBuilder();
		sb.append(ldt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS")))
		  .append("  ").append(SharpIotMqttClientBuilder.class.getName()).append(" ").append(msg);
		System.out.println(sb.toString());
	}

}
