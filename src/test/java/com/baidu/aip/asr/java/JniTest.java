/*
 * Checks the native compressor through Jni: after init and create, a 170-byte input comes back as
 * 40 bytes, and compressing with handle 0 throws CompressException ending in code:101.
 */
package com.baidu.aip.asr.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JniTest {

    @Test
    public void inputIsPaddedTo160BytesAndANonzeroCodeIsAnException() throws Exception {
        assertTrue(Jni.init());
        long handle = Jni.create();
        try {
            assertEquals(40, Jni.compressData(handle, new byte[170]).length);
        } finally {
            Jni.destroy(handle);
        }
        try {
            Jni.compressData(0, new byte[160]);
            throw new AssertionError("a null handle must fail");
        } catch (CompressException expected) {
            assertTrue(expected.getMessage().endsWith("code:101"));
        }
    }
}
