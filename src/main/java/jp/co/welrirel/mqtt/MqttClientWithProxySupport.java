package jp.co.welrirel.mqtt;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.net.SocketFactory;

import jp.co.welrirel.SharpMqttClient;
import jp.co.welrirel.mqtt.internal.SharpSSLSocketFactory;
import jp.co.welrirel.mqtt.internal.SharpTCPSocketFactory;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.TimerPingSender;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClientWithProxySupport implements SharpMqttClient {

    private static final long QUIESCE_TIMEOUT = 30000L;
    private static final long DISCONNECT_TIMEOUT = 10000L;

    private final MqttAsyncClient client;
    private final MemoryPersistence persistence = new MemoryPersistence();
    private final MqttConnectConfig config;

    /**
     * 引数あり：コンストラクタ
     *
     * @param config
     *            コネクション設定情報
     */
    public MqttClientWithProxySupport(MqttConnectConfig config) throws MqttException {
        this.config = config;

        if (this.config.getExecutorService() != null) {
            // MqttAsyncClientの生成（executorUESE）
            printLog("MqttAsyncClient use executorService. clientId["
                    + this.config.getMqttClientId() + "], requestUrl[" + this.config.getRequestUrl() + "]");
            client = new MqttAsyncClient(this.config.getRequestUrl(),this.config.getMqttClientId(),persistence,
                    new TimerPingSender(),
                    this.config.getExecutorService());
        } else {
            // MqttAsyncClientの生成（executorNOTUESE）
            printLog("MqttAsyncClient not use executorService. clientId["
                    + this.config.getMqttClientId() + "], requestUrl[" + this.config.getRequestUrl() + "]");
            client = new MqttAsyncClient(this.config.getRequestUrl(),this.config.getMqttClientId(),persistence);
        }
    }

    /**
     * MQTTブローカーへの接続
     * 
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     * @throws MqttSecurityException セキュリティ関連例外
     */
    @Override
    public IMqttToken connect() throws MqttException, MqttSecurityException {
        return connect(null, null, null);
    }

    /**
     * MQTTブローカーへの接続
     * 
     * @param options 接続オプション
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     * @throws MqttSecurityException セキュリティ関連例外
     */
    @Override
    public IMqttToken connect(MqttConnectOptions options) throws MqttException, MqttSecurityException {
        return connect(options, null, null);
    }

    /**
     * MQTTブローカーへの接続
     * 
     * @param userContext userContext コンテキストを返すためにリスナーで使用されるオブジェクト
     * @param callback コネクションを待つリスナー
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     * @throws MqttSecurityException セキュリティ関連例外
     */
    @Override
    public IMqttToken connect(Object userContext, IMqttActionListener callback) throws MqttException, MqttSecurityException {
        return connect(null, userContext, callback);
    }

    /**
     * MQTTブローカーへの接続
     * 
     * @param options 接続オプション
     * @param userContext コンテキストを返すためにリスナーで使用されるオブジェクト
     * @param callback コネクションを待つリスナー
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     * @throws MqttSecurityException セキュリティ関連例外
     */
    @Override
    public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback)
            throws MqttException, MqttSecurityException {

        // 接続オプションの作成
        MqttConnectOptions connOpts;

        if (options != null) {
            connOpts = options;
        } else {
            connOpts = new MqttConnectOptions();
        }

        // 接続オプションのセット
        String endpointAddr;
        int endpointPort;
        String protocol;
        URI uri;
        try {
            //接続先のプロトコル・アドレス・ポートをURIスキーマから解析し取得
            uri = new URI(config.getRequestUrl());
            protocol = uri.getScheme();
            endpointAddr = uri.getHost();
            endpointPort = uri.getPort();
            if (endpointPort == -1) {
                //URLにportが存在しない場合、プロトコルからデフォルトのportを取得する
                switch(protocol) {
                case MqttClientConstants.BROKER_CONNECT_SCHEME_TCP:
                    endpointPort = 1883;
                    break;
                case MqttClientConstants.BROKER_CONNECT_SCHEME_SSL:
                    endpointPort = 8883;
                    break;
                case MqttClientConstants.BROKER_CONNECT_SCHEME_WS:
                    endpointPort = 80;
                    break;
                case MqttClientConstants.BROKER_CONNECT_SCHEME_WSS:
                    endpointPort = 443;
                    break;
                default :
                    break;
                }
            }
        } catch (URISyntaxException e) {
            printLog("msg " + e.getMessage());
            printLog("loc " + e.getLocalizedMessage());
            printLog("cause " + e.getCause());
            printLog("excep " + e);
            e.printStackTrace();
            throw new MqttException(e);
        }

        try {
            if (config.getService().equalsIgnoreCase(MqttClientConstants.SERVICE_AWS)) {
                if (config.getAwsAuthType().equalsIgnoreCase(MqttClientConstants.AWS_AUTHTYPE_CUSTOMAUTH)) {
                    //customauth認証の場合、カスタムHeaderのセット
                    connOpts.setCustomWebSocketHeaders(config.getWebsocketCustomHeaders());
                    //IAM認証ではカスタムHeaderのセットを行わない
                }
                //wss、ssl接続の場合のみ、ソケットファクトリをセットする
                if (protocol.equalsIgnoreCase(MqttClientConstants.BROKER_CONNECT_SCHEME_WSS)
                        || protocol.equalsIgnoreCase(MqttClientConstants.BROKER_CONNECT_SCHEME_SSL)) {
                    SocketFactory sslSocketFactory = new SharpSSLSocketFactory(config.getService(),
                            protocol, endpointAddr, endpointPort,
                            config.isEnableProxy(), config.getProxyHost(), config.getProxyPort(),
                            config.getCaCrtFile(), config.getCrtFile(), config.getKeyFile(),
                            config.isDisableCertValidation(), config.getCaCrtType(), config.getKeyStoreFile());
                    connOpts.setSocketFactory(sslSocketFactory);
                }
            } else if (config.getService().equalsIgnoreCase(MqttClientConstants.SERVICE_GENERAL)) {
                //一般サービス接続において、wss,ssl接続かつ証明書検証を無効化する設定の場合、ホスト検証をfalseにする
                if ((protocol.equalsIgnoreCase(MqttClientConstants.BROKER_CONNECT_SCHEME_WSS)
                    || protocol.equalsIgnoreCase(MqttClientConstants.BROKER_CONNECT_SCHEME_SSL))
                        && config.isDisableCertValidation()) {
                    connOpts.setHttpsHostnameVerificationEnabled(false);
                }
                //プロキシ接続(プロキシ設定がある場合)
                if (config.isEnableProxy()) {
                    //wss、ssl接続かつプロキシ設定がある場合
                    if (protocol.equalsIgnoreCase(MqttClientConstants.BROKER_CONNECT_SCHEME_WSS) || protocol.equalsIgnoreCase(MqttClientConstants.BROKER_CONNECT_SCHEME_SSL)) {
                        // ソケットファクトリをセットする
                        SocketFactory sslSocketFactory = new SharpSSLSocketFactory(config.getService(),
                                protocol, endpointAddr,
                                endpointPort, config.isEnableProxy(), config.getProxyHost(), config.getProxyPort(),
                                config.getCaCrtFile(), config.getCrtFile(), config.getKeyFile(),
                                config.isDisableCertValidation(), config.getCaCrtType(), config.getKeyStoreFile());
                        connOpts.setSocketFactory(sslSocketFactory);
                    } else if (protocol.equalsIgnoreCase(MqttClientConstants.BROKER_CONNECT_SCHEME_WS)
                               || protocol.equalsIgnoreCase(MqttClientConstants.BROKER_CONNECT_SCHEME_TCP)) {
                        SocketFactory socketFactory = new SharpTCPSocketFactory(config.isEnableProxy(), config.getProxyHost(), config.getProxyPort());
                        connOpts.setSocketFactory(socketFactory);
                    }
                } else {
                    //非プロキシ接続
                    //wss、ssl接続の場合のみ、ソケットファクトリをセットする
                    if (protocol.equalsIgnoreCase(MqttClientConstants.BROKER_CONNECT_SCHEME_WSS)
                            || protocol.equalsIgnoreCase(MqttClientConstants.BROKER_CONNECT_SCHEME_SSL)) {
                        SocketFactory sslSocketFactory = new SharpSSLSocketFactory(config.getService(),
                                protocol, endpointAddr,
                                endpointPort, config.isEnableProxy(), config.getProxyHost(), config.getProxyPort(),
                                config.getCaCrtFile(), config.getCrtFile(), config.getKeyFile(),
                                config.isDisableCertValidation(), config.getCaCrtType(), config.getKeyStoreFile());
                        connOpts.setSocketFactory(sslSocketFactory);
                    }
                }
            }
        } catch (Exception e) {
            printLog("msg " + e.getMessage());
            printLog("loc " + e.getLocalizedMessage());
            printLog("cause " + e.getCause());
            printLog("excep " + e);
            e.printStackTrace();
            throw new MqttException(e);
        }
        // MQTTブローカーへの接続
        return client.connect(connOpts, userContext, callback);
    }

    /**
     * MQTTブローカーへの接続切断
     *
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     */
    @Override
    public IMqttToken disconnect() throws MqttException {
        return client.disconnect();
    }

    /**
     * MQTTブローカーへの接続切断
     * 
     * デフォルトのquiesceTimeoutは 30 秒です。quiesceTimeoutの期間中に配信される可能性のある未処理のメッセージを配信するのに 十分な時間を提供しています。特に以下のような理由から，希望する間隔よりも時間がかかる場合があります。
     * - キューに多くのメッセージがある
     * - メッセージまたはメッセージ配信コードが時間のかかる処理を実行する
     * - ネットワークの遅延が大きい
     * 
     * @param quiesceTimeout 静寂状態が真になるのにかかる最大時間(ミリ秒。
     *                       ゼロ（0）の場合，仲介者は，未処理のメッセージが配信されたかどうかに関係なく，切断します）。
     *                       
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     */
    @Override
    public IMqttToken disconnect(long quiesceTimeout) throws MqttException {
        return client.disconnect(quiesceTimeout);
    }

    /**
     * 非同期による MQTT ブローカーの切断
     * 
     * @param userContext userContext コンテキストを返すためにリスナーで使用されるオブジェクト
     * @param callback 切断を待つリスナー
     *
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     */
    @Override
    public IMqttToken disconnect(Object userContext, IMqttActionListener callback) throws MqttException {
        return client.disconnect(QUIESCE_TIMEOUT, userContext, callback);
    }

    /**
     * 非同期による MQTT ブローカーの接続を切断
     * 
     * @param quiesceTimeout 静寂状態が真になるのにかかる最大時間(ミリ秒。
     *                       ゼロ（0）の場合，仲介者は，未処理のメッセージが配信されたかどうかに関係なく，切断します）。
     * @param userContext userContext コンテキストを返すためにリスナーで使用されるオブジェクト
     * @param callback 切断を待つリスナー
     *
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     */
    @Override
    public IMqttToken disconnect(long quiesceTimeout, Object userContext, IMqttActionListener callback)
            throws MqttException {
        return client.disconnect(quiesceTimeout, userContext, callback);
    }

    /**
     * 条件付で，MQTTブローカーと接続を切断します。サーバーとの接続が切れていることが確認できればすぐに返ってきますが、 確認できなければ、指定された時間だけ待ってから強制的に接続を切ります。
     * このメソッドは、クライアント接続がリモートサーバーによってのみ検知されている状態（クライアント側では切断されている）が発生した場合に、切断動作が次回の接続に支障をきたさないように接続を切断するために用意されています。
     * 
     * @throws MqttException MQTT発生時の例外
     */
    @Override
    public void disconnectForcibly() throws MqttException {
        client.disconnectForcibly(QUIESCE_TIMEOUT, DISCONNECT_TIMEOUT);
    }

    /**
     * 条件付で，MQTTブローカーと接続を切断します。サーバーとの接続が切れていることが確認できればすぐに返ってきますが、
     * 確認できなければ、指定された時間だけ待ってから強制的に接続を切ります。
     * このメソッドは、クライアント接続がリモートサーバーによってのみ検知されている状態（クライアント側では切断されている）が発生した場合に、
     * 切断動作が次回の接続に支障をきたさないように接続を切断するために用意されています。
     * 
     * @param disconnectTimeout ミリ秒単位でのタイムアウト
     *                          値に0を指定した場合，タイムアウトなしの待機処理となります。
     *                          値に負の値を指定した場合，例外となります。
     * @throws MqttException MQTT発生時の例外
     */
    @Override
    public void disconnectForcibly(long disconnectTimeout) throws MqttException {
        client.disconnectForcibly(QUIESCE_TIMEOUT, disconnectTimeout);
    }

    /**
     * 条件付で，MQTTブローカーと接続を切断します。サーバーとの接続が切れていることが確認できればすぐに返ってきますが、
     * 確認できなければ、指定された時間だけ待ってから強制的に接続を切ります。
     * このメソッドは、クライアント接続がリモートサーバーによってのみ検知されている状態（クライアント側では切断されている）が発生した場合に、
     * 切断動作が次回の接続に支障をきたさないように接続を切断するために用意されています。
     * 
     * @param quiesceTimeout 静寂状態が真になるのにかかる最大時間(ミリ秒。
     *                       ゼロ（0）の場合，仲介者は，未処理のメッセージが配信されたかどうかに関係なく，切断します）
     *                       値に負の値を指定した場合，例外となります。
     * @param disconnectTimeout ミリ秒単位でのタイムアウト
     *                          値に0を指定した場合，タイムアウトなしの待機処理となります。
     *                          値に負の値を指定した場合，例外となります。
     * @throws MqttException MQTT発生時の例外
     */
    @Override
    public void disconnectForcibly(long quiesceTimeout, long disconnectTimeout) throws MqttException {
        client.disconnectForcibly(quiesceTimeout, disconnectTimeout);
    }

    /**
     * クライアントの接続状態の確認
     *
     * @return True 接続済の場合 / False 未接続の場合
     */
    @Override
    public boolean isConnected() {
        return client.isConnected();
    }

    /**
     * クライアントIDの取得
     * 
     * @return クライアントID
     */
    @Override
    public String getClientId() {
        return client.getClientId();
    }

    /**
     * サーバーURIの取得
     * 
     * @return サーバーURI
     */
    @Override
    public String getServerURI() {
        return client.getServerURI();
    }

    /**
     * MQTTブローカーへのメッセージ送信。
     * 
     * @param topic 送信トピック
     * @param payload 送信メッセージ（byte）
     * @param qos メッセージ送信QoS
     * @param retained メッセージ発行時にChecked(true)のときRetainフラグを有効
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     * @throws MqttPersistenceException 永続例外
     */
    @Override
    public IMqttDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained)
            throws MqttException, MqttPersistenceException {
        return client.publish(setTopic(config.getPubProtocol(), topic), payload, qos, retained);
    }

    /**
     * MQTTブローカーへのメッセージ送信。
     * 
     * @param topic 送信トピック
     * @param payload 送信メッセージ（byte）
     * @param qos メッセージ送信QoS
     * @param retained メッセージ発行時にChecked(true)のときRetainフラグを有効
     * @param userContext userContext コンテキストを返すためにリスナーで使用されるオブジェクト
     * @param callback 送信完了を待つリスナー
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     * @throws MqttPersistenceException 永続例外
     */
    @Override
    public IMqttDeliveryToken publish(String topic,byte[] payload, int qos,boolean retained,Object userContext, IMqttActionListener callback)
            throws MqttException, MqttPersistenceException {
        return client.publish(setTopic(config.getPubProtocol(), topic), payload, qos, retained, userContext, callback);
    }

    /**
     * MQTTブローカーへのメッセージ送信。
     * 
     * @param topic 送信トピック
     * @param message 送信MQTTメッセージ
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     * @throws MqttPersistenceException 永続例外
     */
    @Override
    public IMqttDeliveryToken publish(String topic, MqttMessage message) throws MqttException, MqttPersistenceException {
        return client.publish(setTopic(config.getPubProtocol(), topic), message);
    }

    /**
     * MQTTブローカーへのメッセージ送信。
     * 
     * @param topic 送信トピック
     * @param message 送信MQTTメッセージ
     * @param userContext userContext コンテキストを返すためにリスナーで使用されるオブジェクト
     * @param callback 送信完了を待つリスナー
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     * @throws MqttPersistenceException 永続例外
     */
    @Override
    public IMqttDeliveryToken publish(String topic, MqttMessage message,Object userContext, IMqttActionListener callback)
            throws MqttException, MqttPersistenceException {
        return client.publish(setTopic(config.getPubProtocol(), topic), message, userContext, callback);
    }

    /**
     * 非同期によるトピックの購読
     * 
     * @param topicFilter 参加トピック
     * @param qos トピック送信QoS
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     */
    @Override
    public IMqttToken subscribe(String topicFilter, int qos) throws MqttException {
        return client.subscribe(setTopic(config.getSubProtocol(), topicFilter), qos);
    }

    /**
     * 非同期によるトピックの購読
     * 
     * @param topicFilter 参加トピック
     * @param qos トピック送信QoS
     * @param userContext userContext コンテキストを返すためにリスナーで使用されるオブジェクト
     * @param callback 購読完了を待つリスナー
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     */
    @Override
    public IMqttToken subscribe(String topicFilter, int qos, Object userContext, IMqttActionListener callback)
            throws MqttException {
        return client.subscribe(setTopic(config.getSubProtocol(), topicFilter), qos, userContext, callback);
    }

    /**
     * 非同期によるトピックの購読
     * @param topicFilters 参加トピック
     * @param qos トピック送信QoS
     *
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     */
    @Override
    public IMqttToken subscribe(String[] topicFilters, int[] qos) throws MqttException {
        return client.subscribe(setTopicArray(config.getSubProtocol(), topicFilters), qos);
    }

    /**
     * 非同期によるトピックの購読
     * 
     * @param topicFilters 参加トピック
     * @param qos トピック送信QoS
     * @param userContext userContext コンテキストを返すためにリスナーで使用されるオブジェクト
     * @param callback 購読完了を待つリスナー
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     */
    @Override
    public IMqttToken subscribe(String[] topicFilters, int[] qos, Object userContext, IMqttActionListener callback)
            throws MqttException {
        return client.subscribe(setTopicArray(config.getSubProtocol(), topicFilters), qos, userContext, callback);
    }

    /**
     * 非同期によるトピックの購読
     * @param topicFilter 参加トピック
     * @param qos トピック送信QoS
     * @param userContext userContext コンテキストを返すためにリスナーで使用されるオブジェクト
     * @param callback 購読完了を待つリスナー
     * @param messageListener 受信メッセージ通知を待つリスナー
     *
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     */
    @Override
    public IMqttToken subscribe(String topicFilter, int qos, Object userContext, IMqttActionListener callback,
            IMqttMessageListener messageListener) throws MqttException {
        return client.subscribe(setTopic(config.getSubProtocol(), topicFilter), qos, userContext, callback, messageListener);
    }

    /**
     * 非同期によるトピックの購読
     * @param topicFilter 参加トピック
     * @param qos トピック送信QoS
     * @param messageListener 受信メッセージ通知を待つリスナー
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     */
    @Override
    public IMqttToken subscribe(String topicFilter, int qos, IMqttMessageListener messageListener)
            throws MqttException {
        return client.subscribe(setTopic(config.getSubProtocol(), topicFilter), qos, messageListener);
    }

    /**
     * 非同期によるトピックの購読
     * 
     * @param topicFilters 参加トピック
     * @param qos トピック送信QoS
     * @param messageListeners 受信メッセージ通知を待つリスナー
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     */
    @Override
    public IMqttToken subscribe(String[] topicFilters, int[] qos, IMqttMessageListener[] messageListeners)
            throws MqttException {
        return client.subscribe(setTopicArray(config.getSubProtocol(), topicFilters), qos, messageListeners);
    }

    /**
     * 非同期によるトピックの購読
     * 
     * @param topicFilters 参加トピック
     * @param qos トピック送信QoS
     * @param userContext userContext コンテキストを返すためにリスナーで使用されるオブジェクト
     * @param callback 購読完了を待つリスナー
     * @param messageListeners 受信メッセージ通知を待つリスナー
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     */
    @Override
    public IMqttToken subscribe(String[] topicFilters, int[] qos, Object userContext, IMqttActionListener callback,
            IMqttMessageListener[] messageListeners) throws MqttException {
        return client.subscribe(setTopicArray(config.getSubProtocol(), topicFilters), qos, userContext, callback, messageListeners);
    }

    /**
     * トピックの購読解除
     * 
     * @param topicFilter トピック
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     */
    @Override
    public IMqttToken unsubscribe(String topicFilter) throws MqttException {
        return client.unsubscribe(setTopic(config.getSubProtocol(), topicFilter));
    }

    /**
     * トピックの購読解除
     * 
     * @param topicFilters トピック
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     */
    @Override
    public IMqttToken unsubscribe(String[] topicFilters) throws MqttException {
        return client.unsubscribe(setTopicArray(config.getSubProtocol(), topicFilters));
    }

    /**
     * 非同期によるトピックの購読解除
     * 
     * @param topicFilter トピック
     * @param userContext userContext コンテキストを返すためにリスナーで使用されるオブジェクト
     * @param callback 購読解除完了を待つリスナー
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     */
    @Override
    public IMqttToken unsubscribe(String topicFilter, Object userContext, IMqttActionListener callback)
            throws MqttException {
        return client.unsubscribe(setTopic(config.getSubProtocol(), topicFilter), userContext, callback);
    }

    /**
     * 非同期によるトピックの購読解除
     * 
     * @param topicFilters トピック
     * @param userContext userContext コンテキストを返すためにリスナーで使用されるオブジェクト
     * @param callback 購読解除完了を待つリスナー
     * @return
     * 
     * @throws MqttException MQTT発生時の例外
     */
    @Override
    public IMqttToken unsubscribe(String[] topicFilters, Object userContext, IMqttActionListener callback)
            throws MqttException {
        return client.unsubscribe(setTopicArray(config.getSubProtocol(), topicFilters), userContext, callback);
    }

    /**
     * インフライトメッセージからメッセージを取り除きます。
     * 注意：token に対応する ActionListener の場合，メッセージ配信の進行状況に関するすべての通知を受信するが保証されないために，このメソッドを使用すべきではありません。
     * 
     * @param token 配信からの削除が要求され，受信されたメッセージを識別する配信トークン
     * @return true，メッセージが配信されていなかったために，配信されるメッセージのキューから削除された場合
     * false，メッセージが既に配信されている場合
     * 
     * @throws MqttException MQTT発生時の例外
     */
    @Override
    public boolean removeMessage(IMqttDeliveryToken token) throws MqttException {
        return client.removeMessage(token);
    }

    /**
     * MQTTコールバックの設定
     * @param callback コールバック
     */
    @Override
    public void setCallback(MqttCallback callback) {
        client.setCallback(callback);
    }

    /**
     * 未処理の配信トークンの取得
     *
     * @return 配信待ちの配信トークンの配列
     */
    @Override
    public IMqttDeliveryToken[] getPendingDeliveryTokens() {
        return client.getPendingDeliveryTokens();
    }

    /**
     * メッセージを受信した時に自動的にメッセージをアクノリッジメントを送信するか設定
     *
     * true を設定すると，アプリケーションが messageArrivedComplete() でアクノリッジメントを送信します。
     *
     * @param manualAcks true，メッセージ受信直後にアクノリッジメントを送信しない場合。既定値は false。
     */
    @Override
    public void setManualAcks(boolean manualAcks) {
        client.setManualAcks(manualAcks);
    }

    /**
     * MQTT サーバーへ手動で再接続
     */
    @Override
    public void reconnect() throws MqttException {
        client.reconnect();
    }

    /**
     * メッセージの受信完了確認の送信（受信者ACK）。
     * @param messageId MqttMessage.getId()で取得したID
     * @param qos 受信したメッセージのQoS
     */
    @Override
    public void messageArrivedComplete(int messageId, int qos) throws MqttException {
        client.messageArrivedComplete(messageId, qos);
    }

    /**
     * 切断中のメッセージバッファオプションの設定
     * @param bufferOpts DisconnectedBufferOptions
     */
    @Override
    public void setBufferOpts(DisconnectedBufferOptions bufferOpts) {
        client.setBufferOpts(bufferOpts);
    }

    /**
     * MQTTクライアントの未送信キューサイズ
     */
    @Override
    public int getBufferedMessageCount() {
        return client.getBufferedMessageCount();
    }

    /**
     * MQTTクライアントの未送信キューのメッセージ取得
     */
    @Override
    public MqttMessage getBufferedMessage(int bufferIndex) {
        return client.getBufferedMessage(bufferIndex);
    }

    /**
     * MQTTクライアントの未送信キューのメッセージ削除
     */
    @Override
    public void deleteBufferedMessage(int bufferIndex) {
        client.deleteBufferedMessage(bufferIndex);
    }

    @Override
    public int getInFlightMessageCount() {
        return client.getInFlightMessageCount();
    }

    /**
     * MQTTクライアント終了
     * 保持しているリソースを解放する
     */
    @Override
    public void close() throws MqttException {
        client.close();
    }

    /**
     * トピックの設定
     * @param protocol トピックに付与するプロトコル
     * @param topicFilter トピックフィルター
     * @return 設定後のトピック
     */
    private String setTopic(String protocol, String topicFilter) {
        String topic;
        if (config.isCustomTopic()) {
            // トピックフィルタの先頭が「/」の場合は、スラッシュを1つだけ接続する
            if (topicFilter.startsWith("/")) {
                topic = config.getTopicPrefix() + topicFilter;
            } else {
                topic = config.getTopicPrefix() + "/" + topicFilter;
            }
        } else {
        // set topic: Prefix/protocol/topicFilter/ReservedTopic/GlobalDeviceID
        topic = config.getTopicPrefix() + "/" + protocol + "/"
                    + topicFilter + "/" + config.getReservedTopic()
                    + "/" + config.getGlobalDeviceId();
        }
        printLog("Topic[" + topic + "]");
        return topic;
    }

    /**
     * トピック配列の設定
     * 
     * @param protocol トピックに付与するプロトコル
     * @param topicFilters トピックフィルター配列
     * @return 設定後のトピック配列
     */
    private String[] setTopicArray(String protocol, String[] topicFilters) {
        int i = 0;
        String[] topics = new String[topicFilters.length];
        System.arraycopy(topicFilters, 0, topics, 0, topicFilters.length);
        for(String topic:topics) {
            topics[i] = setTopic(protocol, topic);
            i++;
        }
        return topics;
    }

    /**
     * SDKのログ出力
     *
     * @param message
     *            出力メッセージ
     */
    private void printLog(String message) {
        LocalDateTime current = LocalDateTime.now();
        StringBuilder sb = new StringBuilder();
        sb.append(current.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS"))).append("  ");
        sb.append(MqttClientWithProxySupport.class.getName()).append(" ").append(message);
        //print
        System.out.println(sb.toString());
    }

}
