/*
 * Creates plain sockets for tcp and ws connections, all sharing the one Proxy fixed at
 * construction: an HTTP proxy when enabled, otherwise a direct route. The four address overloads
 * go through a private helper that creates a socket on that proxy, binds it if a local address was
 * given, and connects it.
 */
package jp.co.welrirel.mqtt.internal;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * <SharpTCPSocketFactory>
 *
 * tcp、ws接続用のソケットファクトリ
 * プロキシ有効の場合、HTTPプロキシのCONNECTで接続先に接続する
 *
 */
public class SharpTCPSocketFactory extends SocketFactory {

    private final Proxy proxy;

    /**
     * 引数あり：コンストラクタ
     *
     * @param enableProxy プロキシを有効にするか
     * @param proxyHost プロキシホスト
     * @param proxyPort プロキシポート
     */
    public SharpTCPSocketFactory(boolean enableProxy, String proxyHost, int proxyPort) {
        // With the proxy enabled, a null host makes InetSocketAddress throw
        // IllegalArgumentException here.
        if (enableProxy) {
            // プロキシ認証はデフォルトのAuthenticatorが応答する
            this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
        } else {
            // NO_PROXY makes the sockets connect directly, bypassing any JVM-wide ProxySelector.
            this.proxy = Proxy.NO_PROXY;
        }
    }

    /**
     * 未接続のソケットの生成
     *
     * @return ソケット
     */
    @Override
    public Socket createSocket() {
        return new Socket(proxy);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // A null local address skips binding, so the operating system picks the local port.
        return createSocket(new InetSocketAddress(host, port), null);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return createSocket(new InetSocketAddress(host, port), null);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return createSocket(new InetSocketAddress(host, port), new InetSocketAddress(localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return createSocket(new InetSocketAddress(address, port), new InetSocketAddress(localAddress, localPort));
    }

    /**
     * 接続済みのソケットの生成
     *
     * @param endpoint 接続先
     * @param local ローカルアドレス(nullの場合はバインドしない)
     * @return ソケット
     * @throws IOException 接続に失敗した場合
     */
    private Socket createSocket(InetSocketAddress endpoint, InetSocketAddress local) throws IOException {
        Socket socket = createSocket();
        if (local != null) {
            socket.bind(local);
        }
        // Connects with no timeout, so an unreachable endpoint blocks until the operating system
        // gives up.
        socket.connect(endpoint);
        return socket;
    }
}
