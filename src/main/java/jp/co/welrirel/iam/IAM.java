/*
 * Logs in at an IAM login URL by POSTing the username and password as JSON, either directly or
 * through an HTTP proxy, and returns the raw response body on HTTP 200. A non-200 status or an
 * IOException returns null instead of throwing, so callers must check for null. Each step is
 * logged to standard output with a local timestamp and the class name.
 */
package jp.co.welrirel.iam;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * IAM ログインから AWS の一時認証情報を取得する
 */
public class IAM {

	/**
	 * IAM ログインで認証情報を取得する.
	 * @param IAMLoginUrl IAMログインURL
	 * @param proxyHost プロキシホスト(プロキシを使わない場合はNull)
	 * @param proxyPort プロキシポート(プロキシを使わない場合は0)
	 * @param IAMLoginUsername ユーザー名
	 * @param IAMLoginPassword パスワード
	 * @return レスポンスのJSON文字列({"credentials":{"AccessKeyId","SecretKey","SessionToken"}})、失敗した場合はNull
	 */
	public String getCredential(String IAMLoginUrl, String proxyHost, int proxyPort, String IAMLoginUsername, String IAMLoginPassword) {
		HttpURLConnection con = null;
		try {
			// リクエストBody作成
			String reqBody;
			// The generator writes escaped JSON such as {"username":"u","password":"p"}. The flush
			// is needed because the generator buffers its output, and the writer is read before
			// the try block closes it.
			try (Writer writer = new StringWriter();
					 JsonGenerator jsonGenerator = new JsonFactory().createGenerator(writer)) {
				jsonGenerator.writeStartObject();
				jsonGenerator.writeStringField("username", IAMLoginUsername);
				jsonGenerator.writeStringField("password", IAMLoginPassword);
				jsonGenerator.writeEndObject();
				jsonGenerator.flush();
				reqBody = writer.toString();
			}
			printLog("request body created.");
			printLog("IAMLoginUrl[" + IAMLoginUrl + "]");

			URL url = new URL(IAMLoginUrl);
			// The proxy is used only when the host is non-null and the port is non-zero; otherwise
			// the connection opens without an explicit proxy.
			if ((proxyHost != null) && (proxyPort != 0)) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
				con = (HttpURLConnection)url.openConnection(proxy);
			} else {
				con = (HttpURLConnection)url.openConnection();
			}
			printLog("openConnection complete.");

			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			con.setRequestProperty("Connection", "close");

			// リクエスト送信
			printLog("connect to IAM login.");
			// Closing the writer finishes the request body before getResponseCode reads the reply.
			try (OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8)) {
				out.write(reqBody);
			}
			printLog("send request.");

			// レスポンス受信
			int httpStatus = con.getResponseCode();
			printLog("receive response.");
			// Any status other than 200, including other 2xx codes, ends in null after the status
			// is logged.
			if (httpStatus != HttpURLConnection.HTTP_OK) {
				printLog("HttpStatus[" + httpStatus + "]");
				return null;
			}
			StringBuilder respBody = new StringBuilder();
			try (
				InputStream in = con.getInputStream();
				InputStreamReader inReader = new InputStreamReader(in, StandardCharsets.UTF_8);
				BufferedReader bufReader = new BufferedReader(inReader);
			) {
				String line = null;
				// readLine drops line terminators, so a multi-line body comes back joined into a
				// single line.
				while((line = bufReader.readLine()) != null) {
					respBody.append(line);
				}
			}
			return respBody.toString();
		} catch (IOException e) {
			printLog("IOException");
			e.printStackTrace();
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/***
	 * ログ出力
	 * @param message メッセージ
	 */
	private void printLog(String message) {
		LocalDateTime current =  LocalDateTime.now();
		StringBuilder sb = new StringBuilder();
		sb.append(current.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS")))
		  .append("  ").append(IAM.class.getName())
		  .append(" ").append(message);
		System.out.println(sb.toString());
	}
}
