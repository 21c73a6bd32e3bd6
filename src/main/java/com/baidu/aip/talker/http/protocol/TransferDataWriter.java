/*
 * Builds the 48-byte header of the transfer protocol: a shared 40-byte template holds the magic
 * number, version 1 and the zeroed reserved bytes, and buildHeader appends the JSON and binary
 * lengths.
 */
package com.baidu.aip.talker.http.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 传输协议格式：
 * |magic num 4b|version 4b|reserved 32b|json length 4b|binary length 4b|[json data][binary data]|
 *
 **/
public class TransferDataWriter implements ITransferConstant {
    public static final Logger LOGGER =  LoggerFactory.getLogger(TransferDataWriter.class);

    public String json;
    public byte[] binary;

    /**
     * The static block fills only bytes 0 to 7, so bytes 8 to 39 stay zero as the reserved field.
     */
    private static final byte[] HEADER = new byte[40];
    static {
        // magic num and version 1
        byte[] magicNum = TransferDataWriter.toBytes(-860159709);
        byte[] version = TransferDataWriter.toBytes(1);

        System.arraycopy(magicNum, 0, HEADER, 0, 4);
        System.arraycopy(version, 0, HEADER, 4, 4);
    }

    public TransferDataWriter(String json, byte[] binary) {
        this.json = json;
        this.binary = binary;
    }

    public static byte[] buildHeader(int jsonLength, int binaryLength) {

        // 48 bytes are the 40-byte template plus two 4-byte lengths, at the offsets 40 and 44 that
        // parseHeader reads.
        byte[] header = new byte[48];
        System.arraycopy(HEADER, 0, header, 0, 40); // magic num, version and 32 reserved bytes

        byte[] jsonLengthData = toBytes(jsonLength);
        byte[] binaryLengthData = toBytes(binaryLength);

        System.arraycopy(jsonLengthData, 0, header, 40, 4);
        System.arraycopy(binaryLengthData, 0, header, 44, 4);

        return header;
    }

    /**
     * Little-endian, so 1 becomes {1,0,0,0}; this order must stay in step with
     * TransferDataReader.toInt.
     */
    private static byte[] toBytes(int integer) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(integer);
        bb.flip();
        return bb.array();
    }
}
