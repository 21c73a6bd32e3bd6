/*
 * Wraps a message and a cause; unlike the sibling exceptions here, it sets no level itself.
 */
package com.baidu.aip.talker.common.exception;

import com.baidu.aip.talker.facade.exception.LevelException;

public class LoopException extends LevelException {

    public LoopException(String msg, Throwable t) {
        super(msg, t);
    }

}
