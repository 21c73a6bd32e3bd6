/*
 * Exception for token failures, always marked ERROR level through the inherited level field.
 */
package com.baidu.aip.talker.common.exception;

import com.baidu.aip.talker.facade.common.ILevel;
import com.baidu.aip.talker.facade.exception.LevelException;

public class TokenException extends LevelException {

    public TokenException(String msg) {
        super(msg);
        level = ILevel.ERROR;
    }

}
