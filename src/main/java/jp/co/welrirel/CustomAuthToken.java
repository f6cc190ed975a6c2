/*
 * Holds the token fields returned by the login call and can only be created through
 * CustomAuthTokenBuilder, which turns every null into an empty string. Its derived getters
 * assemble the websocket authorizer headers, a topic prefix without a trailing slash and a
 * client-id prefix with one. Both prefix getters fall back to platform or region when
 * topicPolicyPrefix is blank. The class is Serializable, and all its fields are Strings.
 */
package jp.co.welrirel;

import java.io.Serializable;
import java.util.Properties;

// カスタム認証のトークン情報
public class CustomAuthToken implements Serializable {
	private static final long serialVersionUID = 9083672369086795730L;
	
	///// String
	private String authorizerName;
	private String signedToken;
	private String parsedToken;
	private String platform;
	private String globalDeviceId;
	private String region;
	private String reservedTopic;
	private String topicPolicyPrefix;
	private String protocol;
	
	/**
	 * The only constructor, reached from build(). It copies the builder's current values, so later
	 * builder calls do not change this token.
	 */
	private CustomAuthToken(CustomAuthTokenBuilder builder) {
		this.authorizerName    = builder.authorizerName;
		this.signedToken       = builder.signedToken;
		this.parsedToken       = builder.parsedToken;
		this.platform          = builder.platform;
		this.globalDeviceId    = builder.globalDeviceId;
		this.region            = builder.region;
		this.reservedTopic     = builder.reservedTopic;
		this.topicPolicyPrefix = builder.topicPolicyPrefix;
		this.protocol          = builder.protocol;
	}
	
	/**
	 * Properties rejects null values, and the builder defaults rule nulls out. The three entries
	 * map the authorizer name, the signature and the parsed token to these header names.
	 */
	public Properties getWebsocketCustomHeaders() {
		Properties headers = new Properties();
		
		headers.put("X-Amz-CustomAuthorizer-Name", this.authorizerName);
		headers.put("X-Amz-CustomAuthorizer-Signature", this.signedToken);
		headers.put("MyAuthorizerToken", this.parsedToken);
		
		return headers;
	}
	
	/**
	 * Strips a single trailing slash, e.g. a/b/ gives a/b and a// gives a/. A blank value falls
	 * back to platform/region, e.g. platform p and region r give p/r.
	 */
	public String getTopicPolicyPrefix() {
		StringBuilder prefix = new StringBuilder();
		
		if (!this.topicPolicyPrefix.isBlank()) {
			if (this.topicPolicyPrefix.endsWith("/")) {
				prefix.append(this.topicPolicyPrefix.subSequence(0, this.topicPolicyPrefix.length() - 1));
			} else {
				prefix.append(this.topicPolicyPrefix);
			}
		} else {
			prefix.append(this.platform).append("/").append(this.region);
		}
		
		return prefix.toString();
	}
	
	/**
	 * Ensures the prefix ends with a slash: a/b gives a/b/, and a/b/ stays as it is. A blank value
	 * falls back to the region alone plus a slash, e.g. r/, with no platform, unlike
	 * getTopicPolicyPrefix.
	 */
	public String getMqttClientIdPrefix() {
		StringBuilder prefix = new StringBuilder();
		
		if (!this.topicPolicyPrefix.isBlank()) {
			prefix.append(this.topicPolicyPrefix);
			if (!this.topicPolicyPrefix.endsWith("/")) {
				prefix.append("/");
			}
		} else {
			prefix.append(this.region).append("/");
		}
		
		return prefix.toString() ;
	}
	
	public String getProtocol() {
		return this.protocol;
	}
	
	public String getReservedTopic() {
		return this.reservedTopic;
	}
	
	public String getGlobalDeviceId() {
		return this.globalDeviceId;
	}
	
	/**
	 * Prints every field, signedToken and parsedToken included.
	 */
	@Override
	public String toString() {
		return "CustomAuthToken [authorizerName=" + authorizerName + ", signedToken=" + signedToken + ", parsedToken="
				+ parsedToken + ", platform=" + platform + ", globalDeviceId=" + globalDeviceId + ", region=" + region
				+ ", reservedTopic=" + reservedTopic + ", topicPolicyPrefix=" + topicPolicyPrefix + ", protocol="
				+ protocol + "]";
	}

	/**
	 * Every field starts as an empty string, and each setter ignores null, so passing null keeps
	 * the previous value instead of clearing it.
	 */
	public static class CustomAuthTokenBuilder {
		private String authorizerName    = "";
		private String signedToken       = "";
		private String parsedToken       = "";
		private String platform          = "";
		private String globalDeviceId    = "";
		private String region            = "";
		private String reservedTopic     = "";
		private String topicPolicyPrefix = "";
		private String protocol          = "";
		
		/**
		 * Equivalent to new CustomAuthTokenBuilder(). Each setter returns this so calls can be
		 * chained.
		 */
		public static CustomAuthTokenBuilder builder() {
			return new CustomAuthTokenBuilder();
		}
		
		public CustomAuthTokenBuilder authorizerName(String authorizerName) {
			if (authorizerName != null) {
				this.authorizerName = authorizerName;
			}
			return this;
		}
		
		public CustomAuthTokenBuilder signedToken(String signedToken) {
			if (signedToken != null) {
				this.signedToken = signedToken;
			}
			return this;
		}
		
		public CustomAuthTokenBuilder parsedToken(String parsedToken) {
			if (parsedToken != null) {
				this.parsedToken = parsedToken;
			}
			return this;
		}
		
		public CustomAuthTokenBuilder platform(String platform) {
			if (platform != null) {
				this.platform = platform;
			}
			return this;
		}
		
		public CustomAuthTokenBuilder globalDeviceId(String globalDeviceId) {
			if (globalDeviceId != null) {
				this.globalDeviceId = globalDeviceId;
			}
			return this;
		}
		
		public CustomAuthTokenBuilder region(String region) {
			if (region != null) {
				this.region = region;
			}
			return this;
		}
		
		public CustomAuthTokenBuilder reservedTopic(String reservedTopic) {
			if (reservedTopic != null) {
				this.reservedTopic = reservedTopic;
			}
			return this;
		}
		
		public CustomAuthTokenBuilder topicPolicyPrefix(String topicPolicyPrefix) {
			if (topicPolicyPrefix != null) {
				this.topicPolicyPrefix = topicPolicyPrefix;
			}
			return this;
		}
		
		public CustomAuthTokenBuilder protocol(String protocol) {
			if (protocol != null) {
				this.protocol = protocol;
			}
			return this;
		}
		
		/**
		 * Can be called repeatedly, and each call returns a new token built from the current
		 * values.
		 */
		public CustomAuthToken build() {
			return new CustomAuthToken(this);
		}
	}
}
