/*
 * Checked exception raised by the send methods of IBaseController, optionally wrapping an
 * underlying cause.
 */
package com.baidu.aip.talker.facade.exception;

/**
 * 出现发送异常
 * 可能原因:
 1.线程取消,但仍然无法发送了
 2.采用sync方式,但是压缩失败
 */
public class SendException extends Exception {
    public SendException(String message) {
        super(message);
    }

    public SendException(String message, Throwable cause) {
        super(message, cause);
    }
}
