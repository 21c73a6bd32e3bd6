package com.baidu.aip.talker.facade;

import java.util.Map;

/**
 * SDK 文档入口
 *
 三种类型的控制器: {@link IController}
 好处是：从规范上分离业务端的普通接口和测试类的特定接口使用

 *
 */
public interface IController {

    /**
     * Sent with every tokened request as sdk=JAVA_0.3.1 by RequestFactory.withAccessToken.
     */
    public static final String VERSION = "0.3.1";


    /**
     * 停止服务,释放资源
     */
    void stop();

    /**
     * debug方法
     */
    public Map<String, Long> getAllStats();
}
