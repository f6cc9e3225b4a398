/*
 * Hands out increasing request codes starting at 1. AtomicInteger gives concurrent callers
 * distinct values, and the count starts over in each process.
 */
package com.mivorio.dev661033.app964542;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each one gets its own, so that two PendingIntents whose intents
 * differ only in extras are not taken for one.
 */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
