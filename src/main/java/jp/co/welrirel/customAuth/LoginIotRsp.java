/*
 * Holds a login response read from JSON: a status string and a nested data object, filled by
 * Jackson through the setters. Unknown properties are ignored, so extra keys in the reply do not
 * fail parsing, and absent keys leave fields null.
 */
package jp.co.welrirel.customAuth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * LoginIotRspクラス
 *
 * IoTのログイン認証応答JSONデータ読み込み用クラス
 * 2つの要素（status、data）を持つ
 *
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginIotRsp implements Serializable {

    private static final long serialVersionUID = 5651466740580076667L;
	// ステータス
    private String status;
    // データ
    private LoginIotRspData data;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public LoginIotRspData getData() {
		return data;
	}

	public void setData(LoginIotRspData data) {
		this.data = data;
	}

	@Override
	public String toString() {
		// The data part is printed through its own toString.
		return "LoginIotRsp [status=" + status + ", data=" + data + "]";
	}

}
