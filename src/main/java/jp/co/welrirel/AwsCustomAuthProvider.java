/*
 * Obtains an authentication token from a custom-auth login endpoint over HTTP or HTTPS. fetchToken
 * builds a JSON body from the device id, the access secret and an optional launcher id, POSTs it,
 * and maps the JSON reply into a CustomAuthToken. The setters must run before fetchToken, because
 * it reads the proxy, trust and timeout fields they fill in. When a trust type is set, a
 * TrustManager built from a PEM CA file or a keystore file replaces the default trust for https
 * URLs. Every failure is wrapped in CustomAuthException, and progress is printed to standard
 * output with a timestamp.
 */
package jp.co.welrirel;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import jp.co.welrirel.customAuth.LoginIotRsp;
import jp.co.welrirel.customAuth.LoginIotRspData;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;

/**
 * AWS カスタム認証から認証トークンを取得する
 */
public class AwsCustomAuthProvider {
	/**
	 * Default timeouts in seconds. The constructor turns them into milliseconds, so 60 s becomes
	 * 60000 ms and 120 s becomes 120000 ms.
	 */
	private static final int HTTP_CONNECT_TIMEOUT = 60; //second
	private static final int HTTP_READ_TIMEOUT    = 120; //second

	/**
	 * Gates only the proxy authenticator and the proxyHost check in fetchToken. The proxy itself
	 * is used whenever a host and a non-zero port are set.
	 */
	private final boolean enableProxy;
	
	/**
	 * Stay null and 0 until setProxyInfo runs, and fetchToken connects directly unless both are
	 * set.
	 */
	private String proxyHost = null;
	private int proxyPort = 0;
	/**
	 * Selects the trust source and is matched case-insensitively against "pem" or "keyStore". Null
	 * keeps the JVM default trust.
	 */
	private String caCrtType = null;
	private String caCrtFile;
	private String keyStoreFile;
	/**
	 * Milliseconds, passed straight to HttpURLConnection. They are package-private, so code in the
	 * same package can change them without going through the setters.
	 */
	int connectTimeout;
	int readTimeout;
	
	
	/**
	 * コンストラクタ
	 * @param enableProxy プロキシーを有効するか
	 */
	public AwsCustomAuthProvider(boolean enableProxy) {
		this.enableProxy = enableProxy;
		this.connectTimeout = Long.valueOf(TimeUnit.SECONDS.toMillis(HTTP_CONNECT_TIMEOUT)).intValue();
		this.readTimeout = Long.valueOf(TimeUnit.SECONDS.toMillis(HTTP_READ_TIMEOUT)).intValue();
	}
	
	/**
	 * プロキシー設定を指定するメソッド.
	 * @param proxyHost プロキシホスト
	 * @param proxyPort プロキシポート
	 * @param proxyUser プロキシユーザー名
	 * @param proxyPass プロキシパスワード
	 */
	public void setProxyInfo(String proxyHost, int proxyPort, String proxyUser, String proxyPass) {
		// Only stored here. fetchToken reads them to decide whether to route through an HTTP
		// proxy.
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		
		// A null user or password becomes an empty string, so a null user counts as blank and no
		// authenticator is installed.
		final String user;
		if (proxyUser != null) {
			user = proxyUser;
		} else {
			user = "";
		}
		final String pass;
		if (proxyPass != null) {
			pass = proxyPass;
		} else {
			pass = "";
		}
		
		if (this.enableProxy && !user.isBlank()) {
			printLog("Set proxy authenticator.");
			// Authenticator.setDefault is JVM-wide. It replaces any authenticator set earlier, by
			// this class or by other code, and is consulted for later authentication requests
			// throughout the process.
			Authenticator.setDefault(new Authenticator() {
				@Override
	            protected PasswordAuthentication getPasswordAuthentication() {
	    			// Answers only proxy challenges, so a server asking for credentials gets none
	    			// from here.
	    			if (getRequestorType() != RequestorType.PROXY) {
	    				return null;
	    			}
	    			return new PasswordAuthentication(user, pass.toCharArray());
				}
			});
		} else {
			printLog("Not set proxy authenticator.");
			
		}
	}
	
	/**
	 * サーバ認証をするのに必要な設定値を指定する.
	 * @param caCrtType PEM形式のCA証明書ファイルを使って認証する場合は「pem」,キーストアファイルを使って認証する場合は「keyStore」
	 * @param caCrtFile PEM形式のCA証明書ファイル名
	 * @param keyStoreFile キーストアファイル名
	 */
	public void setServerAuth(String caCrtType, String caCrtFile, String keyStoreFile) {
		// Values are only stored. fetchToken keeps the default trust if the type is unknown or if
		// the file matching the type is null.
		this.caCrtType = caCrtType;
		this.caCrtFile = caCrtFile;
		this.keyStoreFile = keyStoreFile;
	}
	
	/**
	 * 接続タイムアウトを設定するメソッド.
	 * @param connectTimeout タイムアウト(s)
	 */
	public void setConnectTimeout(final int connectTimeout) {
		// Converts seconds to milliseconds, e.g. 30 gives 30000. intValue keeps the low 32 bits,
		// so inputs above 2147483 seconds wrap to a different number, and a negative result makes
		// HttpURLConnection.setConnectTimeout throw IllegalArgumentException.
		this.connectTimeout = Long.valueOf(TimeUnit.SECONDS.toMillis(connectTimeout)).intValue();
	}
	
	/**
	 * 受信待ちタイムアウトを設定するメソッド
	 * @param readTimeout タイムアウト(s)
	 */
	public void setReadTimeout(final int readTimeout) {
		// Uses the same conversion as setConnectTimeout, e.g. 120 gives 120000 ms.
		this.readTimeout = Long.valueOf(TimeUnit.SECONDS.toMillis(readTimeout)).intValue();
	}
	
	
	/**
	 * AWS カスタム認証から認証トークンを受信する.
	 * @param brokerLoginUrl ログインURL
	 * @param globalDeviceId アプリの場合はAndroidのデバイスID
	 * 						 ランチャーコントロールアプリの場合はNull
	 * @param iotAccessSecret アクセスシークレット
	 * @param launcherGlobalDeviceId ランチャーコントロールアプリの場合はランチャーのデバイスID
	 * 								 アプリの場合はNull
	 * @return カスタム認証トークン
	 * @throws CustomAuthException 取得に失敗した場合
	 */
	public CustomAuthToken fetchToken(String brokerLoginUrl, String globalDeviceId, String iotAccessSecret, String launcherGlobalDeviceId) throws CustomAuthException {
		// With the proxy enabled, a missing host is rejected before any work starts. A set host
		// with port 0 passes this check but later connects directly.
		if (this.enableProxy) {
			if (this.proxyHost == null) {
				throw new CustomAuthException("Invalid proxy setting.");
			}
		}
		JsonFactory jsonFactory = new JsonFactory();
		String reqBody;
		HttpURLConnection con = null;
		
		// リクエストBody作成
		try (Writer writer = new StringWriter();
				 JsonGenerator jsonGenerator = jsonFactory.createGenerator(writer)) {
			// launcherGlobalDeviceId is written only when non-null. globalDeviceId and
			// iotAccessSecret are always written, and a null value is written as JSON null.
			jsonGenerator.writeStartObject();
			if (launcherGlobalDeviceId != null) {
				//ランチャーコントロールアプリ向け
				jsonGenerator.writeStringField("launcherGlobalDeviceId", launcherGlobalDeviceId);
			}
			jsonGenerator.writeStringField("globalDeviceId", globalDeviceId);
			jsonGenerator.writeStringField("iotAccessSecret", iotAccessSecret);
			jsonGenerator.writeEndObject();
			// The flush pushes the generated text into the StringWriter, which is read inside the
			// try before the resources close.
			jsonGenerator.flush();
			
			// リクエスト
			reqBody = writer.toString();
			printLog("request body created.");
		} catch (IOException e) {
			e.printStackTrace();
			throw new CustomAuthException("[getToken]request json generate error.", e);
		}
		
		//接続先URL生成
		final URL url;
		try {
			url = new URL(brokerLoginUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new CustomAuthException("[getToken] invalid brokerLoginUrl.", e);
		}
		
		printLog("brokerLoginUrl[" + brokerLoginUrl + "]");
		
		try {
			// Routes through the proxy whenever a host and a non-zero port are set, even when
			// enableProxy is false.
			if ((this.proxyHost != null) && (this.proxyPort != 0)) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(this.proxyHost, this.proxyPort));
				con = (HttpURLConnection)url.openConnection(proxy);
			} else {
				con = (HttpURLConnection)url.openConnection();
			}
			printLog("openConnection complete.");
		} catch (IOException e) {
			e.printStackTrace();
			throw new CustomAuthException("[getToken] open connect error.", e);
		}
		
		con.setConnectTimeout(this.connectTimeout);
		con.setReadTimeout(this.readTimeout);
		printLog("connectTimeout[" + con.getConnectTimeout() + "]ms, readTimeout[" + con.getReadTimeout() + "]ms");
		
		TrustManager[] trustManagers = null;
		// A non-null caCrtType replaces the default trust only for https, and only when the file
		// matching the type is set. Otherwise trustManagers stays null and the JVM default
		// applies.
		if (this.caCrtType != null) {
			//指定されればdefault以外
			String key_password = "changeit";
			
			TrustManagerFactory tmf;
			try {
				tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				throw new CustomAuthException("[getToken] Trustmanager getInstance error.", e);
			}
			
			KeyStore trustStore;
			try {
				trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			} catch (KeyStoreException e) {
				e.printStackTrace();
				throw new CustomAuthException("[getToken] KeyStore getInstance error.", e);
			}
			
			if (this.caCrtType.equalsIgnoreCase("pem") && this.caCrtFile != null) {
				// Registers BouncyCastle so PEMReader can parse the file. Security.addProvider
				// adds nothing and returns -1 when a provider of that name is already installed,
				// so repeated calls do not stack.
				Security.addProvider(new BouncyCastleProvider() );
				
				try {
					//pem certification
					X509Certificate cacert = getCACertificate(this.caCrtFile);
					// load(null, ...) creates an empty keystore that then holds only this one CA
					// certificate under the alias ca-cert, so only chains leading to that CA are
					// accepted.
					trustStore.load(null, key_password.toCharArray());
					trustStore.setCertificateEntry("ca-cert", cacert);
				} catch (IOException | NoSuchAlgorithmException | CertificateException e) {
					e.printStackTrace();
					throw new CustomAuthException("[getToken] caCrtFile load error.", e);
				} catch (KeyStoreException e) {
					e.printStackTrace();
					throw new CustomAuthException("[getToken] caCrtFile set Certificate entry error.", e);
				}
				
				try {
					tmf.init(trustStore);
				} catch (KeyStoreException e) {
					e.printStackTrace();
					throw new CustomAuthException("[getToken] trustmanager initialize error.", e);
				}
				
				trustManagers = tmf.getTrustManagers();
				
			} else if (this.caCrtType.equalsIgnoreCase("keyStore") && this.keyStoreFile != null) {
				printLog("create TrustManager from keyStore file.");
				try (InputStream is = new FileInputStream(new File(this.keyStoreFile))) {
					// The file must be of the JVM default keystore type and must open with the
					// fixed password above. Its trusted certificates become the only trust
					// anchors.
					trustStore.load(is, key_password.toCharArray());
				} catch (IOException | NoSuchAlgorithmException | CertificateException e) {
					e.printStackTrace();
					throw new CustomAuthException("[getToken] keyStore file load error.", e);
				}
				
				try {
					tmf.init(trustStore);
				} catch (KeyStoreException e) {
					e.printStackTrace();
					throw new CustomAuthException("[getToken] trustmanager initialize error.", e);
				}
				
				trustManagers = tmf.getTrustManagers();
				
			}
			
			//Httpsの場合にだけSSLContextを設定する。
			if (trustManagers != null && url.getProtocol().equalsIgnoreCase("https")) {
				SSLContext sslContext = null;
				try {
					printLog("SSLContetxt initialize.");
					sslContext = SSLContext.getInstance("TLS");
					// Passing null key managers means no client certificate is offered, and
					// passing a null SecureRandom uses the default random source.
					sslContext.init(null,trustManagers,null);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					throw new CustomAuthException("[getToken] SSLContext getInstance error.", e);
				} catch (KeyManagementException e) {
					e.printStackTrace();
					throw new CustomAuthException("[getToken] SSLContext getInstance error.", e);
				}
				
				HttpsURLConnection httpsCon = (HttpsURLConnection)con;
				httpsCon.setSSLSocketFactory(sslContext.getSocketFactory());
			}

			
		}
		
		// コネクションにパラメーターを設定
		try {
			printLog("set http parameter.");
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			// Connection: close asks the server to end the connection after this single exchange.
			con.setRequestProperty("Connection", "close");
			
			// サーバー接続
			printLog("connect to login-iot.");
			// connect must come after every setRequestProperty call, because request headers
			// cannot be set once the connection is open.
			con.connect();
			printLog("complete connect to login-iot.");
		} catch (ProtocolException e) {
			printLog("ProtocolException");
			e.printStackTrace();
			throw new CustomAuthException("[getToken] connect error.", e);
		} catch (IOException e) {
			printLog("IOException");
			e.printStackTrace();
			throw new CustomAuthException("[getToken] connect error.", e);
		}
		
		//リクエスト送信
		try {
			// Closing the writer flushes the UTF-8 bytes and closes the output stream, which
			// completes the request body before getResponseCode reads the reply.
			try (OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8)) {
				out.write(reqBody);
			}
			printLog("send request.");
		} catch (IOException e) {
			e.printStackTrace();
			con.disconnect();
			throw new CustomAuthException("[getToken] write request error.", e);
		}
		
		
		// レスポンス受信---------
		// ステータスコード確認
		// ステータスコードが200: 正常なレスポンス
		//        それ以外:       エラーレスポンス
		//        エラーレスポンスはステータスコードをコンソールに出力する
		StringBuilder respBody = new StringBuilder();
		try {
			// A status other than 200 leaves respBody empty. Jackson then fails to parse the empty
			// string below, so such replies surface as the "Invalid token" exception rather than
			// as a status error.
			int httpStatus = con.getResponseCode();
			printLog("receive response.");
			if (httpStatus == HttpURLConnection.HTTP_OK) {
				// The Content-Encoding header, when present, is used as the charset name. When it
				// is absent, the body is decoded as UTF-8.
				String encoding = con.getContentEncoding();
				if (null == encoding) {
					encoding = "UTF-8";
				}
				try (
					InputStream in = con.getInputStream();
					InputStreamReader inReader = new InputStreamReader(in, encoding);
					BufferedReader bufReader = new BufferedReader(inReader);
				) {
					String line = null;
					// readLine drops line breaks, so a multi-line JSON body is joined into a
					// single line, which Jackson still parses.
					while((line = bufReader.readLine()) != null) {
						respBody.append(line);
					}
				}
			} else {
				printLog("HttpStatus[" + httpStatus + "]");
			}
		} catch (IOException e) {
			e.printStackTrace();
			printError(con);
			throw new CustomAuthException("[getToken] receive response error.", e);
		} finally {
			// Runs on both the success and the failure path, after printError has read whatever it
			// could.
			con.disconnect();
		}

		
		// JSONレスポンスパース
		ObjectMapper mapper = new ObjectMapper();
		LoginIotRsp loginIotRsp;
		try {
			loginIotRsp = mapper.readValue(respBody.toString(), LoginIotRsp.class);
		} catch (IOException e) {
			e.printStackTrace();
			throw new CustomAuthException("[getToken] Invalid token.", e);
		}
		printLog("loginIotRsp = " + loginIotRsp);
		
		// ステータス確認
		String status = loginIotRsp.getStatus();
		// The status must equal "success" ignoring case. For example, SUCCESS passes, while null,
		// empty or error throw.
		if (status == null || status.isEmpty() || (!status.equalsIgnoreCase("success"))) {
			// 認証失敗
			printLog("status is fairue.");
			throw new CustomAuthException("[getToken] status is not success. status[" + status + "]");
		}
		
		LoginIotRspData data = loginIotRsp.getData();
		if (data == null) {
			printLog("data is null.");
			throw new CustomAuthException("[getToken] Invalid token. data is null.");
		}
		// Null fields from data stay empty strings in the builder, so the returned token holds no
		// null strings.
		CustomAuthToken.CustomAuthTokenBuilder tokenBuilder = CustomAuthToken.CustomAuthTokenBuilder.builder()
				.authorizerName(data.getAuthorizerName())
				.signedToken(data.getSignedToken())
				.parsedToken(data.getParsedToken())
				.platform(data.getPlatform())
				.globalDeviceId(data.getGlobalDeviceId())
				.region(data.getRegion())
				.reservedTopic(data.getReservedTopic())
				.topicPolicyPrefix(data.getTopicPolicyPrefix())
				.protocol(data.getProtocol());
		return tokenBuilder.build();
	}
	
	
	/**
	 * レスポンスのエラーを出力するメソッド
	 * @param con 接続
	 */
	private void printError(HttpURLConnection con) {
		// Prints every response header and then tries to read the body from getInputStream. An
		// IOException while reading is only printed, so the caller goes on to throw its own
		// exception.
		Map<String, List<String>> headers;
		
		headers = con.getHeaderFields();
		printLog("------------------------------------");
		printLog("[Response header]");
		// getHeaderFields lists the status line under a null key, which is printed as null.
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			String key = entry.getKey();
			List<String> valueList = entry.getValue();
			StringBuilder values = new StringBuilder();
			for (String value : valueList) {
				values.append(value + " ");
			}
			printLog("  " + key + " : " + values.toString());
		}
		printLog("------------------------------------");
		
		printLog("[Response body]");
		String encoding = con.getContentEncoding();
		if (null == encoding) {
			encoding = "UTF-8";
		}
		
		StringBuilder sb = new StringBuilder();
		try (
			InputStream in = con.getInputStream();
			InputStreamReader inReader = new InputStreamReader(in, encoding);
			BufferedReader bufReader = new BufferedReader(inReader);
		) {
			String line = null;
			while((line = bufReader.readLine()) != null) {
				sb.append(line);
			}
			printLog(sb.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		printLog("------------------------------------");
	}
	
	/**
	 * PEM形式のCA証明書を読み込む
	 * @param caPem ファイルのフルパス
	 * @return CA証明書
	 * @throws IOException 読み込みに失敗した場合
	 */
	private X509Certificate getCACertificate(String caPem) throws IOException {
		// Reads only the first PEM object in the file and casts it to X509Certificate. A file that
		// begins with a key or another object type throws ClassCastException, and an empty file
		// yields null.
		X509Certificate cert;
		//ここではBouncyCastleProviderが使われる
		try (PEMReader pr = new PEMReader(new FileReader(caPem))) {
			cert = (X509Certificate) pr.readObject();
		}
		return cert;
	}
	
	/***
	 * ログ出力
	 * @param message メッセージ
	 */
	private void printLog(String message) {
		// Each line holds a millisecond-precision local timestamp, the fully qualified class name
		// and the message, and is written to standard output.
		LocalDateTime current =  LocalDateTime.now();
		StringBuilder sb = new StringBuilder();
		sb.append(current.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS")))
		  .append("  ").append(AwsCustomAuthProvider.class.getName())
		  .append(" ").append(message);
		System.out.println(sb.toString());
	}
}
