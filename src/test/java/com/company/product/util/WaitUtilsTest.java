/*
 * Tests how long the waiting helpers take, timing each call with the monotonic nanosecond clock.
 */
package com.company.product.util;

import com.company.util.worker.DataChannelAvailabilityChecker;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WaitUtilsTest {

    /**
     * System.nanoTime is unaffected by wall-clock changes, so the elapsed time cannot go negative
     * or jump.
     */
    private static long millisSince(long nanoStart) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - nanoStart);
    }

    @Test
    void waitReturnsTrueEarlyAndFalseAfterItsTimeout() {

        long start = System.nanoTime();
        // The predicate holds at once, so the call must return true long before its 30-second
        // limit; the 10-second bound leaves room for slow machines.
        assertTrue(WaitUtils.waitForTimeUntilPredicateResultBecomesTrue(30, TimeUnit.SECONDS, "x", s -> s.equals("x")));
        assertTrue(millisSince(start) < 10_000);

        start = System.nanoTime();
        // "x" is never empty, so the call gives false and must have waited the full 200 ms.
        assertFalse(WaitUtils.waitForTimeUntilPredicateResultBecomesTrue(200, TimeUnit.MILLISECONDS, "x", String::isEmpty));
        assertTrue(millisSince(start) >= 200);
    }

    @Test
    void sleepEndsOnceTheDataChannelIsUnreachable() {

        DataChannelAvailabilityChecker unreachable = new DataChannelAvailabilityChecker() {
            @Override
            public boolean dataChannelCanBeReachable() {
                return false;
            }
        };

        long start = System.nanoTime();
        // The checker always says unreachable, so a 30-second sleep has to end early.
        unreachable.sleepCheckingDataChannelAvailability(TimeUnit.SECONDS, 30);
        assertTrue(millisSince(start) < 10_000);
    }
}
