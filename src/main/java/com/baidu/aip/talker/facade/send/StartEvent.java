/*
 * Start event that names itself SPEECH_START and carries a sample rate and a params string, which
 * stay 0 and null until their setters run.
 */
package com.baidu.aip.talker.facade.send;

/**
 * 开始会话事件, 带采样率和业务参数
 *
 */
public class StartEvent extends Event {

    private int rate;

    private String params;

    public StartEvent() {
        setName(SPEECH_START);
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
