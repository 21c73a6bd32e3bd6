/*
 * Builds a fixed JSON request body once, from the SDK id in configuration and the given connection
 * id, and serves it as a repeatable, non-streaming HTTP entity. The bytes are produced in the
 * constructor, so every getContent or writeTo call sends the same content and the length is known
 * before sending.
 */
package com.baidu.aip.talker.command.download;

import com.baidu.aip.talker.common.JsonUtil;
import com.baidu.aip.talker.common.exception.LoopException;
import com.baidu.aip.talker.configuration.Conf;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.util.Args;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http entity for the download channel
 * the request post json entity is used to hold SDK info
 */
public class DownloadRequestEntity extends AbstractHttpEntity {

    private static final Logger logger = LoggerFactory.getLogger(DownloadRequestEntity.class);

    private byte[] content;

    /**
     * A serialization failure is wrapped in a LoopException, so the caller gets no entity at all
     * rather than one with an empty body.
     */
    public DownloadRequestEntity(String connectionId) throws LoopException{
        SdkInfo sdkInfo = new SdkInfo(connectionId);
        String jsonValue;
        try {
            jsonValue = JsonUtil.toJson(sdkInfo);
        } catch (JsonProcessingException e) {
            throw new LoopException("prepare download json failed", e);
        }
        byte[] b;
        try {
            b = jsonValue.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("string to byte error", e);
            // UTF-8 is always supported by Java, so this platform-default fallback only satisfies
            // the checked exception.
            b = jsonValue.getBytes();
        }
        setContentType(ContentType.APPLICATION_JSON.toString());
        this.content = b;
    }

    /**
     * Tells that this entity is repeatable.
     */
    public boolean isRepeatable() {
        // Repeatable because each getContent call wraps the same byte array in a new stream, so a
        // request can be sent again.
        return true;
    }


    public long getContentLength() {
        return this.content.length;
    }

    public InputStream getContent() throws IOException, UnsupportedOperationException {
        return new ByteArrayInputStream(this.content);
    }


    public void writeTo(final OutputStream outStream) throws IOException {
        // Writes the whole body in one call and flushes; the stream itself stays open for the
        // caller.
        Args.notNull(outStream, "Output stream");
        outStream.write(this.content);
        outStream.flush();
    }


    public boolean isStreaming() {
        return false;
    }

    /**
     * Payload serialized into the request JSON; equality and hashing use both fields.
     */
    public static class SdkInfo {

        /**
         * SDK ID
         */
        private String sdkId;

        /**
         * 长链接唯一标识
         */
        private String connectionId;

        public SdkInfo(String connectionId) {
            this.connectionId = connectionId;
            // The SDK id is read from configuration at construction, not at serialization.
            this.sdkId = Conf.getSdkId();
        }

        public String getSdkId() {
            return sdkId;
        }

        public String getConnectionId() {
            return connectionId;
        }

        public void setSdkId(String sdkId) {
            this.sdkId = sdkId;
        }

        public void setConnectionId(String connectionId) {
            this.connectionId = connectionId;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof SdkInfo)) {
                return false;
            }
            final SdkInfo other = (SdkInfo) o;
            if (!(this instanceof SdkInfo)) {
                return false;
            }
            String this$sdkId = this.getSdkId();
            String other$sdkId = other.getSdkId();
            // Null-safe: two null ids count as equal, while a null and a non-null do not.
            if (this$sdkId == null ? other$sdkId != null : !this$sdkId.equals(other$sdkId)) {
                return false;
            }
            String this$connectionId = this.getConnectionId();
            String other$connectionId = other.getConnectionId();
            if (this$connectionId == null ? other$connectionId != null : !this$connectionId.equals(other$connectionId)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Each field multiplies the result by 59 and then adds 43 when null, else its hash;
            // with both fields null, (1*59+43)*59+43 gives 6061.
            final int PRIME = 59;
            int result = 1;
            String $sdkId = this.getSdkId();
            result = result * PRIME + ($sdkId == null ? 43 : $sdkId.hashCode());
            String $connectionId = this.getConnectionId();
            result = result * PRIME + ($connectionId == null ? 43 : $connectionId.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "DownloadRequestEntity.SdkInfo(sdkId=" + this.getSdkId() + ", connectionId=" + this.getConnectionId() + ")";
        }
    }
}
