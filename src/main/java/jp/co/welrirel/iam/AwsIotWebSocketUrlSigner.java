package jp.co.welrirel.iam;

import java.io.IOException;
import java.util.Date;

import com.amazonaws.services.iot.client.AWSIotException;

/**
 * AWS IoT の wss 接続URLを IAM の認証情報で SigV4 署名する.
 * 署名は aws-iot-device-sdk-java の AwsIotWebSocketUrlSigner が行う.
 */
public class AwsIotWebSocketUrlSigner {
	private final com.amazonaws.services.iot.client.util.AwsIotWebSocketUrlSigner signer;

	/**
	 * コンストラクタ
	 * @param endpoint エンドポイント(*.iot.リージョン.amazonaws.com)
	 * @param awsAccessKeyId アクセスキーID
	 * @param awsSecretAccessKey シークレットアクセスキー
	 * @param sessionToken セッショントークン
	 */
	public AwsIotWebSocketUrlSigner(String endpoint, String awsAccessKeyId, String awsSecretAccessKey, String sessionToken) {
		this.signer = new com.amazonaws.services.iot.client.util.AwsIotWebSocketUrlSigner(endpoint, awsAccessKeyId, awsSecretAccessKey, sessionToken);
	}

	/**
	 * 署名済みURLを取得する.
	 * @param signingDate 署名日時(nullの場合は現在日時)
	 * @return 署名済みURL
	 * @throws IOException 署名に失敗した場合
	 */
	public String getSignedUrl(Date signingDate) throws IOException {
		try {
			return this.signer.getSignedUrl(signingDate);
		} catch (AWSIotException e) {
			throw new IOException(e);
		}
	}
}
