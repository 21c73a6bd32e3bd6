package com.baidu.aip.talker.facade;

import com.baidu.aip.talker.controller.Session;
import com.baidu.aip.talker.facade.exception.InitException;
import com.baidu.aip.talker.facade.exception.SendException;

/**
 * 按会话方式发送的控制器
 */
public interface ISessionController extends IController {

    /**
     * 每次会话调用该接口
     * @param sessionConfig
     * @return
     * @throws SendException
     * @throws InitException
     */
    Session startSession(Session.Config sessionConfig)
            throws SendException, InitException;
}
