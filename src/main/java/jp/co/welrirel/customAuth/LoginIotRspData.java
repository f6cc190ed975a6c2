/*
 * Holds the data part of a login response as ten plain strings, each bound by Jackson to the JSON
 * key of the same name through its getter and setter. Unknown keys are skipped because of the
 * class annotation. Nothing here validates or converts values, so a key missing from the JSON
 * leaves its field null, and an empty string is kept as it is. Any checks on these values are left
 * to the code that reads them.
 */
package jp.co.welrirel.customAuth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * LoginIotRspDataクラス
 *
 * IoTのログイン認証応答JSONデータ読み込み用クラス
 * 10個の要素（clientId、signedToken、parsedToken、authorizerName、platform、topicPolicyPrefix、region、protocol、reservedTopic、globalDeviceId）を持つ。
 *
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginIotRspData implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java serialization from rejecting saved forms because of a
     * recomputed id after compatible field changes.
     */
    private static final long serialVersionUID = 8713132245695283538L;
	// クライアントID
    private String clientId;
    // 署名済みトークン
    private String signedToken;
    // 解釈済みトークン
    private String parsedToken;
    // AuthorizerName
    private String authorizerName;
    // platform
    private String platform;
    // topicPolicyPrefix
    private String topicPolicyPrefix;
    // region
    private String region;
    // protocol
    private String protocol;
    // reservedTopic
    private String reservedTopic;
    // globalDeviceId
    private String globalDeviceId;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getSignedToken() {
		return signedToken;
	}

	public void setSignedToken(String signedToken) {
		this.signedToken = signedToken;
	}

	public String getParsedToken() {
		return parsedToken;
	}

	public void setParsedToken(String parsedToken) {
		this.parsedToken = parsedToken;
	}

	public String getAuthorizerName() {
		return authorizerName;
	}

	public void setAuthorizerName(String authorizerName) {
		this.authorizerName = authorizerName;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getTopicPolicyPrefix() {
		return topicPolicyPrefix;
	}

	public void setTopicPolicyPrefix(String topicPolicyPrefix) {
		this.topicPolicyPrefix = topicPolicyPrefix;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getReservedTopic() {
		return reservedTopic;
	}

	public void setReservedTopic(String reservedTopic) {
		this.reservedTopic = reservedTopic;
	}

	public String getGlobalDeviceId() {
		return globalDeviceId;
	}

	public void setGlobalDeviceId(String globalDeviceId) {
		this.globalDeviceId = globalDeviceId;
	}

	@Override
	public String toString() {
		// Lists all ten fields, including both token strings, in declaration order.
		return "LoginIotRspData [clientId=" + clientId + ", signedToken=" + signedToken + ", parsedToken="
				+ parsedToken + ", authorizerName=" + authorizerName + ", platform=" + platform + ", topicPolicyPrefix="
				+ topicPolicyPrefix + ", region=" + region + ", protocol=" + protocol + ", reservedTopic="
				+ reservedTopic + ", globalDeviceId=" + globalDeviceId + "]";
	}

}
