/*
 * Lets a connection manager create ChunkedConnection instances. Each one gets this factory's chunk
 * size and its buffer size from the supplied ConnectionConfig. The route argument is not used.
 */
package com.baidu.aip.talker.http;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.config.ConnectionConfig;
import org.apache.http.conn.ManagedHttpClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.ManagedHttpClientConnectionFactory;

public final class ChunkedConnectionFactory extends ManagedHttpClientConnectionFactory {

    /**
     * The counter is static, so ids stay unique across all factory instances in the JVM: "http-0",
     * "http-1", and so on.
     */
    private static final AtomicLong ID_COUNTER = new AtomicLong();

    private final int chunkSize;

    public ChunkedConnectionFactory(int chunkSize) {
        super();
        this.chunkSize = chunkSize;
    }

    @Override
    public final ManagedHttpClientConnection create(HttpRoute route, ConnectionConfig config) {
        String id = "http-" + Long.toString(ID_COUNTER.getAndIncrement());
        return new ChunkedConnection(id, config.getBufferSize(), chunkSize);
    }
}
