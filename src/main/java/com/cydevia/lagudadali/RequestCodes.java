package com.cydevia.lagudadali;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, a new one on each call, for PendingIntents. */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
