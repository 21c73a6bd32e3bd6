/*
 * Exception for a failed HTTP response, always raised at ERROR level through the inherited level
 * field.
 */
package com.baidu.aip.talker.common.exception;

import com.baidu.aip.talker.facade.common.ILevel;
import com.baidu.aip.talker.facade.exception.LevelException;

public class HttpResponseException extends LevelException {

    public HttpResponseException(String msg) {
        super(msg);
        level = ILevel.ERROR;
    }

}
