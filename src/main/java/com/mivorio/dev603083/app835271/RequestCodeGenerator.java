package com.mivorio.dev603083.app835271;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for pending intents, a new one on each call. */
public class RequestCodeGenerator {
    /**
     * Static, so codes count from 1 once per process and start again after a restart.
     */
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
