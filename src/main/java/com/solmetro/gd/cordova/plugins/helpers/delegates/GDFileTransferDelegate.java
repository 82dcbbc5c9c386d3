package com.solmetro.gd.cordova.plugins.helpers.delegates;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * The HTTP client of file transfers.
 */
public class GDFileTransferDelegate {

    public HttpClient getHttpClient() {
        return HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new TlsOnFirstUse())
                        .build())).build();
    }

    public String getHttpEntityAsString(HttpEntity entity) throws IOException {
        return EntityUtils.toString(entity);
    }

    /**
     * httpclient's TLS socket factory, set up only when an https URL is used: Android's own legacy
     * org.apache.http.conn.ssl classes (as the Robolectric host has them) clash with the ones it
     * needs, which breaks plain http too if it is set up with the client.
     */
    private static class TlsOnFirstUse implements LayeredConnectionSocketFactory {
        private static LayeredConnectionSocketFactory tls() {
            return SSLConnectionSocketFactory.getSocketFactory();
        }

        @Override
        public Socket createSocket(HttpContext context) throws IOException {
            return tls().createSocket(context);
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            return tls().connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            return tls().createLayeredSocket(socket, target, port, context);
        }
    }
}
