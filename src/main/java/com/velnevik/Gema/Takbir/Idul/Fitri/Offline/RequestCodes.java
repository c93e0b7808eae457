/*
 * Hands out request codes from one atomic counter, so concurrent calls get distinct values; the
 * first is 101.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntent request codes, each new in the process.
 */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(100);

    static int next() {
        return last.incrementAndGet();
    }
}
