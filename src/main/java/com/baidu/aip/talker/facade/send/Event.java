/*
 * Send packet for named events. Its log id is prefixed with "Event:" and the name, and any name
 * other than heartbeat turns on local profiling.
 */
package com.baidu.aip.talker.facade.send;

/**
 * 事件
 *
 */
public class Event extends SendData {


    @Override
    public String getLogId() {
        return "Event:"+getName() + getCommonLogId();
    }

    @Override
    public void setName(String name) {
        super.setName(name);

        // A null name throws NullPointerException here. Setting the heartbeat name never turns
        // profiling back off once it is on.
        if (!name.equals(SPEECH_HEARTBEAT)){
            setEnableLocalProfile(true);
        }
    }
}
