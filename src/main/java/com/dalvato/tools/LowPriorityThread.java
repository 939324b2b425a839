/*
 * Builds threads that run at minimum priority and as daemons: each constructor passes its
 * arguments to the matching Thread constructor, then lowers the priority and sets the daemon flag.
 * A caller who wants other settings must call setPriority or setDaemon again before start, since
 * setDaemon throws IllegalThreadStateException once the thread is alive.
 */
package com.dalvato.tools;

/**
 * Same as Thread but with different default parameters (Lowest priority and
 * setDaemon(true) by default, please call explicitly if need be
 */
public class LowPriorityThread extends Thread {

    public LowPriorityThread() {
        super();
        setPriority(MIN_PRIORITY);
        // Daemon threads do not keep the JVM alive, so their work can stop when only daemon
        // threads remain.
        setDaemon(true);
    }

    public LowPriorityThread(final Runnable runnable, final String threadName) {
        super(runnable, threadName);
        setPriority(MIN_PRIORITY);
        setDaemon(true);
    }

    public LowPriorityThread(final Runnable runnable) {
        super(runnable);
        setPriority(MIN_PRIORITY);
        setDaemon(true);
    }

    public LowPriorityThread(final String threadName) {
        super(threadName);
        setPriority(MIN_PRIORITY);
        setDaemon(true);
    }

    /**
     * Thread treats stackSize as a hint that some platforms ignore.
     */
    public LowPriorityThread(final ThreadGroup group, final Runnable runnable,
            final String threadName, final long stackSize) {
        super(group, runnable, threadName, stackSize);
        setPriority(MIN_PRIORITY);
        setDaemon(true);
    }

    public LowPriorityThread(final ThreadGroup group, final Runnable runnable,
            final String threadName) {
        super(group, runnable, threadName);
        setPriority(MIN_PRIORITY);
        setDaemon(true);
    }

    public LowPriorityThread(final ThreadGroup group, final Runnable runnable) {
        super(group, runnable);
        setPriority(MIN_PRIORITY);
        setDaemon(true);
    }

    public LowPriorityThread(final ThreadGroup group, final String threadName) {
        super(group, threadName);
        setPriority(MIN_PRIORITY);
        setDaemon(true);
    }

}
