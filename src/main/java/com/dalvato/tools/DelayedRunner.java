package com.dalvato.tools;

import android.os.Handler;

/**
 * Posts an action on a handler, making sure that two executions are separated by at
 * least the given delay.
 */
public class DelayedRunner {
    private final Handler mHandler;
    private final Runnable mAction;
    private final int mDelay;
    /**
     * Volatile because the worker thread reads these while run() writes them from the calling
     * thread.
     */
    private volatile boolean mWaiting;
    private volatile long mWaitUntil;
    private boolean mPostAgainAfterWaiting;

    /**
     * Construct a {@link DelayedRunner} that with the following invariant : the
     * {@link Runnable} created will never be executed two times sequentially within a
     * period inferior to <i>delay</i> ms.
     * 
     * @param handler
     *            : The handler that will execute the Runnable. Prefer to pass a
     *            handler so that the runnable is executed in the UI thread.
     * @param delay
     *            The minimum duration for two execution of the given Runnable.
     *            <br>
     *            <br>
     * @param runnable
     *            The runnable you want to be executed.
     */
    public DelayedRunner(final Handler handler, final int delay, final Runnable runnable) {
        mHandler = handler;
        mDelay = delay;
        mAction = runnable;
    }

    /**
     * Try to execute the Runnable in the future. If it has already been executed less
     * than the minimum latency before, it will be delayed.<br>
     * This method returns almost immediately.
     */
    public synchronized void run() {
        // While a wait window is open, each call pushes the deadline mDelay ms past now and asks
        // for a single trailing post, so a burst of calls collapses into one.
        if (mWaiting) {
            mWaitUntil = System.currentTimeMillis() + mDelay;
            mPostAgainAfterWaiting = true;
        } else {
            mWaiting = true;
            mWaitUntil = System.currentTimeMillis() + mDelay;
            // The first call posts right away, then a background thread polls every mDelay / 2 ms
            // until the deadline has passed.
            new LowPriorityThread()
            {
                @Override
                public void run() {
                    // Removing before posting keeps at most one copy of mAction queued on the
                    // handler.
                    mHandler.removeCallbacks(mAction);
                    mHandler.post(mAction);
                    boolean postedAgain;
                    do {
                        while (System.currentTimeMillis() < mWaitUntil) {
                            try {
                                // Interruption is ignored; the loop still waits until the deadline.
                                sleep(mDelay / 2);
                            } catch (final InterruptedException e) {
                            }
                        }
                        synchronized (DelayedRunner.this) {
                            postedAgain = mPostAgainAfterWaiting;
                            if (postedAgain) {
                                mHandler.removeCallbacks(mAction);
                                mHandler.post(mAction);
                                mPostAgainAfterWaiting = false;
                                mWaitUntil = System.currentTimeMillis() + mDelay;
                            } else {
                                // Cleared once no trailing post is pending, so a later run() call
                                // opens a new window.
                                mWaiting = false;
                            }
                        }
                    } while (postedAgain);
                };
            }.start();
        }
    }
}
