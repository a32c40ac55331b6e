/*
 * Holds two values fixed at construction, with no setters. It defines no equals or hashCode, so
 * two pairs compare by identity.
 */
package com.zalmevel.framework.remote.common.utils;

/**
 * 不可变的二元组
 */
public class Pair<F, S> {

    private final F first;

    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F first() {
        return first;
    }

    public S second() {
        return second;
    }
}
