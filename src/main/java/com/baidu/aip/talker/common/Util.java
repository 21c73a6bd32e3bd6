/*
 * Returns a random integer from 85 through 99: Math.random()*15 truncates to 0..14.
 */
package com.baidu.aip.talker.common;

public class Util {

    /**
     * 生成85-99之间的随机数, 参数未使用
     */
    public static int randomValue(int first, int second) {
        return 85 + (int) (Math.random() * 15);
    }

}
