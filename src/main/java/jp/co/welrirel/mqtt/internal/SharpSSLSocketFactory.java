/*
 * Builds one TLS socket factory from caller settings and hands out sockets from it for ssl and wss
 * connections. The constructor chooses server trust: accept-all when validation is disabled,
 * otherwise a PEM CA, a keystore file, or the JVM default. It adds a client key from PEM files
 * when both are given, then initialises a TLS SSLContext with these managers. The no-argument
 * createSocket returns either an unconnected socket from that context or, with the proxy enabled,
 * a ProxyTunnelSSLSocket that opens an HTTP CONNECT tunnel on connect and layers TLS over it; the
 * other overloads delegate directly.
 */
package jp.co.welrirel.mqtt.internal;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;

/**
 * <SharpSSLSocketFactory>
 *
 * ssl、wss接続用のソケットファクトリ
 * サーバ認証(CA証明書またはキーストア)、クライアント認証(PEM形式の証明書と秘密鍵)、
 * 証明書検証の無効化を設定し、プロキシ有効の場合はHTTPプロキシのトンネル上でTLS接続する
 *
 */
public class SharpSSLSocketFactory extends SSLSocketFactory {

    /**
     * One password serves three uses: it opens the keystore file, seeds the in-memory stores and
     * protects the client key entry. A keyStoreFile must therefore open with this same password.
     */
    private static final String KEY_PASSWORD = "changeit";

    /**
     * Built from the SSLContext at the end of the constructor; every socket, tunnelled or not,
     * gets its TLS layer from it.
     */
    private final SSLSocketFactory factory;
    /**
     * The endpoint and proxy settings are read only by ProxyTunnelSSLSocket; the tunnel always
     * targets this address and port, not the one passed to connect.
     */
    private final String endpointAddr;
    private final int endpointPort;
    private final boolean enableProxy;
    private final String proxyHost;
    private final int proxyPort;

    /**
     * 引数あり：コンストラクタ
     *
     * @param service サービス(general または aws)
     * @param protocol 接続スキーマ(ssl または wss)
     * @param endpointAddr 接続先アドレス
     * @param endpointPort 接続先ポート
     * @param enableProxy プロキシを有効にするか
     * @param proxyHost プロキシホスト
     * @param proxyPort プロキシポート
     * @param caCrtFile PEM形式のCA証明書ファイル名
     * @param crtFile PEM形式のクライアント証明書ファイル名
     * @param keyFile PEM形式のクライアント秘密鍵ファイル名
     * @param disableCertValidation 証明書検証を無効化するか
     * @param caCrtType CA証明書ファイルを使う場合は「pem」、キーストアファイルを使う場合は「keyStore」
     * @param keyStoreFile キーストアファイル名
     * @throws IOException ファイルの読み込みに失敗した場合
     * @throws GeneralSecurityException SSLContextの生成に失敗した場合
     */
    public SharpSSLSocketFactory(String service, String protocol, String endpointAddr, int endpointPort,
            boolean enableProxy, String proxyHost, int proxyPort, String caCrtFile, String crtFile, String keyFile,
            boolean disableCertValidation, String caCrtType, String keyStoreFile)
            throws IOException, GeneralSecurityException {
        this.endpointAddr = endpointAddr;
        this.endpointPort = endpointPort;
        this.enableProxy = enableProxy;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;

        // PEMReaderはBouncyCastleProviderを使う
        Security.addProvider(new BouncyCastleProvider());

        // サーバ認証：未指定の場合はJVMのデフォルト
        TrustManager[] trustManagers = null;
        // Disabling validation takes precedence, so caCrtType, caCrtFile and keyStoreFile are
        // ignored; the anonymous manager's checks return without throwing for any chain.
        if (disableCertValidation) {
            trustManagers = new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } };
        } else if (caCrtType != null) {
            // The platform's default keystore type is used for both the PEM path and the
            // keystore-file path, so a keyStoreFile must be in that format.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Type names match case-insensitively, so "PEM" or "KEYSTORE" also work; a type whose
            // file is missing falls through to the default-trust branch below.
            if (caCrtType.equalsIgnoreCase("pem") && caCrtFile != null) {
                // load(null, …) creates an empty store; without it, setCertificateEntry would
                // throw because the store is uninitialised.
                trustStore.load(null, KEY_PASSWORD.toCharArray());
                // Only the first PEM object is taken; if it is not a certificate, the cast throws
                // ClassCastException.
                trustStore.setCertificateEntry("ca-cert", (X509Certificate) readPem(caCrtFile));
            } else if (caCrtType.equalsIgnoreCase("keyStore") && keyStoreFile != null) {
                try (InputStream is = new FileInputStream(keyStoreFile)) {
                    trustStore.load(is, KEY_PASSWORD.toCharArray());
                }
            } else {
                // A null store leaves trustManagers null, which SSLContext.init treats as the
                // JVM's default trust.
                trustStore = null;
            }
            if (trustStore != null) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);
                trustManagers = tmf.getTrustManagers();
            }
        }

        // クライアント認証
        KeyManager[] keyManagers = null;
        // Client authentication needs both files; with only one given, no key managers are set and
        // no client certificate is offered.
        if (crtFile != null && keyFile != null) {
            X509Certificate cert = (X509Certificate) readPem(crtFile);
            // PEMReader yields a KeyPair for a private-key PEM; only its private half goes into
            // the store, chained to the certificate read above.
            KeyPair keyPair = (KeyPair) readPem(keyFile);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, KEY_PASSWORD.toCharArray());
            keyStore.setKeyEntry("client-key", keyPair.getPrivate(), KEY_PASSWORD.toCharArray(),
                    new Certificate[] { cert });
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // This password must equal the one used in setKeyEntry, or the key manager cannot
            // recover the key.
            kmf.init(keyStore, KEY_PASSWORD.toCharArray());
            keyManagers = kmf.getKeyManagers();
        }

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null random source makes the context use its default SecureRandom.
        sslContext.init(keyManagers, trustManagers, null);
        this.factory = sslContext.getSocketFactory();
    }

    /**
     * PEM形式のファイルから最初のオブジェクトを読み込む
     *
     * @param pemFile ファイル名
     * @return 証明書、または秘密鍵の場合はKeyPair
     * @throws IOException 読み込みに失敗した場合
     */
    private static Object readPem(String pemFile) throws IOException {
        // try-with-resources closes the reader, and with it the FileReader, after the first object
        // is read; a missing file throws FileNotFoundException, which is an IOException.
        try (PEMReader pr = new PEMReader(new FileReader(pemFile))) {
            return pr.readObject();
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    /**
     * 未接続のソケットの生成
     * プロキシ有効の場合、接続時にプロキシのトンネルを開いてTLS接続するソケットを返す
     *
     * @return ソケット
     * @throws IOException ソケットの生成に失敗した場合
     */
    @Override
    public Socket createSocket() throws IOException {
        // Only this overload honours the proxy; the overloads below either connect directly or
        // wrap an existing socket.
        if (enableProxy) {
            // The returned socket is unconnected, and connect must run before any other method.
            return new ProxyTunnelSSLSocket();
        }
        return factory.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }

    /**
     * プロキシ経由のSSLソケット
     * connect()でプロキシのCONNECTにより接続先へのトンネルを開き、その上にTLSのソケットを重ねる
     * 以降の操作はすべてそのTLSのソケットに委譲する
     */
    private class ProxyTunnelSSLSocket extends SSLSocket {

        /**
         * Null until connect succeeds; every delegate except close dereferences it, so calling any
         * of them earlier throws NullPointerException.
         */
        private SSLSocket ssl;

        /**
         * The timeout is passed to the tunnel socket's connect; the TLS handshake does not start
         * here but on startHandshake or the first I/O.
         */
        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException {
            // プロキシ認証はデフォルトのAuthenticatorが応答する
            Socket tunnel = new Socket(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
            // An unresolved address sends the host name to the proxy in the CONNECT request
            // instead of resolving it locally.
            tunnel.connect(InetSocketAddress.createUnresolved(endpointAddr, endpointPort), timeout);
            // Layers TLS over the tunnel with endpointAddr as the peer host for the handshake;
            // autoClose true makes closing this TLS socket also close the tunnel.
            ssl = (SSLSocket) factory.createSocket(tunnel, endpointAddr, endpointPort, true);
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return ssl.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return ssl.getOutputStream();
        }

        @Override
        public void setSoTimeout(int timeout) throws SocketException {
            ssl.setSoTimeout(timeout);
        }

        @Override
        public int getSoTimeout() throws SocketException {
            return ssl.getSoTimeout();
        }

        @Override
        public void close() throws IOException {
            // The null check makes close a no-op when connect never completed.
            if (ssl != null) {
                ssl.close();
            }
        }

        @Override
        public void setSSLParameters(SSLParameters params) {
            ssl.setSSLParameters(params);
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return ssl.getSupportedCipherSuites();
        }

        @Override
        public String[] getEnabledCipherSuites() {
            return ssl.getEnabledCipherSuites();
        }

        @Override
        public void setEnabledCipherSuites(String[] suites) {
            ssl.setEnabledCipherSuites(suites);
        }

        @Override
        public String[] getSupportedProtocols() {
            return ssl.getSupportedProtocols();
        }

        @Override
        public String[] getEnabledProtocols() {
            return ssl.getEnabledProtocols();
        }

        @Override
        public void setEnabledProtocols(String[] protocols) {
            ssl.setEnabledProtocols(protocols);
        }

        @Override
        public SSLSession getSession() {
            return ssl.getSession();
        }

        @Override
        public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
            ssl.addHandshakeCompletedListener(listener);
        }

        @Override
        public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
            ssl.removeHandshakeCompletedListener(listener);
        }

        @Override
        public void startHandshake() throws IOException {
            ssl.startHandshake();
        }

        @Override
        public void setUseClientMode(boolean mode) {
            ssl.setUseClientMode(mode);
        }

        @Override
        public boolean getUseClientMode() {
            return ssl.getUseClientMode();
        }

        @Override
        public void setNeedClientAuth(boolean need) {
            ssl.setNeedClientAuth(need);
        }

        @Override
        public boolean getNeedClientAuth() {
            return ssl.getNeedClientAuth();
        }

        @Override
        public void setWantClientAuth(boolean want) {
            ssl.setWantClientAuth(want);
        }

        @Override
        public boolean getWantClientAuth() {
            return ssl.getWantClientAuth();
        }

        @Override
        public void setEnableSessionCreation(boolean flag) {
            ssl.setEnableSessionCreation(flag);
        }

        @Override
        public boolean getEnableSessionCreation() {
            return ssl.getEnableSessionCreation();
        }
    }
}
