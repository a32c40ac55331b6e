/*
 * Wraps a WeakReference, so once no strong references remain the object may be collected and get()
 * returns null.
 */
package com.zalmevel.framework.memory.mycache;

import java.lang.ref.WeakReference;

public class SoftRef<T> {
    WeakReference<T> reference;

    public SoftRef(T ref) {
        reference = new WeakReference<T>(ref);
    }

    public boolean isClear() {
        return reference.get() == null;
    }

    public T get() {
        return reference.get();
    }
}
