package com.quanoria;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread helpers.
 */
public final class Thread {

    /**
     * Sleeps without a checked exception; an interrupt ends the sleep and stays set.
     */
    public static void sleep(final long ms) {
        try {
            java.lang.Thread.sleep(ms);
        } catch (final InterruptedException e) {
            java.lang.Thread.currentThread().interrupt();
        }
    }

    /**
     * @return a factory of daemon threads named after the product and the group; the threads
     *         belong to a thread group of that name when <code>group</code> is not null.
     */
    public static ThreadFactory createThreadFactory(final String product, final String group) {
        final ThreadGroup threadGroup = group == null ? null : new ThreadGroup(group);
        final AtomicInteger counter = new AtomicInteger();
        return r -> {
            final java.lang.Thread thread = new java.lang.Thread(threadGroup, r, product+"-"+(group == null ? "" : group+"-")+counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    private Thread() {
    }
}
