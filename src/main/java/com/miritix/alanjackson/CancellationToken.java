package com.miritix.alanjackson;

/**
 * A flag one thread sets and another checks to stop its work.
 */
public class CancellationToken implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() { cancelled = true; }

    @Override
    public boolean isCancelled() { return cancelled; }
}
