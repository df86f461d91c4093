package com.syridex.hikayate;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ on every call in this process.
 */
final class IdGenerator {
    /** The last code handed out. */
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
