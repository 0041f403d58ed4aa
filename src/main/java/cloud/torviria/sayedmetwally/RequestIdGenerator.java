package cloud.torviria.sayedmetwally;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new one, so PendingIntents that differ only
 * in their extras are not merged.
 */
final class RequestIdGenerator {

    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestIdGenerator() {
    }

    /** The next code of this process, increasing from 1. */
    static int next() {
        return LAST.incrementAndGet();
    }
}
