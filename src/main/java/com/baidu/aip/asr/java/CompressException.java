/*
 * Checked exception raised when native audio compression returns a nonzero code.
 */
package com.baidu.aip.asr.java;

public class CompressException extends Exception {
    public CompressException(String message) {
        super(message);

    }

    public CompressException(String message, Throwable ex) {
        super(message, ex);
    }

}
