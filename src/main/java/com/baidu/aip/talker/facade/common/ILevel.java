package com.baidu.aip.talker.facade.common;

/**
 * 异常级别
 */
public interface ILevel {
    /**
     * 警告: 出错了,但是不影响数据上传,只是有些部件状态未知
     */
    public static final int WARNING  = 8;

    /**
     * 错误: 出错了,更新必须要停止
     */
    public static final int ERROR = 16;
}
