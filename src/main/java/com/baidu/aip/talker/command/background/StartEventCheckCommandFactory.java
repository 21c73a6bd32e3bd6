package com.baidu.aip.talker.command.background;

import com.baidu.aip.talker.command.upload.Uploader;

/**
 * Holds what is needed to create a {@link StartEventCheckCommand}.
 */
public class StartEventCheckCommandFactory {

    public Uploader uploader;

    public StartEventMap startEventMap;

    /**
     * Keeps the shared start-event map and uploader that each StartEventCheckCommand is built
     * from.
     */
    public StartEventCheckCommandFactory(StartEventMap startEventMap, Uploader uploader) {
        this.startEventMap = startEventMap;
        this.uploader = uploader;
    }


}
