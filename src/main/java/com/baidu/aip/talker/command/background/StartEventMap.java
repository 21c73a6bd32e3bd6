/*
 * Concurrent map from call id to its pending start event check, sized by the given initial
 * capacity.
 */
package com.baidu.aip.talker.command.background;

import java.util.concurrent.ConcurrentHashMap;

public class StartEventMap extends ConcurrentHashMap<String, StartEventCheck> {
    public StartEventMap(int maxCapacity) {
        super(maxCapacity);
    }
}
