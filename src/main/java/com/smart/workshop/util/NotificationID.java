package com.smart.workshop.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out notification ids, a new one on every call, so notifications do not replace each other.
 */
public class NotificationID {

    private static final AtomicInteger moCounter = new AtomicInteger();

    public static int getID() {
        // The first id is 1; the counter restarts with the process, so ids can repeat across
        // restarts.
        return moCounter.incrementAndGet();
    }
}
