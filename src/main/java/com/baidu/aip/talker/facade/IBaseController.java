/*
 * Controller contract that adds sending of data packets and of events on top of stop and stats.
 * Both overloads report failure through SendException.
 */
package com.baidu.aip.talker.facade;

import com.baidu.aip.talker.facade.exception.SendException;
import com.baidu.aip.talker.facade.send.Event;
import com.baidu.aip.talker.facade.send.SendData;

/**
 * 基础控制器
 */
public interface IBaseController extends IController {

    void send(SendData sendData) throws SendException;

    void send(Event event) throws SendException;
}
