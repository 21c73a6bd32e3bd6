/*
 * Round-trips the upload frame format. TransferDataWriter.buildHeader makes a 48-byte header, and
 * the JSON and binary bytes follow it. TransferDataReader reads the header, parses the JSON and
 * binary lengths, then reads exactly that many bytes of each. A changed magic number fails with
 * UnPackException, and a stream that ends inside the header makes readFully return false.
 */
package com.baidu.aip.talker.http.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.aip.talker.facade.exception.UnPackException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

public class TransferFrameTest {

    @Test
    public void frameWrittenByWriterIsReadBackByReader() throws Exception {
        // The é takes two UTF-8 bytes, so the 12-character JSON is 13 bytes, and every length here
        // counts bytes.
        byte[] json = "{\"name\":\"é\"}".getBytes("UTF-8");
        byte[] binary = {1, 2, 3};
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(TransferDataWriter.buildHeader(json.length, binary.length));
        frame.write(json);
        frame.write(binary);
        InputStream in = new ByteArrayInputStream(frame.toByteArray());

        byte[] headerBytes = new byte[48];
        assertTrue(TransferDataReader.readFully(in, headerBytes));
        // The JSON length sits in bytes 40 to 43, low byte first: 13 bytes give {13, 0, 0, 0}.
        assertArrayEquals(new byte[] {(byte) json.length, 0, 0, 0}, Arrays.copyOfRange(headerBytes, 40, 44));
        TransferDataReader.Header header = TransferDataReader.parseHeader(headerBytes);
        assertEquals(json.length, header.jsonLength);
        assertEquals(3, header.binaryLength);

        byte[] jsonBack = new byte[header.jsonLength];
        byte[] binaryBack = new byte[header.binaryLength];
        assertTrue(TransferDataReader.readFully(in, jsonBack));
        assertTrue(TransferDataReader.readFully(in, binaryBack));
        assertEquals("{\"name\":\"é\"}", new String(jsonBack, "UTF-8"));
        assertArrayEquals(binary, binaryBack);
    }

    @Test(expected = UnPackException.class)
    public void wrongMagicNumberIsAnUnpackError() throws Exception {
        byte[] header = TransferDataWriter.buildHeader(1, 0);
        // Changing the first byte alters the magic number stored at the start of the header.
        header[0]++;
        TransferDataReader.parseHeader(header);
    }

    @Test
    public void truncatedHeaderIsNotAFrame() throws Exception {
        // Only 20 of the 48 header bytes are present, and readFully reports false instead of
        // throwing.
        byte[] partial = Arrays.copyOf(TransferDataWriter.buildHeader(5, 0), 20);
        assertFalse(TransferDataReader.readFully(new ByteArrayInputStream(partial), new byte[48]));
    }
}
