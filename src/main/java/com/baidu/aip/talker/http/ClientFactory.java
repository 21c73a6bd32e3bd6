/*
 * Builds one pooled HTTP client shared by upload and download work, plus a RequestFactory for
 * service URLs. The constructor reads chunk size from Conf, and the field initializers read pool
 * size and socket timeout. Connections are created through ChunkedConnectionFactory. TCP no-delay,
 * keep-alive and the timeouts are fixed for every request made through getClient().
 */
package com.baidu.aip.talker.http;

import com.baidu.aip.talker.command.token.TokenHolder;
import com.baidu.aip.talker.configuration.Conf;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * IHttpClientFactory
 *
 */
public class ClientFactory {
    /**
     * Upload thread count (required) plus download threads (default 1) plus 3. For example, 5
     * upload threads gives 5 + 1 + 3 = 9, and the pool below then allows 18 connections.
     */
    private int maxConnections = Conf.getRequiredInt("upload.maxThreadNum") + Conf.getInt("download.threadNum", 1) + 3;

    /**
     * Configured in seconds and stored in milliseconds: the default 10 gives 10000.
     */
    private  int socketTimeoutMs = Conf.getInt("http.socket.timeout", 10) * 1000; // 10 seconds by default

    private  CloseableHttpClient httpClient;

    private int chunkSize;

    public RequestFactory requestFactory;

    public ClientFactory(TokenHolder tokenHolder) {
        // Defaults to 2 * 1024 = 2048 and is handed to ChunkedConnectionFactory for each pooled
        // connection.
        chunkSize = Conf.getInt("upload.http.chunkSize", 2 * 1024);
        ChunkedConnectionFactory connectionFactory = new ChunkedConnectionFactory(chunkSize);
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(connectionFactory);

        // The total and per-route limits are both twice maxConnections, so a single route may take
        // the whole pool.
        connectionManager.setMaxTotal(maxConnections * 2);
        connectionManager.setDefaultMaxPerRoute(maxConnections * 2);

        SocketConfig socketConfig = SocketConfig.custom().setTcpNoDelay(true)
                .setSoKeepAlive(true).setSoTimeout(socketTimeoutMs).build();

        // Connecting may take 4 seconds, but leasing a pooled connection waits only 200 ms before
        // failing.
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(socketTimeoutMs).setConnectTimeout(4000).setConnectionRequestTimeout(200).build();

        httpClient = HttpClientBuilder.create().setConnectionManager(connectionManager)
                .setDefaultSocketConfig(socketConfig).setDefaultRequestConfig(requestConfig).build();

        requestFactory = new RequestFactory(tokenHolder);
    }

    /**
     * for all
     */
    public CloseableHttpClient getClient() {
        return httpClient;
    }

    /**
     * for single
     */
    public static RequestConfig newRequestConfig() {
        // Unlike the shared client's default, the socket timeout here is a fixed 2 seconds that
        // ignores http.socket.timeout; a new config is built on each call.
        return RequestConfig.custom().setSocketTimeout(2000).setConnectTimeout(4000).setConnectionRequestTimeout(200).build();
    }
}
