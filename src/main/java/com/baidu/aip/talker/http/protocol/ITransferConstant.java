package com.baidu.aip.talker.http.protocol;

/**
 *
 * 传输协议格式：
 * |magic num 4b|version 4b|reserved 32b|json length 4b|binary length 4b|[json data][binary data]|
 *
 */
public interface ITransferConstant {

}
