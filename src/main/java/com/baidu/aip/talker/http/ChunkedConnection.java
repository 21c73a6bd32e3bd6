/*
 * Writes chunk-encoded request bodies through a ChunkedOutputStream whose buffer is the chunkSize
 * fixed at construction, instead of the library default. Bodies with a known length keep the
 * inherited behaviour.
 */
package com.baidu.aip.talker.http;

import java.io.OutputStream;

import org.apache.http.entity.ContentLengthStrategy;
import org.apache.http.impl.conn.DefaultManagedHttpClientConnection;
import org.apache.http.impl.io.ChunkedOutputStream;
import org.apache.http.io.SessionOutputBuffer;

final class ChunkedConnection extends DefaultManagedHttpClientConnection {
    private final int chunkSize;

    public ChunkedConnection(String id, int bufferSize, int chunkSize) {
        super(id, bufferSize);
        this.chunkSize = chunkSize;
    }

    // chunked request bodies are written with the configured chunk size
    @Override
    protected final OutputStream createOutputStream(long len, SessionOutputBuffer buffer) {
        // Only the chunked length marker switches streams. Any other length falls through to the
        // parent's stream.
        if (len == ContentLengthStrategy.CHUNKED) {
            return new ChunkedOutputStream(chunkSize, buffer);
        }
        return super.createOutputStream(len, buffer);
    }
}
