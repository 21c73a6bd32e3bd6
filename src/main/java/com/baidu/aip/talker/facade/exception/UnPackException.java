/*
 * Level exception for packet errors. Both constructors replace the inherited WARNING default with
 * ERROR right after the super call.
 */
package com.baidu.aip.talker.facade.exception;

import com.baidu.aip.talker.facade.common.ILevel;

/**
 * 包错误
 */
public class UnPackException extends  LevelException{

    public UnPackException(String message) {
        super(message);
        this.level = ILevel.ERROR;
    }

    public UnPackException(String message, Throwable cause) {
        super(message, cause);
        this.level = ILevel.ERROR;
    }
}
