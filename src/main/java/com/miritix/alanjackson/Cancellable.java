package com.miritix.alanjackson;

/**
 * Work that can be asked to stop.
 */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
