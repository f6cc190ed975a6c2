/*
 * Names the service, AWS auth type and URL scheme values that the proxy-capable client compares
 * against its config when it chooses headers and socket factories.
 */
package jp.co.welrirel.mqtt;

/**
 * <MqttClientConstants>
 *
 * MQTTクライアントで使用する定数定義クラスです。
 *
 */
public class MqttClientConstants {

    /**
     * 非インスタンス化のためのプライベートコンストラクタ
     */
    private MqttClientConstants() {

    }

    //サービス
    public static final String SERVICE_GENERAL = "general";
    public static final String SERVICE_AWS = "aws";

    //AWS認証方式
    public static final String AWS_AUTHTYPE_IAM = "iam" ; //IAM認証
    public static final String AWS_AUTHTYPE_CUSTOMAUTH = "customauth"; //カスタム認証

    //接続スキーマ
    public static final String BROKER_CONNECT_SCHEME_TCP = "tcp";
    /**
     * When the request URL has no port, the scheme picks it: ssl gives 8883, tcp 1883, ws 80 and
     * wss 443.
     */
    public static final String BROKER_CONNECT_SCHEME_SSL = "ssl";
    public static final String BROKER_CONNECT_SCHEME_WS = "ws";
    public static final String BROKER_CONNECT_SCHEME_WSS = "wss";

}
