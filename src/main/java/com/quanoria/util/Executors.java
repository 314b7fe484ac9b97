/*
 * Builds ExecutorService variants on one private Delegate class. With a null target, Delegate runs
 * each task inline on the calling thread; with a target, it forwards each task there. Shutting a
 * Delegate down only sets a flag that rejects later tasks, and the wrapped executor is never shut
 * down.
 */
package com.quanoria.util;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Executor factories the JDK's <code>Executors</code> lacks.
 */
public final class Executors {

    /**
     * @return an executor that runs each task on the calling thread.
     */
    public static ExecutorService newInvocationThreadExecutor() {
        return new Delegate(null);
    }

    /**
     * @return an executor that hands tasks to <code>executor</code> but never shuts it down;
     *         its own shutdown only stops it from taking new tasks.
     */
    public static ExecutorService newNoShutdownExecutor(final ExecutorService executor) {
        return new Delegate(executor);
    }

    public static ExecutorService newSingleThreadExecutor(final ThreadFactory threadFactory) {
        return java.util.concurrent.Executors.newSingleThreadExecutor(threadFactory);
    }

    private static final class Delegate extends AbstractExecutorService {

        private final ExecutorService executor;
        private volatile boolean shutdown;

        Delegate(final ExecutorService executor) {
            this.executor = executor;
        }

        @Override
        public void execute(final Runnable command) {
            // The volatile flag is checked before running or forwarding, so a task submitted after
            // shutdown on any thread is rejected.
            if (shutdown) {
                throw new java.util.concurrent.RejectedExecutionException("Executor is shut down");
            }

            if (executor == null) {
                command.run();
            } else {
                executor.execute(command);
            }
        }

        @Override
        public void shutdown() {
            shutdown = true;
        }

        @Override
        public List<Runnable> shutdownNow() {
            shutdown = true;
            // Delegate keeps no queue, so there are no pending tasks to return; tasks already
            // handed to the wrapped executor keep running there.
            return List.of();
        }

        @Override
        public boolean isShutdown() {
            return shutdown;
        }

        @Override
        public boolean isTerminated() {
            // Termination is reported as soon as the flag is set, whether or not forwarded or
            // inline tasks have finished.
            return shutdown;
        }

        @Override
        public boolean awaitTermination(final long timeout, final TimeUnit unit) {
            // Returns the flag at once and ignores the timeout.
            return shutdown;
        }
    }

    private Executors() {
    }
}
