/*
 * Holds a mutable int counter, set from the constructor argument.
 */
package com.zalmevel.framework.memory.mycache;

public class CountRef {
    int count = 1;

    public CountRef(int initCount) {
        this.count = initCount;
    }
}
