package com.miritix.alanjackson;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from each other for the life of the process.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() { }

    static int next() { return lastId.incrementAndGet(); }
}
