package com.evderel.india.fullbass;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, each one new while the process lives. */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
