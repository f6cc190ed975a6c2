/*
 * Carries the settings MqttClientWithProxySupport reads. Its constructor takes the client ID,
 * request URL and executor. Connect reads the service, auth, proxy, certificate and header fields
 * to pick a socket factory. Each publish, subscribe and unsubscribe reads the topic fields. The
 * client keeps this object itself, so later changes reach later calls.
 */
package jp.co.welrirel.mqtt;

import java.io.Serializable;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;

/**
 * <MqttConnectConfig>
 *
 * SharpMqttClientコネクション設定プロパティ情報
 *
 */
public class MqttConnectConfig implements Serializable, Cloneable{

    private static final long serialVersionUID = -9094395492371806499L;

    // 共通の定数、変数
    private ScheduledExecutorService executorService = null;

    /**
     * Compared ignoring case with aws and general in connect. Any other value sets no socket
     * factory, and null makes the comparison throw, which connect wraps in MqttException.
     */
    private String service = null;
    /**
     * Read only when service is aws: customauth copies websocketCustomHeaders onto the connect
     * options, and any other value adds no headers.
     */
    private String awsAuthType = null;
    private String mqttClientId = null;
    private String requestUrl = null;

    // Proxy
    private boolean enableProxy = false;
    /**
     * Proxy host and port go to both socket factories along with enableProxy; for the general
     * service, proxy on also gives tcp and ws a SharpTCPSocketFactory.
     */
    private String proxyHost = null;
    private int proxyPort = 0;
    private String proxyUser = "";
    private String proxyPass = "";

    // wss,ssl
    private String crtFile = null;
    /**
     * Certificate and key settings are passed only to SharpSSLSocketFactory, which connect builds
     * just for ssl and wss schemes.
     */
    private String keyFile = null;
    private String caCrtType = null;
    private String caCrtFile = null;

    // キーストアファイル
    private String keyStoreFile = null;

    // 証明書検証を無効化するか
    private boolean disableCertValidation = false;

    // カスタムtopic
    private boolean customTopic = false;
    /**
     * Inserted as the second topic segment unless customTopic is set: subProtocol for subscribe
     * and unsubscribe, pubProtocol for publish.
     */
    private String subProtocol = "";
    private String pubProtocol = "";

    // awsCustomHeaders
    private Properties websocketCustomHeaders = null;

    // 定型文添付
    private String topicPrefix = "";
    /**
     * Non-custom topics are built as prefix/protocol/filter/reservedTopic/globalDeviceId, so
     * prefix p, pubProtocol v1, filter t, reserved r and device d give p/v1/t/r/d; with
     * customTopic, filter t or /t both give p/t.
     */
    private String reservedTopic = "";
    private String globalDeviceId = "";


    /**
     * When non-null, the client constructor builds MqttAsyncClient with a TimerPingSender and this
     * executor; null selects the three-argument constructor.
     */
    public ScheduledExecutorService getExecutorService() {
        return executorService;
    }

    public void setExecutorService(ScheduledExecutorService executorService) {
        this.executorService = executorService;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getAwsAuthType() {
        return awsAuthType;
    }

    public void setAwsAuthType(String awsAuthType) {
        this.awsAuthType = awsAuthType;
    }

    public String getMqttClientId() {
        return mqttClientId;
    }

    public void setMqttClientId(String mqttClientId) {
        this.mqttClientId = mqttClientId;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public boolean isEnableProxy() {
        return enableProxy;
    }

    public void setEnableProxy(boolean enableProxy) {
        this.enableProxy = enableProxy;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPass() {
        return proxyPass;
    }

    public void setProxyPass(String proxyPass) {
        this.proxyPass = proxyPass;
    }

    public String getCrtFile() {
        return crtFile;
    }

    public void setCrtFile(String crtFile) {
        this.crtFile = crtFile;
    }

    public String getKeyFile() {
        return keyFile;
    }

    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }

    public String getCaCrtType() {
        return caCrtType;
    }

    public void setCaCrtType(String caCrtType) {
        this.caCrtType = caCrtType;
    }

    public String getCaCrtFile() {
        return caCrtFile;
    }

    public void setCaCrtFile(String caCrtFile) {
        this.caCrtFile = caCrtFile;
    }

    public String getKeyStoreFile() {
        return keyStoreFile;
    }

    public void setKeyStoreFile(String keyStoreFile) {
        this.keyStoreFile = keyStoreFile;
    }

    public boolean isDisableCertValidation() {
        return disableCertValidation;
    }

    public void setDisableCertValidation(boolean disableCertValidation) {
        this.disableCertValidation = disableCertValidation;
    }

    public boolean isCustomTopic() {
        return customTopic;
    }

    public void setCustomTopic(boolean customTopic) {
        this.customTopic = customTopic;
    }

    public String getSubProtocol() {
        return subProtocol;
    }

    public void setSubProtocol(String subProtocol) {
        this.subProtocol = subProtocol;
    }

    public String getPubProtocol() {
        return pubProtocol;
    }

    public void setPubProtocol(String pubProtocol) {
        this.pubProtocol = pubProtocol;
    }

    public String getTopicPrefix() {
        return topicPrefix;
    }

    public void setTopicPrefix(String topicPrefix) {
        this.topicPrefix = topicPrefix;
    }

    /**
     * Returns the stored Properties itself, so a caller's edits change the headers applied on the
     * next customauth connect.
     */
    public Properties getWebsocketCustomHeaders() {
        return websocketCustomHeaders;
    }

    public void setWebsocketCustomHeaders(Properties headers) {
        this.websocketCustomHeaders = headers;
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
    public MqttConnectConfig clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the clone shares the executor and header
        // Properties with this object.
        return (MqttConnectConfig) super.clone();
    }

}
