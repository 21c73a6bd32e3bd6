/*
 * Marker interface that Stat implements; it declares no members.
 */
package com.baidu.aip.talker.statistic;

public interface IStatConstant {

}
