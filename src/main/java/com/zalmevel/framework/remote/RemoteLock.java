/*
 * A process-wide gate on one static monitor: lock() waits on it for at most 60 * 1000 ms = 60 s,
 * or until unlock() calls notifyAll, then sets the flag that getLockState reports; unlock clears
 * it.
 */
package com.zalmevel.framework.remote;

/**
 * 远程调用锁
 *
 */
public class RemoteLock {

    private static volatile boolean isLocked = false;

    private static final Object object = new Object();

    private static final long timeout = 60 * 1000L;

    public static void lock() throws InterruptedException {
        synchronized (object) {
            object.wait(timeout);
            isLocked = true;
        }

    }

    public synchronized static void unlock() {
        synchronized (object) {
            object.notifyAll();
            isLocked = false;
        }

    }

    public static boolean getLockState() {
        return isLocked;
    }

}
