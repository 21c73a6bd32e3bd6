/*
 * Checked exception that carries a severity level taken from ILevel. The level defaults to
 * WARNING; only the message-and-level constructor sets a different one, and the cause-taking
 * constructor keeps WARNING.
 */
package com.baidu.aip.talker.facade.exception;

import com.baidu.aip.talker.facade.common.ILevel;

/**
 * 有级别
 */
public class LevelException extends Exception implements ILevel {

    protected int level = ILevel.WARNING;

    public LevelException(String message) {
        super(message);
    }

    public LevelException(String message, int level) {
        super(message);
        this.level = level;
    }

    public LevelException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getLevel(){
        return this.level;
    }
}
