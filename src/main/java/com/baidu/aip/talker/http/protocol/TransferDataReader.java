/*
 * Reads framed data in the transfer protocol. readFully fills a fixed-size buffer from a stream,
 * and parseHeader checks the magic number in a 48-byte header, then pulls out the JSON and binary
 * lengths that say how many payload bytes follow. The json and binary fields hold a decoded body,
 * which equals, hashCode and toString handle by content.
 */
package com.baidu.aip.talker.http.protocol;

import com.baidu.aip.talker.facade.exception.UnPackException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

/**
 * Reads data in the transfer protocol format.
 *
 **/
@Slf4j
public class TransferDataReader implements ITransferConstant {

    /**
     * These public fields are set only through the constructor's defaults or the setters; the
     * static methods never touch them.
     */
    public String json;
    public byte[] binary;

    public TransferDataReader() {

    }

    /**
     * Makes one read, then up to five more to fill the rest. For example, a 48-byte buffer that
     * gets 20 bytes and then 28 returns true. If the buffer is still short after five extra tries,
     * it throws UnPackException; if the stream ends first (read gives -1), the loop stops and the
     * result is false.
     */
    public static boolean readFully(InputStream in, byte[] buffer) throws IOException, UnPackException {
        int readCum = in.read(buffer);
        // readed byte
        int read = readCum;
        int loopTime = 0;
        while (read >= 0 && readCum < buffer.length) {
            if (loopTime >= 5) {
                throw new UnPackException(
                        "readCum is less than buffer.length ,readCum:" + readCum + "buffer.length" + buffer.length);
            } else {
                read = in.read(buffer, readCum, (buffer.length-readCum));
                if (read > 0) {
                    readCum += read;
                }
            }
            loopTime++;
        }
        // Only the last read decides the result, so a buffer filled by the first read returns true
        // and reaching the end of the stream returns false.
        if (read > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Needs at least 48 bytes in the layout that TransferDataWriter.buildHeader writes; offsets 40
     * and 44 skip the 32 reserved bytes.
     */
    public static Header parseHeader(byte[] bytes) throws UnPackException {
        byte[] dst = new byte[4];
        System.arraycopy(bytes, 0, dst, 0, 4);
        int magNum = toInt(dst);
        // magic num
        if (magNum != -860159709) {
            throw new UnPackException("magic num is not equal");
        }

        Header header = new Header();
        System.arraycopy(bytes, 4, dst, 0, 4);
        // version, not checked
        toInt(dst);

        System.arraycopy(bytes, 40, dst, 0, 4);
        header.jsonLength = toInt(dst);
        System.arraycopy(bytes, 44, dst, 0, 4);
        header.binaryLength = toInt(dst);

        return header;
    }

    /**
     * Decodes little-endian, the order TransferDataWriter.toBytes writes, so {1,0,0,0} gives 1.
     */
    private static int toInt(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(bytes);
        bb.flip();
        return bb.getInt();
    }

    public String getJson() {
        return json;
    }

    public byte[] getBinary() {
        return binary;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setBinary(byte[] binary) {
        this.binary = binary;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TransferDataReader)) {
            return false;
        }
        TransferDataReader other = (TransferDataReader) o;
        String thisJson = getJson();
        String otherJson = other.getJson();
        // Two null json values count as equal; binary is compared by content.
        if (thisJson == null ? otherJson != null : !thisJson.equals(otherJson)) {
            return false;
        }
        if (!Arrays.equals(getBinary(), other.getBinary())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String thisJson = getJson();
        // Uses the same content as equals, with 43 standing in for a null json, so equal readers
        // get equal hashes.
        int result = 59 + (thisJson == null ? 43 : thisJson.hashCode());
        return result * 59 + Arrays.hashCode(getBinary());
    }

    @Override
    public String toString() {
        return "TransferDataReader(json=" + getJson() + ", binary=" + Arrays.toString(getBinary()) + ")";
    }

    public static final class Header {
        public int jsonLength;
        public int binaryLength;

        /**
         * With a private constructor, only parseHeader can create a Header.
         */
        private Header() {
        }
    }
}
