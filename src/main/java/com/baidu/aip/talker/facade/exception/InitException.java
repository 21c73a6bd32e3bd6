/*
 * Checked exception for setup failures, such as constructing a second Controller while one is
 * still initialized.
 */
package com.baidu.aip.talker.facade.exception;

/**
 * 初始化异常
 */
public class InitException extends Exception {
    public InitException(String message) {
        super(message);
    }

    public InitException(String message, Throwable cause) {
        super(message, cause);
    }


}
